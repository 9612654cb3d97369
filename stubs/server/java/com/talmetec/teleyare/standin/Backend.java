/*
 * Part of the STAND-IN for the Teleyare backend (see StandInServer): the endpoints of the web API
 * and the rules behind them, working on the data of stubs/server/data.json held in memory.
 * Reply shapes are those the app's callers parse.
 */
package com.talmetec.teleyare.standin;

import com.talmetec.teleyare.standin.StandInServer.Reply;
import com.talmetec.teleyare.standin.StandInServer.Req;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Backend {

    private static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");

    private final JSONObject data;
    private final JSONObject rules;
    /** phone -> {code, sent (ms)}; phone -> send times (ms) */
    private final Map<String, JSONObject> codes = new HashMap<>();
    private final Map<String, List<Long>> codeSends = new HashMap<>();
    /** uploaded profile images, by their path under files/ */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Backend(String json) throws JSONException {
        data = new JSONObject(json);
        rules = data.getJSONObject("rules");
    }

    synchronized Reply api(String base, Req r) throws Exception {
        switch (base + " " + r.name) {
            // A. verification, sign-up, profile
            case "CO sendVerificationCode": return sendCode(r.arg(0), r.arg(1));
            case "CO authenticateWithMobile": return authenticate(data(r));
            case "CO signupCustomer": return signup(data(r));
            case "CO updateUser": return updateUser(data(r), r.authorization);
            case "M1 getUserFullname": return userFullname(r.arg(0));
            case "M0 setUserFullname": return setUserFullname(data(r));
            case "M1 getCustomer": return customer(r, r.arg(0));
            case "M0 updateCustomer": return updateCustomer(r.params.get("number"), r.params.get("fullname"));
            case "M0 uploadCustomerProfileImage":
            case "M1 uploadCustomerProfileImage": return uploadImage(r);
            // B. categories, suggestions
            case "M1 getSubCategories": return subCategories(r.arg(0));
            case "M1 getCategoryByID": return categoryById(r.arg(0));
            case "M1 getCategoryFeatures": return categoryFeatures(r.arg(0));
            case "M1 sendSuggestion": return suggestion(data(r));
            // C. experts
            case "M1 getExpertsBySearchParam": return expertLookup(r, data(r));
            case "M1 search": return textSearch(r, data(r).optString("query"));
            case "M2 getExpertsBySearchParam": return expertPage(r, data(r));
            case "M2 getExpertAttachments": return attachments(r.arg(0));
            // D. favourites
            case "M0 checkExpertIsFave": return checkFavourite(r.arg(0), r.arg(1));
            case "M0 toggleCustomerFaveExpert": return toggleFavourite(r.arg(0), r.arg(1));
            case "M1 getCustomerFaveExperts": return favourites(r, r.arg(0));
            // E. comments
            case "M0 getExpertComments": return expertComments(r, r.arg(0));
            case "M1 getExpertCallComments": return callComments(r.arg(0), r.arg(1));
            case "M1 addExpertCallComment": return addCallComment(data(r));
            case "M0 deleteCustomerCallComment": return deleteCallComment(r.arg(0), r.arg(1));
            // F. calls
            case "M0 startCall": return call(r.arg(0), r.arg(1), r.arg(2), r.arg(3), r.arg(4), r.arg(5));
            case "M1 getCustomerCallLogs": return customerCallLogs(r, r.arg(0));
            case "M1 getExpertCallLog": return expertCallLogs(r, r.params.get("uuid"));
            // G. billing
            case "M0 useChargeCard": return chargeCard(r.arg(0), r.arg(1));
            case "M0 getCustomerLastTransactions": return transactions(r.arg(0));
            // H-L. off work, languages, version, reports, feed
            case "M1 expertImmediatelyOffWork": return offWork(r, r.arg(0), r.arg(1));
            case "M1 getNewLanguage": return languages(r);
            case "M1 getLatestVersion": return version(r);
            case "M0 sendViolationReport": return report(data(r));
            case "CO getNewActivities": return recentActions(r, r.arg(0), r.arg(1), r.arg(2), r.arg(3));
            case "M1 getBanners": return banners(r);
            default: return Reply.text(404, "no endpoint " + base + " " + r.name);
        }
    }

    // ---------------------------------------------------------------- A. verification and users

    private Reply sendCode(String phone, String type) throws JSONException {
        phone = phone(phone);
        if (!type.equals("SMS") && !type.equals("CALL")) {
            return error("INVALID_SEND_TYPE");
        }
        if (find("users", "mobile", phone) == null) {
            return error("USER_NOT_FOUND");
        }
        long now = System.currentTimeMillis();
        List<Long> sends = codeSends.get(phone);
        if (sends == null) {
            codeSends.put(phone, sends = new ArrayList<>());
        }
        sends.removeIf(t -> t < now - 3600_000L);
        if (!sends.isEmpty() && sends.get(sends.size() - 1) > now - rules.getLong("codeResendSeconds") * 1000) {
            return error("LAST_CODE_SEND_UNDER_ONE_MINUTE");
        }
        if (sends.size() >= rules.getInt("codesPerHour")) {
            return error("SOME_CODE_SENDS_UNDER_ONE_HOUR");
        }
        sends.add(now);
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        codes.put(phone, new JSONObject().put("code", code).put("sent", now));
        // The code reaches no phone by SMS or call, as a verification service's code would; it is
        // only printed and kept in codes, where verificationCode returns it.
        System.out.println("[stand-in] verification code for " + phone + ": " + code + " (by " + type + ")");
        return success();
    }

    String verificationCode(String phone) {
        JSONObject code = codes.get(phone(phone));
        return code == null ? null : code.optString("code");
    }

    private Reply authenticate(JSONObject q) throws JSONException {
        String phone = phone(q.optString("mobile"));
        JSONObject user = find("users", "mobile", phone);
        if (user == null) {
            return error("USER_NOT_FOUND");
        }
        JSONObject code = codes.get(phone);
        if (code == null || !code.getString("code").equals(q.optString("verifyCore"))
                || code.getLong("sent") < System.currentTimeMillis() - rules.getLong("codeLifetimeSeconds") * 1000) {
            return error("INVALID_VERIFY_CODE");
        }
        codes.remove(phone);
        JSONObject types = new JSONObject();
        JSONArray userTypes = user.getJSONArray("types");
        for (int i = 0; i < userTypes.length(); i++) {
            types.put("" + i, userTypes.getString(i));
        }
        String email = user.optString("email");
        JSONObject info = new JSONObject().put("uuid", user.getString("uuid"))
                .put("splitName", user.getString("name")).put("splitFamily", user.getString("family"))
                .put("email", email.isEmpty() ? JSONObject.NULL : email).put("credit", "" + user.getLong("credit"))
                .put("gender", user.getInt("gender")).put("userTypes", types);
        return Reply.json(new JSONObject().put("result", "SUCCESS").put("userInfo", info));
    }

    private Reply signup(JSONObject q) throws JSONException {
        String phone = phone(q.optString("mobile"));
        if (!phone.matches("0?9[0-9]{9}")) {
            return error("INVALID_MOBILE");
        }
        if (find("users", "mobile", phone) != null) {
            return error("USER_ALREADY_EXISTS");
        }
        long gift = rules.getLong("newCustomerGift");
        JSONObject user = new JSONObject().put("uuid", UUID.randomUUID().toString().substring(0, 20)).put("mobile", phone)
                .put("name", q.optString("name")).put("family", q.optString("family")).put("email", q.optString("email"))
                .put("gender", toInt(q.optString("gender"), 0)).put("credit", gift).put("profileImage", "")
                .put("types", new JSONArray().put("CUSTOMER"));
        list("users").put(user);
        if (gift > 0) {
            addTransaction(user.getString("uuid"), gift, 0);
        }
        System.out.println("[stand-in] new customer " + user.getString("uuid") + " for " + phone);
        sendCode(phone, "SMS");
        return success();
    }

    /** updateUser's data names no user: it is the one of data.mobile, or of the Bearer token (the uuid). */
    private Reply updateUser(JSONObject q, String authorization) throws JSONException {
        JSONObject user = q.has("mobile") ? find("users", "mobile", phone(q.optString("mobile"))) : null;
        if (user == null && authorization != null && authorization.startsWith("Bearer ")) {
            user = user(authorization.substring("Bearer ".length()).trim());
        }
        if (user == null) {
            return error("USER_NOT_FOUND");
        }
        for (String key : new String[]{"name", "family", "email"}) {
            if (q.has(key)) {
                user.put(key, q.getString(key));
            }
        }
        user.put("gender", toInt(q.optString("gender"), user.getInt("gender")));
        return success();
    }

    private Reply userFullname(String uuid) throws JSONException {
        JSONObject user = user(uuid);
        if (user == null) {
            return error("USER_NOT_FOUND");
        }
        return Reply.json(new JSONObject().put("fullname", fullName(user)).put("gender", user.getInt("gender")));
    }

    private Reply setUserFullname(JSONObject q) throws JSONException {
        JSONObject user = user(q.optString("uuid"));
        if (user == null) {
            return Reply.json(new JSONObject().put("status", "USER_NOT_FOUND"));
        }
        setFullName(user, q.optString("fullname"));
        user.put("gender", toInt(q.optString("gender"), user.getInt("gender")));
        return Reply.json(new JSONObject().put("status", "ok"));
    }

    private Reply customer(Req r, String uuid) throws JSONException {
        JSONObject user = user(uuid);
        if (user == null) {
            return error("USER_NOT_FOUND");
        }
        return Reply.json(new JSONObject().put("name", user.getString("name")).put("family", user.getString("family"))
                .put("gender", user.getInt("gender")).put("profileImage", url(r, user.optString("profileImage")))
                .put("credit", "" + user.getLong("credit")));
    }

    private Reply updateCustomer(String number, String fullName) throws JSONException {
        JSONObject user = find("users", "mobile", phone(number));
        if (user == null || fullName == null) {
            return error("USER_NOT_FOUND");
        }
        setFullName(user, fullName);
        return success();
    }

    /** multipart/form-data: the part with a file name is the image, "customerUuid" names the user. */
    private Reply uploadImage(Req r) throws JSONException {
        JSONObject user = user(r.arg(0));
        int b = r.contentType.indexOf("boundary=");
        if (user == null || b < 0) {
            return error(user == null ? "USER_NOT_FOUND" : "NO_FILE");
        }
        String boundary = "--" + r.contentType.substring(b + "boundary=".length()).replace("\"", "").trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String uuid = null, extension = null;
        byte[] image = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String headers = part.substring(0, end), content = part.substring(end + 4, part.length() - 2);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"[^\"]*?(\\.\\w+)?\"").matcher(headers);
            if (file.find()) {
                extension = file.group(1) != null ? file.group(1).toLowerCase() : ".jpg";
                image = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (headers.contains("name=\"customerUuid\"")) {
                uuid = content;
            }
        }
        if (image == null || !user.getString("uuid").equals(uuid)) {
            return error(image == null ? "NO_FILE" : "USER_NOT_FOUND");
        }
        String path = "uploads/" + uuid + "-" + System.currentTimeMillis() + extension;
        uploads.put(path, image);
        user.put("profileImage", "files/" + path);
        return Reply.json(new JSONObject().put("result", "SUCCESS").put("profileImage", url(r, "files/" + path)));
    }

    byte[] upload(String path) {
        synchronized (this) {
            return uploads.get(path);
        }
    }

    // ---------------------------------------------------------------- B. categories

    private Reply subCategories(String parentId) throws JSONException {
        JSONArray rt = new JSONArray();
        for (JSONObject c : all("categories", "parentID", parentId)) {
            rt.put(categoryJson(c));
        }
        return Reply.json(rt);
    }

    private Reply categoryById(String id) throws JSONException {
        JSONObject c = find("categories", "id", id);
        return c == null ? error("NOT_FOUND") : Reply.json(new JSONObject().put("category", categoryJson(c)));
    }

    private JSONObject categoryJson(JSONObject c) throws JSONException {
        JSONObject rt = new JSONObject();
        for (String key : new String[]{"id", "parentID", "name", "title", "imgFileID", "featureIDs", "isDepartment", "conditionIDs", "active"}) {
            rt.put(key, "" + c.get(key));
        }
        int count = 0;
        for (JSONObject e : objects("experts")) {
            count += inCategory(e.getInt("categoryID"), Collections.singleton(c.getInt("id"))) ? 1 : 0;
        }
        return rt.put("isEndNode", "" + all("categories", "parentID", "" + c.get("id")).isEmpty())
                .put("categoryType", c.getString("categoryType")).put("expertsCount", count);
    }

    /** Whether a category is one of the roots or lies under one of them. */
    private boolean inCategory(int categoryId, Set<Integer> roots) throws JSONException {
        for (JSONObject c = find("categories", "id", "" + categoryId); c != null; c = find("categories", "id", "" + c.get("parentID"))) {
            if (roots.contains(c.getInt("id"))) {
                return true;
            }
        }
        return false;
    }

    /** The category's features (its featureIDs), in the expert feature's shape without an expert or value. */
    private Reply categoryFeatures(String categoryId) throws JSONException {
        JSONArray rt = new JSONArray();
        JSONObject c = find("categories", "id", categoryId);
        for (String featureId : c == null ? new String[0] : c.getString("featureIDs").split(",")) {
            JSONObject feature = find("features", "id", featureId.trim());
            if (feature != null) {
                rt.put(featureJson(feature, "0", categoryId, ""));
            }
        }
        return Reply.json(rt);
    }

    private Reply suggestion(JSONObject q) throws JSONException {
        if (q.optString("suggestionBox").isEmpty()) {
            return error("INVALID_SUGGESTION");
        }
        list("suggestions").put(q.put("date", now()));
        return success();
    }

    // ---------------------------------------------------------------- C. experts

    /** v1: one expert by expertNum (a visit-card "-N" suffix is dropped) or by expertUserUuid, as a list. */
    private Reply expertLookup(Req r, JSONObject q) throws JSONException {
        JSONObject e = q.has("expertNum") ? find("experts", "expertNum", q.getString("expertNum").replaceAll("-\\d+$", ""))
                : find("experts", "uuid", q.optString("expertUserUuid"));
        JSONArray rt = new JSONArray();
        return Reply.json(e == null ? rt : rt.put(expertJson(r, e)));
    }

    private Reply textSearch(Req r, String query) throws JSONException {
        String[] terms = digits(query).toLowerCase().trim().split("\\s+");
        JSONArray rt = new JSONArray();
        for (JSONObject e : experts()) {
            JSONObject c = find("categories", "id", "" + e.get("categoryID"));
            String text = (fullName(user(e.getString("uuid"))) + " " + e.getString("shortBio") + " " + e.getString("bio") + " "
                    + e.get("expertNum") + " " + (c == null ? "" : c.getString("title"))).toLowerCase();
            boolean match = !terms[0].isEmpty();
            for (String term : terms) {
                match &= text.contains(term);
            }
            if (match) {
                rt.put(expertJson(r, e));
            }
        }
        return Reply.json(rt);
    }

    /**
     * v2: the expert list. "static" filters (categoryIDs with their subcategories, name, price
     * "min,max", languages, inWork = online now) and "dynamic" ones (feature key whose values meet
     * the given comma-separated values), then page pageIndex of pageSize: full pages hold exactly
     * pageSize experts.
     */
    private Reply expertPage(Req r, JSONObject q) throws JSONException {
        JSONObject st = q.optJSONObject("static") != null ? q.optJSONObject("static") : new JSONObject();
        JSONArray dynamic = q.optJSONArray("dynamic") != null ? q.optJSONArray("dynamic") : new JSONArray();
        Set<Integer> categories = new HashSet<>();
        for (String id : st.optString("categoryIDs").split(",")) {
            if (id.trim().matches("[1-9][0-9]*")) {
                categories.add(Integer.parseInt(id.trim()));
            }
        }
        String name = st.optString("name").trim().toLowerCase();
        String[] price = st.optString("price").split(",");
        String language = st.optString("languages").trim();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : experts()) {
            boolean match = categories.isEmpty() || inCategory(e.getInt("categoryID"), categories);
            match &= fullName(user(e.getString("uuid"))).toLowerCase().contains(name);
            match &= price.length != 2 || (e.getInt("price") >= toInt(price[0], 0) && e.getInt("price") <= toInt(price[1], Integer.MAX_VALUE));
            match &= language.isEmpty() || Arrays.asList(e.getString("languages").split(",")).contains(language);
            match &= !st.optBoolean("inWork") || available(e);
            for (int i = 0; i < dynamic.length(); i++) {
                JSONObject d = dynamic.getJSONObject(i);
                match &= meets(e, d.optString("key"), d.optString("value"));
            }
            if (match) {
                found.add(e);
            }
        }
        int size = q.optInt("pageSize", 30) > 0 ? q.optInt("pageSize", 30) : 30;
        JSONArray rt = new JSONArray();
        for (int i = Math.max(0, q.optInt("pageIndex")) * size; i < found.size() && rt.length() < size; i++) {
            rt.put(expertJson(r, found.get(i)));
        }
        return Reply.json(rt);
    }

    /** The expert has the feature and one of its values is among the wanted ones. */
    private boolean meets(JSONObject e, String key, String wanted) throws JSONException {
        JSONArray features = e.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject definition = find("features", "id", "" + features.getJSONObject(i).get("featureID"));
            if (definition != null && definition.getString("name").equals(key)) {
                List<String> values = Arrays.asList(features.getJSONObject(i).getString("value").split(","));
                for (String value : wanted.split(",")) {
                    if (values.contains(value.trim())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private Reply attachments(String expertUuid) throws JSONException {
        JSONArray rt = new JSONArray();
        for (JSONObject a : all("attachments", "expertUuid", expertUuid)) {
            rt.put(new JSONObject().put("fileAddress", a.getString("fileAddress")).put("thumbnail", a.getString("thumbnail"))
                    .put("mime", a.getString("mime")));
        }
        return Reply.json(rt);
    }

    /** An expert as UserModel.fromJsonObject_v2 reads it; counts and rates come from the call logs and comments. */
    private JSONObject expertJson(Req r, JSONObject e) throws JSONException {
        String uuid = e.getString("uuid");
        JSONObject user = user(uuid);
        int comments = 0, rates = 0, sumRates = 0, calls = 0;
        for (JSONObject c : all("callComments", "expertUuid", uuid)) {
            comments += c.getString("status").equals("1") && !c.getString("comment").isEmpty() ? 1 : 0;
            rates += c.getInt("rate") > 0 ? 1 : 0;
            sumRates += c.getInt("rate");
        }
        for (JSONObject log : all("callLogs", "expertUuid", uuid)) {
            calls += log.getInt("duration") > 0 ? 1 : 0;
        }
        JSONArray features = new JSONArray();
        JSONArray own = e.getJSONArray("features");
        for (int i = 0; i < own.length(); i++) {
            JSONObject definition = find("features", "id", "" + own.getJSONObject(i).get("featureID"));
            features.put(featureJson(definition, uuid, "" + e.get("categoryID"), own.getJSONObject(i).getString("value")));
        }
        return new JSONObject().put("name", user.getString("name")).put("family", user.getString("family"))
                .put("shortBio", e.getString("shortBio")).put("bio", e.getString("bio"))
                .put("profileImageIDLinks", url(r, user.optString("profileImage"))).put("categoryID", e.getInt("categoryID"))
                .put("countComments", comments).put("countCalls", calls).put("immediatelyOffWork", "" + e.getLong("immediatelyOffWork"))
                .put("calender", e.getString("calender")).put("countRates", rates).put("sumRates", sumRates)
                .put("expertNum", e.getInt("expertNum")).put("languages", e.getString("languages"))
                .put("expert_price", "" + e.getInt("price")).put("expertUserUuid", uuid)
                .put("navid_net_number", e.getString("navidNetNumber")).put("features", features)
                .put("metaData", e.getString("metaData")).put("isBusy", e.getString("isBusy")).put("inWork", available(e) ? "1" : "0");
    }

    private JSONObject featureJson(JSONObject definition, String expertUuid, String categoryId, String value) throws JSONException {
        JSONObject rt = new JSONObject().put("id", definition.get("id") + "-" + expertUuid).put("expertUserID", expertUuid)
                .put("categoryID", categoryId).put("featureID", "" + definition.get("id"))
                .put("featureName", definition.getString("name")).put("value", value);
        for (String key : new String[]{"name", "title", "fieldType", "fields", "fieldsTitles", "isRequired", "isSearchable",
                "searchSelectionMode", "valueType", "showInProfile"}) {
            rt.put(key, definition.getString(key));
        }
        return rt;
    }

    /** Online now: not off-work, and now (Tehran time; day 0 = Saturday) falls in a window DHHMMHHMM of calender. */
    private boolean available(JSONObject e) throws JSONException {
        if (e.getLong("immediatelyOffWork") > now()) {
            return false;
        }
        ZonedDateTime t = Instant.now().atZone(TEHRAN);
        int day = (t.getDayOfWeek().getValue() + 1) % 7, minute = t.getHour() * 60 + t.getMinute();
        for (String w : e.getString("calender").split(";")) {
            if (w.matches("\\d{9}") && w.charAt(0) - '0' == day
                    && minute >= toInt(w.substring(1, 3), 0) * 60 + toInt(w.substring(3, 5), 0)
                    && minute < toInt(w.substring(5, 7), 0) * 60 + toInt(w.substring(7, 9), 0)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- D. favourites

    private JSONObject favourite(String expertUuid, String customerUuid) throws JSONException {
        return find("favourites", "expertUuid", expertUuid, "customerUuid", customerUuid);
    }

    private Reply checkFavourite(String expertUuid, String customerUuid) throws JSONException {
        return Reply.json(new JSONObject().put("userInfo", new JSONObject().put("fave_check", favourite(expertUuid, customerUuid) != null)));
    }

    /** Plain text: "ok" when it became a favourite, "removed" when it no longer is (the app looks for "ok"). */
    private Reply toggleFavourite(String expertUuid, String customerUuid) throws JSONException {
        JSONObject expert = find("experts", "uuid", expertUuid);
        if (expert == null || user(customerUuid) == null) {
            return Reply.text(200, "not_found");
        }
        JSONObject f = favourite(expertUuid, customerUuid);
        if (f != null) {
            remove("favourites", f);
            return Reply.text(200, "removed");
        }
        list("favourites").put(new JSONObject().put("customerUuid", customerUuid).put("expertUuid", expertUuid));
        JSONObject user = user(expertUuid);
        list("recentActions").put(new JSONObject().put("actionType", 3).put("title", "Favourite")
                .put("contentHTML", "<b>" + fullName(user) + "</b> was added to a favourite list.").put("date", now())
                .put("photo", user.optString("profileImage")).put("expertNumber", "" + expert.get("expertNum")));
        return Reply.text(200, "ok");
    }

    private Reply favourites(Req r, String customerUuid) throws JSONException {
        JSONArray rt = new JSONArray();
        for (JSONObject f : all("favourites", "customerUuid", customerUuid)) {
            JSONObject e = find("experts", "uuid", f.getString("expertUuid"));
            if (e != null) {
                rt.put(expertJson(r, e));
            }
        }
        return Reply.json(rt);
    }

    // ---------------------------------------------------------------- E. comments

    /** The expert's public comments: the confirmed, non-empty call comments, newest first. */
    private Reply expertComments(Req r, String expertUuid) throws JSONException {
        JSONArray rt = new JSONArray();
        for (JSONObject c : newestFirst(all("callComments", "expertUuid", expertUuid), "date")) {
            JSONObject customer = user(c.getString("customerUuid"));
            if (c.getString("status").equals("1") && !c.getString("comment").isEmpty() && customer != null) {
                rt.put(new JSONObject().put("id", c.getInt("id")).put("sender_name", fullName(customer))
                        .put("message", c.getString("comment")).put("date", c.getLong("date"))
                        .put("avatar", url(r, customer.optString("profileImage"))));
            }
        }
        return Reply.json(rt);
    }

    private JSONObject callComment(String customerUuid, String callLogId) throws JSONException {
        return find("callComments", "callLogID", callLogId, "customerUuid", customerUuid);
    }

    private Reply callComments(String customerUuid, String callLogId) throws JSONException {
        JSONObject c = callComment(customerUuid, callLogId);
        JSONArray rt = new JSONArray();
        if (c != null) {
            rt.put(new JSONObject().put("id", "" + c.get("id")).put("customerUserID", customerUuid)
                    .put("expertUserID", c.getString("expertUuid")).put("comment", c.getString("comment"))
                    .put("status", c.getString("status")).put("isRating", c.getInt("rate") > 0 ? "1" : "0")
                    .put("rate", "" + c.getInt("rate")).put("callLogID", "" + c.get("callLogID")));
        }
        return Reply.json(rt);
    }

    /** Adds or changes the customer's comment and rate on one of their calls; changed text waits for confirmation. */
    private Reply addCallComment(JSONObject q) throws JSONException {
        String customerUuid = q.optString("customerUserUuid"), callLogId = q.optString("callLogID");
        JSONObject log = find("callLogs", "id", callLogId);
        int rate = toInt(q.optString("rate"), -1);
        if (log == null || !log.getString("customerUuid").equals(customerUuid) || rate < 0 || rate > 5) {
            return error("INVALID_COMMENT");
        }
        JSONObject c = callComment(customerUuid, callLogId);
        if (c == null) {
            c = new JSONObject().put("id", nextId("callComments"))
                    .put("customerUuid", customerUuid).put("expertUuid", log.getString("expertUuid"))
                    .put("callLogID", log.getInt("id")).put("comment", "").put("status", "1");
            list("callComments").put(c);
        }
        String comment = q.optString("comment").trim();
        if (!comment.equals(c.getString("comment"))) {
            c.put("comment", comment).put("status", comment.isEmpty() ? "1" : "0");
        }
        c.put("rate", rate).put("date", now());
        return success();
    }

    /** Plain text starting with "deleted" when the comment was there. */
    private Reply deleteCallComment(String customerUuid, String callLogId) throws JSONException {
        JSONObject c = callComment(customerUuid, callLogId);
        if (c == null) {
            return Reply.text(200, "not_found");
        }
        remove("callComments", c);
        return Reply.text(200, "deleted");
    }

    // ---------------------------------------------------------------- F. calls

    /**
     * Stands in for the telephone exchange that would ring both phones: checks the caller, the
     * expert's availability and the caller's credit against one minute (and the per-call price),
     * records the call request and rings nothing.
     */
    Reply call(String callerUuid, String expertUuid, String categoryId, String language, String platform, String payment)
            throws JSONException {
        JSONObject caller = user(callerUuid), expert = find("experts", "uuid", expertUuid);
        if (caller == null) {
            return error("USER_NOT_FOUND");
        } else if (caller.optBoolean("suspended")) {
            return error("YOU_ARE_SUSPEND");
        } else if (expert == null) {
            return error("NO_EXPERT");
        } else if (!payment.equals("PREPAID")) {
            return error("PAYMENT_NOT_SUPPORTED");
        } else if (!available(expert)) {
            return error("EXPERT_IS_OFF_DAY");
        } else if (expert.getString("isBusy").equals("1")) {
            return error("EXPERT_IS_BUSY");
        }
        long needed = expert.getInt("price");
        JSONArray features = expertJson(null, expert).getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            if (features.getJSONObject(i).getString("name").equals("percall_price")) {
                needed += toInt(features.getJSONObject(i).getString("value"), 0);
            }
        }
        if (caller.getLong("credit") < needed) {
            return error("NOT_ENOUGH_CREDIT");
        }
        for (JSONObject request : all("callRequests", "callerUuid", callerUuid)) {
            if (request.getString("expertUuid").equals(expertUuid) && request.getLong("date") > now() - rules.getLong("callRepeatSeconds")) {
                return error("CALL_REQUEST_ALREADY_SENT");
            }
        }
        long id = nextId("callRequests");
        list("callRequests").put(new JSONObject().put("id", id).put("callerUuid", callerUuid).put("expertUuid", expertUuid)
                .put("categoryID", categoryId).put("language", language).put("platform", platform).put("payment", payment)
                .put("date", now()).put("state", "REQUESTED"));
        System.out.println("[stand-in] call request " + id + ": " + caller.getString("mobile") + " -> "
                + user(expertUuid).getString("mobile") + " (recorded; nothing rings)");
        return success();
    }

    /** api/call?action=call: the older call request (src_num calls des_num), through the same checks. */
    Reply legacyCall(Req r) throws JSONException {
        if (!"call".equals(r.params.get("action"))) {
            return error("UNKNOWN_ACTION");
        }
        synchronized (this) {
            return call(String.valueOf(r.params.get("src_num")), String.valueOf(r.params.get("des_num")), "0", "fa", "ANDROID", "PREPAID");
        }
    }

    private Reply customerCallLogs(Req r, String customerUuid) throws JSONException {
        JSONArray rt = new JSONArray();
        for (JSONObject log : newestFirst(all("callLogs", "customerUuid", customerUuid), "timestamp")) {
            JSONObject expert = user(log.getString("expertUuid"));
            JSONObject profile = find("experts", "uuid", log.getString("expertUuid"));
            rt.put(new JSONObject().put("id", "" + log.get("id")).put("expertName", expert.getString("name"))
                    .put("expertFamily", expert.getString("family")).put("expertProfileImage", url(r, expert.optString("profileImage")))
                    .put("cost", log.getInt("cost")).put("callLogID", "" + log.get("id"))
                    .put("expertShortBio", profile == null ? "" : profile.getString("shortBio"))
                    .put("duration", "" + log.getInt("duration")).put("expertUuid", log.getString("expertUuid"))
                    .put("timestamp", log.getLong("timestamp")));
        }
        return Reply.json(rt);
    }

    private Reply expertCallLogs(Req r, String expertUuid) throws JSONException {
        JSONArray rt = new JSONArray();
        for (JSONObject log : newestFirst(all("callLogs", "expertUuid", String.valueOf(expertUuid)), "timestamp")) {
            JSONObject customer = user(log.getString("customerUuid"));
            String name = customer == null ? "" : fullName(customer);
            ZonedDateTime t = Instant.ofEpochSecond(log.getLong("timestamp")).atZone(TEHRAN);
            int[] j = jalali(t.getYear(), t.getMonthValue(), t.getDayOfMonth());
            String time = String.format(" - %02d:%02d", t.getHour(), t.getMinute());
            rt.put(new JSONObject().put("customerName", name.isEmpty() ? JSONObject.NULL : name)
                    .put("mobile", customer == null ? JSONObject.NULL : customer.getString("mobile"))
                    .put("image", url(r, customer == null ? "" : customer.optString("profileImage")))
                    .put("expertEarn", "" + log.getInt("expertEarn")).put("duration", "" + log.getInt("duration"))
                    .put("jDate", String.format("%d/%02d/%02d", j[0], j[1], j[2]) + time)
                    .put("date", String.format("%d/%02d/%02d", t.getYear(), t.getMonthValue(), t.getDayOfMonth()) + time)
                    .put("reason", log.getString("reason")));
        }
        return Reply.json(new JSONObject().put("callLogs", rt));
    }

    /** Gregorian to Persian (Jalali) calendar date: {year, month, day}. */
    static int[] jalali(int gy, int gm, int gd) {
        int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + daysBeforeMonth[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        return days < 186 ? new int[]{(int) jy, 1 + (int) (days / 31), 1 + (int) (days % 31)}
                : new int[]{(int) jy, 7 + (int) ((days - 186) / 30), 1 + (int) ((days - 186) % 30)};
    }

    // ---------------------------------------------------------------- G. billing (answers unpaid)

    /** Every charge card is refused: billing stays unpaid here. */
    private Reply chargeCard(String code, String customerUuid) throws JSONException {
        if (user(customerUuid) == null) {
            return error("USER_NOT_FOUND");
        }
        list("payments").put(new JSONObject().put("kind", "card").put("customerUuid", customerUuid).put("paid", 0).put("date", now()));
        return error("charge_code_is_invalid");
    }

    /** The web payment page: takes no payment, says so, and returns to the app's payment_callback link with a failure. */
    Reply paymentPage(Req r) throws JSONException {
        String uuid = String.valueOf(r.params.get("cuuid"));
        int amount = toInt(r.params.get("amount"), 0);
        String back = "teleyare://payment_callback?status=failed&paid=0&amount=" + amount;
        synchronized (this) {
            list("payments").put(new JSONObject().put("kind", "web").put("customerUuid", uuid).put("amount", amount)
                    .put("paid", 0).put("date", now()));
        }
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Teleyare payment</title>"
                + "<meta http-equiv=\"refresh\" content=\"5;url=" + back + "\"></head><body>"
                + "<h1>Payment failed</h1><p>Nothing was paid: this is the stand-in payment page, it takes no payment. "
                + "Amount asked: " + amount + " Toman. Paid: 0.</p><p><a href=\"" + back + "\">Back to Teleyare</a></p></body></html>");
    }

    private Reply transactions(String customerUuid) throws JSONException {
        JSONArray rt = new JSONArray();
        for (JSONObject t : newestFirst(all("transactions", "customerUuid", customerUuid), "date")) {
            rt.put(new JSONObject().put("transaction_amount", t.getLong("amount")).put("transaction_date", t.getLong("date"))
                    .put("transaction_type", t.getInt("type")).put("trace_code", t.getLong("traceCode")));
        }
        return Reply.json(rt);
    }

    private void addTransaction(String customerUuid, long amount, int type) throws JSONException {
        list("transactions").put(new JSONObject().put("customerUuid", customerUuid).put("amount", amount).put("date", now())
                .put("type", type).put("traceCode", nextId("transactions")));
    }

    // ---------------------------------------------------------------- H-L. off work, languages, version, reports, feed

    /** The expert's own "off until" (epoch seconds; 0 = at work). GET answers JSON, POST an empty body (CalendarPageFragment). */
    private Reply offWork(Req r, String expertUuid, String until) throws JSONException {
        JSONObject expert = find("experts", "uuid", expertUuid);
        String by = r.params.get("src_num");
        if (expert == null || (by != null && !by.equals(expertUuid)) || !until.matches("[0-9]{1,12}")) {
            return error(expert == null ? "NO_EXPERT" : "NOT_ALLOWED");
        }
        expert.put("immediatelyOffWork", Long.parseLong(until));
        return r.method.equals("POST") ? Reply.text(200, "") : success();
    }

    private Reply languages(Req r) throws JSONException {
        JSONArray rt = new JSONArray();
        for (JSONObject l : objects("languages")) {
            rt.put(new JSONObject().put("name", l.getString("name")).put("version", l.getInt("version"))
                    .put("flag", url(r, l.getString("flag"))).put("link", url(r, "files/lng/" + l.getString("abbr") + ".lng"))
                    .put("date", l.getLong("date")).put("abbr", l.getString("abbr")).put("enable", l.getString("enable"))
                    .put("direction", l.getString("direction")).put("langName", l.getString("langName")));
        }
        return Reply.json(rt);
    }

    private Reply version(Req r) throws JSONException {
        JSONObject v = new JSONObject(data.getJSONObject("version").toString());
        return Reply.json(v.put("apk_link", url(r, (String) v.remove("apk"))));
    }

    private Reply report(JSONObject q) throws JSONException {
        if (user(q.optString("reporterUserUuid")) == null) {
            return error("USER_NOT_FOUND");
        } else if (find("experts", "uuid", q.optString("violatorUserUuid")) == null) {
            return error("NO_EXPERT");
        } else if (!q.optString("violationType").matches("[1-4]")) {
            return error("INVALID_VIOLATION_TYPE");
        }
        list("reports").put(q.put("date", now()));
        return success();
    }

    /**
     * getNewActivities/{from}/{type}/{count}[/{skip}]: from = 1 asks for older items (newest first,
     * after skip of them); any other from asks for the items newer than that time (seconds).
     * Type 0 is every kind.
     */
    private Reply recentActions(Req r, String from, String type, String count, String skip) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject a : newestFirst(objects("recentActions"), "date")) {
            if ((type.equals("0") || type.equals("" + a.get("actionType"))) && (from.equals("1") || a.getLong("date") > toInt(from, 0))) {
                items.add(a);
            }
        }
        JSONArray rt = new JSONArray();
        for (int i = from.equals("1") ? toInt(skip, 0) : 0; i < items.size() && rt.length() < toInt(count, 30); i++) {
            JSONObject a = items.get(i);
            rt.put(new JSONObject().put("actionType", a.getInt("actionType")).put("title", a.getString("title"))
                    .put("contentHTML", a.getString("contentHTML")).put("date", a.getLong("date"))
                    .put("photoURL", url(r, a.getString("photo"))).put("expertNumber", a.getString("expertNumber")));
        }
        return Reply.json(rt);
    }

    private Reply banners(Req r) throws JSONException {
        JSONArray rt = new JSONArray();
        for (JSONObject b : objects("banners")) {
            rt.put(new JSONObject().put("id", b.getInt("id")).put("is_active", b.getString("is_active"))
                    .put("image_url", url(r, b.getString("image"))).put("data_link", b.getString("data_link")));
        }
        return Reply.json(new JSONObject().put("result", "SUCCESS").put("data", rt));
    }

    Reply users() throws JSONException {
        JSONArray rt = new JSONArray();
        synchronized (this) {
            for (JSONObject u : objects("users")) {
                rt.put(new JSONObject().put("uuid", u.getString("uuid")).put("name", u.getString("name")).put("family", u.getString("family")));
            }
        }
        return Reply.json(rt);
    }

    /** GCM's send service: {"to": registration id or /topics/..., "data": {...}}; recorded, delivered nowhere. */
    Reply push(String body) throws JSONException {
        JSONObject message;
        try {
            message = new JSONObject(body);
        } catch (JSONException e) {
            return Reply.text(400, "JSON_PARSING_ERROR: " + e.getMessage());
        }
        if (message.optString("to").isEmpty() || message.optJSONObject("data") == null) {
            return Reply.text(400, "MissingRegistration");
        }
        long id;
        synchronized (this) {
            list("pushMessages").put(message.put("date", now()));
            id = list("pushMessages").length();
        }
        System.out.println("[stand-in] push to " + message.getString("to") + ": " + message.getJSONObject("data"));
        // Any non-empty "to" is answered as delivered, with success 1 and failure 0, whereas GCM
        // reported an error in results for a registration id it did not know.
        return Reply.json(message.getString("to").startsWith("/topics/") ? new JSONObject().put("message_id", id)
                : new JSONObject().put("multicast_id", id).put("success", 1).put("failure", 0).put("canonical_ids", 0)
                .put("results", new JSONArray().put(new JSONObject().put("message_id", "0:" + id))));
    }

    synchronized List<JSONObject> recorded(String kind) {
        List<JSONObject> rt = new ArrayList<>();
        try {
            for (JSONObject o : objects(kind)) {
                rt.add(new JSONObject(o.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return rt;
    }

    // ---------------------------------------------------------------- data helpers

    private JSONArray list(String kind) throws JSONException {
        if (!data.has(kind)) {
            data.put(kind, new JSONArray());
        }
        return data.getJSONArray(kind);
    }

    private List<JSONObject> objects(String kind) throws JSONException {
        List<JSONObject> rt = new ArrayList<>();
        JSONArray list = list(kind);
        for (int i = 0; i < list.length(); i++) {
            rt.add(list.getJSONObject(i));
        }
        return rt;
    }

    /** The items of a kind whose values (as text) are the given ones: all(kind, key, value, key2, value2, ...). */
    private List<JSONObject> all(String kind, String... keysAndValues) throws JSONException {
        List<JSONObject> rt = new ArrayList<>();
        for (JSONObject o : objects(kind)) {
            boolean match = true;
            for (int i = 0; i < keysAndValues.length; i += 2) {
                match &= String.valueOf(o.opt(keysAndValues[i])).equals(keysAndValues[i + 1]);
            }
            if (match) {
                rt.add(o);
            }
        }
        return rt;
    }

    private JSONObject find(String kind, String... keysAndValues) throws JSONException {
        List<JSONObject> found = all(kind, keysAndValues);
        return found.isEmpty() ? null : found.get(0);
    }

    /** One more than the highest "id" (or "traceCode") so far. */
    private long nextId(String kind) throws JSONException {
        long max = 0;
        for (JSONObject o : objects(kind)) {
            max = Math.max(max, Math.max(o.optLong("id"), o.optLong("traceCode")));
        }
        return max + 1;
    }

    private void remove(String kind, JSONObject o) throws JSONException {
        JSONArray list = list(kind);
        for (int i = 0; i < list.length(); i++) {
            if (list.get(i) == o) {
                list.remove(i);
                return;
            }
        }
    }

    /** Experts by expert number. */
    private List<JSONObject> experts() throws JSONException {
        List<JSONObject> rt = objects("experts");
        rt.sort(Comparator.comparingLong(e -> e.optLong("expertNum")));
        return rt;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> list, String dateKey) {
        list.sort(Comparator.comparingLong((JSONObject o) -> o.optLong(dateKey)).reversed());
        return list;
    }

    /** A user by uuid; the guest uuids "0", "" and "null" are nobody. */
    private JSONObject user(String uuid) throws JSONException {
        return find("users", "uuid", String.valueOf(uuid));
    }

    private static String fullName(JSONObject user) throws JSONException {
        return (user.getString("name").trim() + " " + user.getString("family").trim()).trim();
    }

    private static void setFullName(JSONObject user, String fullName) throws JSONException {
        String[] parts = fullName.trim().split("\\s+", 2);
        user.put("name", parts[0]).put("family", parts.length > 1 ? parts[1] : "");
    }

    private static JSONObject data(Req r) {
        try {
            return new JSONObject(r.params.containsKey("data") ? r.params.get("data") : "{}");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** An absolute URL on this server for a path of ours; absolute URLs and "" stay as they are. */
    private static String url(Req r, String path) {
        return path == null || path.isEmpty() || path.contains("://") || r == null ? String.valueOf(path) : r.baseUrl + path;
    }

    /** Persian and Arabic-Indic digits to ASCII. */
    private static String digits(String text) {
        StringBuilder rt = new StringBuilder();
        for (char c : String.valueOf(text).toCharArray()) {
            rt.append(c >= '\u06F0' && c <= '\u06F9' ? (char) ('0' + c - '\u06F0') : c >= '\u0660' && c <= '\u0669' ? (char) ('0' + c - '\u0660') : c);
        }
        return rt.toString();
    }

    /** A phone as the data keeps it: ASCII digits, "+98" / "98" written as "0". */
    private static String phone(String phone) {
        String rt = digits(phone).replaceAll("[\\s-]", "");
        return rt.startsWith("+98") ? "0" + rt.substring(3) : rt.matches("98\\d{10}") ? "0" + rt.substring(2) : rt;
    }

    private static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(String.valueOf(text).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Reply success() throws JSONException {
        return Reply.json(new JSONObject().put("result", "SUCCESS"));
    }

    private static Reply error(String key) throws JSONException {
        return Reply.json(new JSONObject().put("result", "ERROR").put("error", key));
    }
}
