package com.talmetec.teleyare.models.srearch.freatures;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.FeatureModel;
import com.talmetec.teleyare.models.LanguageModel;
import com.talmetec.teleyare.models.UserModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * One filter of the expert search and the value the user gave it (null until then). Static modes
 * are the filters every category has: 0 category ids, 1 name, 2 maximum price, 3 language,
 * 4 "in work" (online now); -1 is a feature of the category, sent by key in the "dynamic" part.
 */
public class SearchFeaturesModel implements Parcelable {

    public static final int STATIC_MODE_DYNAMIC = -1;
    /**
     * A feature with options is chosen from them; one without is searched as text.
     */
    public static final int FIELD_TYPE_TEXT = 0;
    public static final int FIELD_TYPE_CHOICE = 1;

    private int staticMode;
    /**
     * The feature's key; also the language key of its title.
     */
    private String name;
    private int fieldType;
    private String valueType;
    private String[] fields;
    private String[] fieldTitles;
    private MyFeatureValue value;

    private SearchFeaturesModel(int staticMode, String name, int fieldType, String[] fields, String[] fieldTitles, MyFeatureValue value) {
        this.staticMode = staticMode;
        this.name = name;
        this.fieldType = fieldType;
        this.fields = fields;
        this.fieldTitles = fieldTitles;
        this.value = value;
    }

    /**
     * The value of a feature, kept in the field its kind uses.
     */
    public static class MyFeatureValue implements Serializable {
        public String _string;
        public int _int;
        public String[] _strings;
        public boolean _boolean;

        public MyFeatureValue(String value) {
            _string = value;
        }

        public MyFeatureValue(int value) {
            _int = value;
        }

        public MyFeatureValue(boolean value) {
            _boolean = value;
        }

        public MyFeatureValue(String[] values) {
            _strings = values;
        }

        /**
         * The text value, or the values joined by ","; "" when there is none.
         */
        public String getValueAsString() {
            if (_string != null)
                return _string;
            return _strings == null ? "" : TextUtils.join(",", _strings);
        }
    }

    public MyFeatureValue getValue() {
        return value;
    }

    public void setValue(MyFeatureValue value) {
        this.value = value;
    }

    /**
     * The value as text, "" when there is none. The language filter gives its first language,
     * the only one searched for.
     */
    public String getValueText() {
        if (value == null)
            return "";
        switch (staticMode) {
            case 2:
                return String.valueOf(value._int);
            case 3:
                return value._strings == null || value._strings.length == 0 ? "" : value._strings[0];
            case 4:
                return String.valueOf(value._boolean);
            default:
                return value.getValueAsString();
        }
    }

    public int getStaticMode() {
        return staticMode;
    }

    public String getName() {
        return name;
    }

    public int getFieldType() {
        return fieldType;
    }

    public String getValueType() {
        return valueType;
    }

    /**
     * The values to choose from; empty for a text feature.
     */
    public String[] getFields() {
        return fields;
    }

    /**
     * The language key of an option's title; the option itself when it has no title.
     */
    public String getFieldTitle(String field) {
        int i = Arrays.asList(fields).indexOf(field);
        return i < 0 ? field : fieldTitles[i];
    }

    /**
     * How the server compares a feature's value: a chosen option must equal one of the expert's
     * values; a text is looked for within them.
     */
    public static String getStringSelectionMode(int fieldType) {
        return fieldType == FIELD_TYPE_CHOICE ? "EQUAL" : "LIKE";
    }

    /**
     * The filters every category has, in static-mode order, each with its default value: the
     * category, no name, the highest price, any language (chosen from the given ones, which may be
     * null) and not only experts in work.
     */
    public static List<SearchFeaturesModel> getStaticFeatures(Context context, String categoryId, List<LanguageModel> languages, boolean isTelefun) {
        ArrayList<String> abbreviations = new ArrayList<>();
        ArrayList<String> languageNames = new ArrayList<>();
        if (languages != null) {
            for (LanguageModel language : languages) {
                abbreviations.add(language.getAbbreviation());
                languageNames.add(language.getName());
            }
        }
        String[] noFields = new String[0];

        List<SearchFeaturesModel> rt = new ArrayList<>();
        rt.add(new SearchFeaturesModel(0, "categories", FIELD_TYPE_TEXT, noFields, noFields, new MyFeatureValue(categoryId)));
        rt.add(new SearchFeaturesModel(1, "search_by_name", FIELD_TYPE_TEXT, noFields, noFields, new MyFeatureValue("")));
        rt.add(new SearchFeaturesModel(2, isTelefun ? "price_telefun" : "expert_price", FIELD_TYPE_TEXT, noFields, noFields,
                new MyFeatureValue((int) UserModel.MAX_EXPERTS_PRICE)));
        rt.add(new SearchFeaturesModel(3, "language", FIELD_TYPE_CHOICE, abbreviations.toArray(noFields), languageNames.toArray(noFields),
                new MyFeatureValue(noFields)));
        rt.add(new SearchFeaturesModel(4, "in_work", FIELD_TYPE_TEXT, noFields, noFields, new MyFeatureValue(false)));
        return rt;
    }

