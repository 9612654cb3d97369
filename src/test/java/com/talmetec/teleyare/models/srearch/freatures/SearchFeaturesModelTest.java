/*
 * Checks how SearchFeaturesModel turns the category-features reply into search filters, and the
 * summary text it makes from them. CATEGORY_FEATURES and feature() build that reply in the
 * server's shape, and WebserviceSearchFeatureModelTest reuses them. The summary test puts the
 * filters from getStaticFeatures ahead of the category ones, then sets values on three of them by
 * index.
 */
package com.talmetec.teleyare.models.srearch.freatures;

import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.srearch.freatures.SearchFeaturesModel.MyFeatureValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchFeaturesModelTest {

    /**
     * Only degree and university have isSearchable "1", so fromJson is expected to drop
     * percall_price; degree has choices with titles, while university has none.
     */
    static final String CATEGORY_FEATURES = "[" + feature("degree", "bachelor,master", "degree_bachelor,degree_master", "1")
            + "," + feature("university", "", "", "1") + "," + feature("percall_price", "", "", "0") + "]";

    /**
     * Every value is a string, as in the reply. id and featureID are the same in all three
     * features, so only name, fields, titles and isSearchable tell them apart.
     */
    static String feature(String name, String fields, String titles, String isSearchable) {
        return "{\"id\":\"1\",\"expertUserID\":\"0\",\"categoryID\":\"12\",\"featureID\":\"3\",\"featureName\":\"" + name
                + "\",\"value\":\"\",\"name\":\"" + name + "\",\"title\":\"T\",\"fieldType\":\"text\",\"fields\":\"" + fields
                + "\",\"fieldsTitles\":\"" + titles + "\",\"isRequired\":\"0\",\"isSearchable\":\"" + isSearchable
                + "\",\"searchSelectionMode\":\"0\",\"valueType\":\"string\",\"showInProfile\":\"1\"}";
    }

    @Test
    public void readsTheSearchableCategoryFeaturesAsFilters() {
        ArrayList<SearchFeaturesModel> features = SearchFeaturesModel.fromJson(CATEGORY_FEATURES);

        assertEquals(2, features.size());
        SearchFeaturesModel degree = features.get(0);
        assertEquals(SearchFeaturesModel.STATIC_MODE_DYNAMIC, degree.getStaticMode());
        // All three features say fieldType "text", yet the one with a fields list reads as a
        // choice and the one without reads as text.
        assertEquals(SearchFeaturesModel.FIELD_TYPE_CHOICE, degree.getFieldType());
        // Titles pair with fields by position: master is second in both lists, so its title is
        // degree_master.
        assertEquals("degree_master", degree.getFieldTitle("master"));
        assertEquals(SearchFeaturesModel.FIELD_TYPE_TEXT, features.get(1).getFieldType());
        // Text that is not JSON gives an empty list instead of throwing.
        assertEquals(0, SearchFeaturesModel.fromJson("<html>").size());
    }

    @Test
    public void summaryShowsOnlyTheFiltersTheUserSet() {
        ArrayList<SearchFeaturesModel> features = new ArrayList<>(SearchFeaturesModel.getStaticFeatures(
                RuntimeEnvironment.getApplication(), "12", null, false));
        features.addAll(SearchFeaturesModel.fromJson(CATEGORY_FEATURES));
        // No filter has a value yet, so the summary is the empty string.
        assertEquals("", SearchFeaturesModel.toString(RuntimeEnvironment.getApplication(), features));

        // getStaticFeatures gave five filters ahead of the two category ones, so index 2 is the
        // price, 4 is the in-work flag and 5 is degree, matching the order of the expected
        // summary.
        features.get(2).getValue()._int = 1200;
        features.get(4).getValue()._boolean = true;
        features.get(5).setValue(new MyFeatureValue("master"));
        Language language = Language.getInstance(RuntimeEnvironment.getApplication()); // whichever an earlier test chose
        // Only the filters that were set appear, in list order, joined by " , ". The boolean one
        // shows just its label, and the choice shows its title rather than its value.
        assertEquals(language.getText("expert_price") + " : 1200 , " + language.getText("in_work") + " , degree : degree_master",
                SearchFeaturesModel.toString(RuntimeEnvironment.getApplication(), features));
    }
}
