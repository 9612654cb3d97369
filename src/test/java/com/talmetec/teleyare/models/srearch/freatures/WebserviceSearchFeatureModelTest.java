/*
 * Checks the JSON body that WebserviceSearchFeatureModel.from builds for the expert search. Static
 * filters go under "static", category features that have a value go under "dynamic", and pageIndex
 * starts at 0. A one-language list from LanguageModel.fromJSON is passed to getStaticFeatures, and
 * values are set at the same indexes as in SearchFeaturesModelTest.
 */
package com.talmetec.teleyare.models.srearch.freatures;

import com.talmetec.teleyare.models.LanguageModel;
import com.talmetec.teleyare.models.srearch.freatures.SearchFeaturesModel.MyFeatureValue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WebserviceSearchFeatureModelTest {

    @Test
    public void requestCarriesTheStaticFiltersAndTheCategoryFeaturesGivenAValue() throws Exception {
        List<LanguageModel> languages = LanguageModel.fromJSON("[{\"name\":\"language_english\",\"version\":1,\"flag\":\"f\","
                + "\"link\":\"http://h/en.lng\",\"date\":1,\"abbr\":\"en\",\"enable\":\"1\",\"direction\":\"ltr\",\"langName\":\"English\"}]");
        ArrayList<SearchFeaturesModel> features = new ArrayList<>(SearchFeaturesModel.getStaticFeatures(
                RuntimeEnvironment.getApplication(), "12", languages, false));
        features.addAll(SearchFeaturesModel.fromJson(SearchFeaturesModelTest.CATEGORY_FEATURES));
        features.get(1).getValue()._string = "Ali";
        features.get(2).getValue()._int = 1200;
        // Languages are sent by their abbr, so the single chosen language becomes "en".
        features.get(3).getValue()._strings = new String[]{"en"};
        features.get(5).setValue(new MyFeatureValue("master"));

        JSONObject request = new JSONObject(WebserviceSearchFeatureModel.from(RuntimeEnvironment.getApplication(), features).getJson());

        // Filters left unset still appear: categoryIDs comes from the "12" given to
        // getStaticFeatures, the price is sent as "0,1200" with 0 as its lower end, and inWork is
        // false.
        assertEquals("{\"categoryIDs\":\"12\",\"name\":\"Ali\",\"price\":\"0,1200\",\"languages\":\"en\",\"inWork\":false}",
                request.getJSONObject("static").toString());
        // university has no value and is left out. degree is sent with its raw value, not its
        // title, and is compared for equality.
        assertEquals("[{\"selectionMode\":\"EQUAL\",\"key\":\"degree\",\"value\":\"master\",\"valueType\":\"string\"}]",
                request.getJSONArray("dynamic").toString());
        assertEquals(0, request.getInt("pageIndex"));
    }
}
