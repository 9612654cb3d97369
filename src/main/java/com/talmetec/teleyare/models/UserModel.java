/*
 * Holds one expert's profile and is filled mainly by fromJsonObject_v2, which reads a JSON object
 * in two stages. First come required keys, where a missing one makes the whole call throw. Then
 * come optional keys inside a catch-all block, where a failure only leaves the later fields at
 * their defaults. Other values are derived on demand: the average rate from sumRates and
 * countRates, the full name from name and family, and working days from the calender string.
 * pricePerCall is derived once during parsing from the features list.
 */
package com.talmetec.teleyare.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel implements Serializable {

    private ArrayList<String> languages;
    private String profileImageIDLinks;
    /**
     * Never null: it starts empty and setFeatures swaps a null argument for a new empty list, so
     * callers can iterate without checking.
     */
    private ArrayList<FeatureModel> features = new ArrayList<>();
    /**
     * name and family start empty and their setters map null to "", which lets getFullName call
     * trim on them without a null check.
     */
    private String name = "";
    private String family = "";
    private String shortBio;
    private String bio;
    private int categoryID;
    private int countComments;
    private int countCalls;
    private int price;
    private long immediatelyOffWorkTimestamp;
    private String calender;
    private int countRates;
    private int sumRates;
    private int expertNumber;
    private int pricePerCall;
    private boolean isTeleFun;

    private String navidNetNumber;

    private boolean inWork;

    public boolean isInWork() {
        return inWork;
    }

    public void setInWork(boolean inWork) {
        this.inWork = inWork;
    }

    private boolean inBusy;

    public boolean isInBusy() {
        return inBusy;
    }

    public void setInBusy(boolean inBusy) {
        this.inBusy = inBusy;
    }


    public float getAverageRate() {
        // The zero check avoids dividing by zero when there are no rates. For example, sumRates 14
        // and countRates 4 give 3.5, and countRates 0 gives 0 whatever sumRates holds.
        return (getCountRates() == 0) ? 0 : (float) ((double) getSumRates() / (double) getCountRates());
    }

    public UserModel() {
    }

    public int getExpertNumber() {
        return expertNumber;
    }

    public void setExpertNumber(int expertNumber) {
        this.expertNumber = expertNumber;
    }

    /**
     * Returns null while languages was never set, for example after the no-argument constructor.
     * After fromJsonObject_v2 the helper always supplies a list, so the result is at least an
     * empty array.
     */
    public String[] getLanguage() {
        String[] langs = null;
        if (languages != null) {
            langs = new String[languages.size()];
            languages.toArray(langs);
        }
        return langs;
    }

    public void setName(String name) {
        this.name = (name != null ? name : "");
    }

    public String getName() {
        return name;
    }

    public void setFamily(String family) {
        this.family = (family != null ? family : "");
    }

    public String getFamily() {
        return family;
    }

    public void setShortBio(String shortBio) {
        this.shortBio = shortBio;
    }

    public String getShortBio() {
        return shortBio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getBio() {
        return bio;
    }

    public void setProfileImageIDLinks(String profileImageIDLinks) {
        this.profileImageIDLinks = profileImageIDLinks;
    }

    public String getProfileImageIDLinks() {
        return profileImageIDLinks;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public int getCategoryID() {
        return categoryID;
    }

    public void setCountComments(int countComments) {
        this.countComments = countComments;
    }

    public int getCountComments() {
        return countComments;
    }

    public void setCountCalls(int countCalls) {
        this.countCalls = countCalls;
    }

    public int getCountCalls() {
        return countCalls;
    }

    public void setImmediatelyOffWorkTimestamp(long immediatelyOffWorkTimestamp) {
        this.immediatelyOffWorkTimestamp = immediatelyOffWorkTimestamp;
    }

    /**
     * Returns the value stored by setImmediatelyOffWorkTimestamp with no unit conversion.
     */
    public long getImmediatelyOffWorkInSecond() {
        return immediatelyOffWorkTimestamp;
    }

    public ArrayList<FeatureModel> getFeatures() {
        return features;
    }

    public void setFeatures(ArrayList<FeatureModel> features) {
        this.features = features != null ? features : new ArrayList<>();
    }

    /**
     * Returns 0 when the stored string is null or not a valid long; only the non-numeric case
     * prints a stack trace.
     */
    public long getNavidNetNumber() {
        if (navidNetNumber != null) {
            try {
                return Long.parseLong(navidNetNumber);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;

    }

    public void setNavidNetNumber(String navidNetNumber) {
        this.navidNetNumber = navidNetNumber;
    }

    /**
     * Also serves as the default upper bound of the price filter in
     * WebserviceSearchFeatureModel.from.
     */
    public static final long MAX_EXPERTS_PRICE = 5000;


    /**
     * getString and getInt throw JSONException for a missing key, so every key read outside the
     * try blocks is required and any absence aborts the whole call.
     */
    public static UserModel fromJsonObject_v2(JSONObject expertJson) throws JSONException {
        UserModel expert = new UserModel();

        expert.setName(expertJson.getString("name"));
        expert.setFamily(expertJson.getString("family"));
        expert.setShortBio(expertJson.getString("shortBio"));
        expert.setBio(expertJson.getString("bio"));
        expert.setProfileImageIDLinks(expertJson.getString("profileImageIDLinks"));
        expert.setCategoryID(expertJson.getInt("categoryID"));
        expert.setCountComments(expertJson.getInt("countComments"));
        expert.setCountCalls(expertJson.getInt("countCalls"));

        // throws if the field is missing
        expertJson.getString("immediatelyOffWork");
        // A value that is present but not a long is caught here, so the timestamp stays 0 and
        // parsing goes on.
        try {
            expert.setImmediatelyOffWorkTimestamp(Long.parseLong(expertJson.getString("immediatelyOffWork")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        expert.setCalender(expertJson.getString("calender"));

        expert.setCountRates(expertJson.getInt("countRates"));
        expert.setSumRates(expertJson.getInt("sumRates"));
        expert.setExpertNumber(expertJson.getInt("expertNum"));

        // Cannot fail the call, because the helper catches its own errors and returns an empty
        // list.
        expert.languages = m_getLanguagesOfExpert(expertJson);
        // Everything in this block is optional. The first failure skips the remaining lines, but
        // the expert is still returned. For example, a missing "features" key leaves teleFun,
        // pricePerCall, inBusy and inWork at false or 0.
        try {
            // "expert_price" is preferred, and "price" is tried only when that key is missing. A
            // non-numeric "expert_price" raises NumberFormatException, which skips to the outer
            // catch instead.
            try {
                expert.price = Integer.parseInt(expertJson.getString("expert_price"));
            } catch (JSONException e) {
                expert.price = Integer.parseInt(expertJson.getString("price"));
            }
            expert.uuid = expertJson.getString("expertUserUuid");
            expert.phone_number = expertJson.getString("expertUserUuid");
            expert.setNavidNetNumber(expertJson.getString("navid_net_number"));
            expert.setFeatures(FeatureModel.fromJson(expertJson.getString("features")));

            expert.setTeleFun(expertJson.getString("metaData").contains("TELEFUN"));

            // Must run after setFeatures, since it reads the list that call stored.
            expert.setPricePerCall(m_getPricePerCallByFeatures(expert.getFeatures()));

            // Only the exact string "1" counts as true; "true" or "01" give false.
            expert.setInBusy(expertJson.getString("isBusy").equals("1"));

            expert.setInWork(expertJson.getString("inWork").equals("1"));


        } catch (Exception e) {
            e.printStackTrace();
        }
        return expert;
    }


    /**
     * The first feature whose title key is "percall_price" decides the result, and 0 means none
     * matched. A non-numeric value throws NumberFormatException, which the caller's outer catch
     * absorbs, so pricePerCall and the fields after it are left unset.
     */
    private static int m_getPricePerCallByFeatures(ArrayList<FeatureModel> features) {

        for (FeatureModel feature : features) {
            if (feature.getTitleKey().equals("percall_price")) {
                return Integer.parseInt(feature.getValue());
            }
        }
        return 0;
    }

    /**
     * Splits the comma-separated "languages" string and drops empty pieces, so "a,,b," yields [a,
     * b]. A missing key yields an empty list.
     */
    private static ArrayList<String> m_getLanguagesOfExpert(JSONObject expertJson) {
        ArrayList<String> rt = new ArrayList<>();

        String[] strings = null;
        try {
            strings = expertJson.getString("languages").split(",");
            for (String str : strings) {
                if (!str.equals("")) {
                    rt.add(str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rt;
    }

    public void setCalender(String calender) {
        this.calender = calender;
    }

    public String getCalender() {
        return calender;
    }

    /**
     * Parses the calender string again on every call; nothing is cached.
     */
    public ArrayList<ExpertWorkingTimeModel> getWorkingDays() {
        return ExpertWorkingTimeModel.fromRawWorkingDays(getCalender());
    }

    public void setCountRates(int countRates) {
        this.countRates = countRates;
    }

    public int getCountRates() {
        return countRates;
    }

    public void setSumRates(int sumRates) {
        this.sumRates = sumRates;
    }

    public int getSumRates() {
        return sumRates;
    }

    public String getFullName() {
        // Each part is trimmed, the parts are joined with one space, and the result is trimmed
        // again. So name " ab " with an empty family yields "ab" with no trailing space.
        return (getName().trim() + " " + getFamily().trim()).trim();
    }

    public boolean isTeleFun() {
        return isTeleFun;
    }

    public void setTeleFun(boolean teleFun) {
        isTeleFun = teleFun;
    }

    public void setPricePerCall(int pricePerCall) {
        this.pricePerCall = pricePerCall;
    }

    public int getPricePerCall() {
        return pricePerCall;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }


    public String id;
    /**
     * Set by fromJsonObject_v2 from the "expertUserUuid" key; the other public fields here are
     * assigned directly by callers.
     */
    public String uuid;
    public String phone_number;
    public String callLogID;
    public String duration;
    public Long date;


}
