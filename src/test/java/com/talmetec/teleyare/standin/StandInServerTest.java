package com.talmetec.teleyare.standin;

import com.talmetec.teleyare.models.BannerModel;
import com.talmetec.teleyare.models.CallLogModel;
import com.talmetec.teleyare.models.CategoryModel;
import com.talmetec.teleyare.models.CommentModel;
import com.talmetec.teleyare.models.FeatureModel;
import com.talmetec.teleyare.models.LanguageModel;
import com.talmetec.teleyare.models.UpdateModel;
import com.talmetec.teleyare.models.UserModel;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The stand-in server's replies, read by the app's own models, and the rules the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    private static final String ALI = "c0b97f14-dba5-11e5-a", SARA = "c0b97f14-dba5-11e5-b";
    private static final String MARYAM = "e1a00001-fff9-11e5-a", NASRIN_OFF = "e1a00003-fff9-11e5-a";

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void categoriesAndTheirFeaturesParse() throws Exception {
        List<CategoryModel> root = CategoryModel.fromJsonList(get("mobile/api/v1/getSubCategories/0"));
        assertEquals(4, root.size());
        assertEquals(3, root.get(0).getExpertsCount());
        assertTrue(root.get(2).isTeleFun());
        assertEquals(2, CategoryModel.fromJsonList(get("mobile/api/v1/getSubCategories/1")).size());
        assertEquals(4, CategoryModel.fromJson(get("mobile/api/v1/getCategoryByID/4")).getId());
        assertEquals("law_field", FeatureModel.fromJson(get("mobile/api/v1/getCategoryFeatures/4")).get(1).getTitleKey());
    }

    @Test
    public void expertRepliesParseAsUserModels() throws Exception {
        UserModel expert = UserModel.fromJsonObject_v2(new JSONArray(post("mobile/api/v1/getExpertsBySearchParam",
                "{\"expertNum\":\"1001-1\"}")).getJSONObject(0));
        assertEquals(MARYAM, expert.uuid);
        assertEquals(100, expert.getPrice());
        assertEquals(3, expert.getFeatures().size());
        assertEquals(5f, expert.getAverageRate(), 0);
        assertEquals("Maryam", UserModel.fromJsonObject_v2(new JSONArray(post("mobile/api/v1/search",
                "{\"query\":\"hosseini ۱۰۰۱\"}")).getJSONObject(0)).getName());
        assertEquals(500, UserModel.fromJsonObject_v2(new JSONArray(get("mobile/api/v1/getCustomerFaveExperts/" + ALI))
                .getJSONObject(1)).getPricePerCall());
    }

    @Test
    public void callLogsCommentsBannersLanguagesAndVersionParse() throws Exception {
        List<? extends CallLogModel> calls = CallLogModel.fromJson_V1(get("mobile/api/v1/getCustomerCallLogs/" + ALI));
        assertEquals(3, calls.size());
        assertEquals("5003", calls.get(0).getCallLogID());
        assertEquals(5, CommentModel.from(get("mobile/api/v1/getExpertCallComments/" + ALI + "/5001")).get(0).getRate());
        List<BannerModel> banners = BannerModel.fromJson(get("mobile/api/v1/getBanners"));
        assertEquals("teleyare://expert/1001", banners.get(0).getDateUri().toString());
        List<LanguageModel> languages = LanguageModel.fromJSON(get("mobile/api/v1/getNewLanguage"));
        assertTrue(languages.get(3).getLink().endsWith("/en.lng"));
        assertTrue(new JSONObject(get(languages.get(3).getLink().substring(server.getBaseUrl().length())))
                .getJSONObject("language").has("ok"));
        assertTrue(UpdateModel.fromJson(get("mobile/api/v1/getLatestVersion")).getApkLink().endsWith("teleyare.apk"));
        assertTrue(get(new JSONArray(get("mobile/api/v2/getExpertAttachments/" + MARYAM)).getJSONObject(0)
                .getString("fileAddress")).startsWith("\u0089PNG"));
    }

    @Test
    public void verificationCodeIsSentOnceAMinuteAndChecked() throws Exception {
        assertEquals("USER_NOT_FOUND", error(get("common/api/v1/sendVerificationCode/09129999999/SMS")));
        assertEquals("SUCCESS", result(get("common/api/v1/sendVerificationCode/09120000001/SMS")));
        assertEquals("LAST_CODE_SEND_UNDER_ONE_MINUTE", error(get("common/api/v1/sendVerificationCode/09120000001/CALL")));
        String code = server.verificationCode("09120000001");
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertEquals("INVALID_VERIFY_CODE", error(post("common/api/v1/authenticateWithMobile",
                "{\"mobile\":\"09120000001\",\"verifyCore\":\"" + wrong + "\"}")));
        JSONObject user = new JSONObject(post("common/api/v1/authenticateWithMobile",
                "{\"mobile\":\"09120000001\",\"verifyCore\":\"" + code + "\"}")).getJSONObject("userInfo");
        assertEquals(ALI, user.getString("uuid"));
        assertEquals("15000", user.getString("credit"));
    }

    @Test
    public void signUpCreatesTheCustomerAndSendsACode() throws Exception {
        assertEquals("SUCCESS", result(post("common/api/v1/signupCustomer",
                "{\"mobile\":\"09127777777\",\"name\":\"Neda\",\"family\":\"Amini\",\"gender\":\"2\",\"client\":\"ANDROID\"}")));
        assertEquals("USER_ALREADY_EXISTS", error(post("common/api/v1/signupCustomer", "{\"mobile\":\"09127777777\"}")));
        String uuid = new JSONObject(post("common/api/v1/authenticateWithMobile", "{\"mobile\":\"09127777777\",\"verifyCore\":\""
                + server.verificationCode("09127777777") + "\"}")).getJSONObject("userInfo").getString("uuid");
        assertEquals("Neda Amini", new JSONObject(get("mobile/api/v1/getUserFullname/" + uuid)).getString("fullname"));
    }

    @Test
    public void expertListPagesHoldExactlyThePageSize() throws Exception {
        String query = "{\"source\":\"ANDROID_SEARCH\",\"userUuid\":\"0\",\"pageSize\":3,\"static\":{\"price\":\"0,5000\"},\"pageIndex\":";
        assertEquals(3, new JSONArray(post("mobile/api/v2/getExpertsBySearchParam", query + "0}")).length());
        assertEquals(3, new JSONArray(post("mobile/api/v2/getExpertsBySearchParam", query + "1}")).length());
        assertEquals(1, new JSONArray(post("mobile/api/v2/getExpertsBySearchParam", query + "2}")).length());
        JSONArray doctors = new JSONArray(post("mobile/api/v2/getExpertsBySearchParam", "{\"pageIndex\":0,\"pageSize\":30,"
                + "\"static\":{\"categoryIDs\":\"1\"},\"dynamic\":[{\"key\":\"medical_specialty\",\"value\":\"skin\"}]}"));
        assertEquals(1, doctors.length());
        assertEquals(1006, doctors.getJSONObject(0).getInt("expertNum"));
    }

    @Test
    public void favouriteTogglesAndIsChecked() throws Exception {
        String path = "mobile/api/v0/toggleCustomerFaveExpert/e1a00002-fff9-11e5-a/" + SARA;
        assertTrue(get(path).contains("ok"));
        assertTrue(new JSONObject(get("mobile/api/v0/checkExpertIsFave/e1a00002-fff9-11e5-a/" + SARA))
                .getJSONObject("userInfo").getBoolean("fave_check"));
        assertEquals(1, new JSONArray(get("mobile/api/v1/getCustomerFaveExperts/" + SARA)).length());
        assertFalse(get(path).contains("ok"));
        assertEquals(0, new JSONArray(get("mobile/api/v1/getCustomerFaveExperts/" + SARA)).length());
    }

    @Test
    public void callCommentIsAddedReadAndDeleted() throws Exception {
        assertEquals("SUCCESS", result(post("mobile/api/v1/addExpertCallComment", "{\"customerUserUuid\":\"" + ALI
                + "\",\"expertUserUuid\":\"" + MARYAM + "\",\"comment\":\"Short but good\",\"rate\":\"4\",\"callLogID\":\"5003\"}")));
        CommentModel comment = CommentModel.from(get("mobile/api/v1/getExpertCallComments/" + ALI + "/5003")).get(0);
        assertEquals("Short but good", comment.getComment());
        assertFalse(comment.isConfirmedComment());
        assertTrue(get("mobile/api/v0/deleteCustomerCallComment/" + ALI + "/5003").startsWith("deleted"));
        assertEquals("[]", get("mobile/api/v1/getExpertCallComments/" + ALI + "/5003"));
    }

    @Test
    public void startCallChecksTheExpertAndTheCreditAndRecordsTheRequest() throws Exception {
        String call = "mobile/api/v0/startCall/%s/%s/2/fa/ANDROID/PREPAID";
        assertEquals("NOT_ENOUGH_CREDIT", error(get(String.format(call, SARA, MARYAM))));
        assertEquals("EXPERT_IS_OFF_DAY", error(get(String.format(call, ALI, NASRIN_OFF))));
        assertEquals(0, server.recorded("callRequests").size());
        assertEquals("SUCCESS", result(get(String.format(call, ALI, MARYAM))));
        assertEquals(MARYAM, server.recorded("callRequests").get(0).getString("expertUuid"));
    }

    @Test
    public void paymentsStayUnpaid() throws Exception {
        assertEquals("charge_code_is_invalid", error(get("mobile/api/v0/useChargeCard/1234567890123456/" + ALI)));
        String page = get("mobileBuyCharge?cuuid=" + ALI + "&amount=20000");
        String back = page.substring(page.indexOf("href=\"") + 6, page.indexOf("\">Back"));
        assertTrue(back.startsWith("teleyare://payment_callback?"));
        assertFalse(back.toLowerCase().contains("success"));
        assertEquals("15000", new JSONObject(get("mobile/api/v1/getCustomer/" + ALI)).getString("credit"));
    }

    private String get(String path) throws IOException {
        return read((HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection());
    }

    /** Posts one form field "data", as the app's POST requests do. */
    private String post(String path, String data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("data=" + URLEncoder.encode(data, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        assertEquals(200, connection.getResponseCode());
        String charset = connection.getContentType().contains("charset") ? "UTF-8" : "ISO-8859-1";
        return IOUtils.toString(connection.getInputStream(), charset);
    }

    private static String result(String reply) throws Exception {
        return new JSONObject(reply).getString("result");
    }

    private static String error(String reply) throws Exception {
        return new JSONObject(reply).getString("error");
    }
}