    /**
     * Reads the category-features reply, an array of features in FeatureModel's form; only the
     * searchable ones become filters. An unreadable reply gives no filters.
     */
    public static ArrayList<SearchFeaturesModel> fromJson(String json) {
        ArrayList<SearchFeaturesModel> rt = new ArrayList<>();
        try {
            for (FeatureModel feature : FeatureModel.fromJson(json)) {
                if (feature.isSearchable()) {
                    String[] fields = m_split(feature.getFields());
                    String[] titles = m_split(feature.getFieldTitles());
                    SearchFeaturesModel model = new SearchFeaturesModel(STATIC_MODE_DYNAMIC, feature.getTitleKey(),
                            fields.length > 0 ? FIELD_TYPE_CHOICE : FIELD_TYPE_TEXT, fields,
                            titles.length == fields.length ? titles : fields, null);
                    model.valueType = feature.getValueType();
                    rt.add(model);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rt;
    }

    /**
     * The filters the user set, for showing: each as its title and value, joined by
     * WebserviceSearchFeatureModel.STRING_SEPARATOR. Values left at their defaults, and the
     * category, are not filters: a list of them gives "".
     */
    public static String toString(Context context, ArrayList<SearchFeaturesModel> features) {
        Language language = Language.getInstance(context);
        String rt = "";
        if (features != null) {
            for (SearchFeaturesModel feature : features) {
                String text = feature.m_getFilterText(language);
                if (!text.equals("")) {
                    rt += (rt.equals("") ? "" : WebserviceSearchFeatureModel.STRING_SEPARATOR) + text;
                }
            }
        }
        return rt;
    }

    private String m_getFilterText(Language language) {
        String shown = getValueText().trim();
        boolean isSet = !shown.equals("") && staticMode != 0
                && !(staticMode == 2 && value._int >= UserModel.MAX_EXPERTS_PRICE) && !(staticMode == 4 && !value._boolean);
        if (!isSet) {
            return "";
        }
        String title = language.getText(name);
        if (staticMode == 4) {
            return title;
        }
        return title + " : " + (fieldType == FIELD_TYPE_CHOICE ? language.getText(getFieldTitle(shown)) : shown);
    }

    private static String[] m_split(String values) {
        if (values == null || values.trim().equals("") || values.equals("null")) {
            return new String[0];
        }
        String[] rt = values.split(",");
        for (int i = 0; i < rt.length; i++) {
            rt[i] = rt[i].trim();
        }
        return rt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must be written in the same order the Parcel constructor reads them.
        dest.writeInt(staticMode);
        dest.writeString(name);
        dest.writeInt(fieldType);
        dest.writeString(valueType);
        dest.writeStringArray(fields);
        dest.writeStringArray(fieldTitles);
        dest.writeSerializable(value);
    }

    protected SearchFeaturesModel(Parcel in) {
        staticMode = in.readInt();
        name = in.readString();
        fieldType = in.readInt();
        valueType = in.readString();
        fields = in.createStringArray();
        fieldTitles = in.createStringArray();
        value = (MyFeatureValue) in.readSerializable();
    }

    public static final Parcelable.Creator<SearchFeaturesModel> CREATOR = new Parcelable.Creator<SearchFeaturesModel>() {
        @Override
        public SearchFeaturesModel createFromParcel(Parcel source) {
            return new SearchFeaturesModel(source);
        }

        @Override
        public SearchFeaturesModel[] newArray(int size) {
            return new SearchFeaturesModel[size];
        }
    };
}
