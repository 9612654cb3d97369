package com.talmetec.teleyare.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.models.srearch.freatures.SearchFeaturesModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One input row per search filter, which writes the user's choice into that filter's value, and
 * a search button after them. The category filter has no row: the list is that category's.
 */
public class SearchFeaturesAdapter extends RecyclerView.Adapter<SearchFeaturesAdapter._ViewHolder> {

    public interface SearChFeaturesAdapterListener {
        void onSearchClick(View view);
    }

    private static final int TYPE_HIDDEN = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_CHOICE = 2;
    private static final int TYPE_PRICE = 3;
    private static final int TYPE_SWITCH = 4;
    private static final int TYPE_SEARCH_BUTTON = 5;

    private final Context mContext;
    private final Language mLanguage;
    private ArrayList<SearchFeaturesModel> mItems = new ArrayList<>();
    private SearChFeaturesAdapterListener mListener;
    private int mSearchButtonVisibility = View.VISIBLE;

    public SearchFeaturesAdapter(Context context) {
        mContext = context;
        mLanguage = Language.getInstance(context);
    }

    /**
     * The list is kept, not copied, and null stands for an empty one.
     */
    public void setItems(ArrayList<SearchFeaturesModel> items) {
        mItems = items == null ? new ArrayList<SearchFeaturesModel>() : items;
        notifyDataSetChanged();
    }

    public ArrayList<SearchFeaturesModel> getItems() {
        return mItems;
    }

    public void setSearChFeaturesAdapterListener(SearChFeaturesAdapterListener listener) {
        mListener = listener;
    }

    public void setSearchButtonVisibility(int visibility) {
        mSearchButtonVisibility = visibility;
        notifyItemChanged(mItems.size());
    }

    @Override
    public int getItemCount() {
        return mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mItems.size())
            return TYPE_SEARCH_BUTTON;
        SearchFeaturesModel feature = mItems.get(position);
        switch (feature.getStaticMode()) {
            case SearchFeaturesModel.STATIC_MODE_DYNAMIC:
                return feature.getFieldType() == SearchFeaturesModel.FIELD_TYPE_CHOICE ? TYPE_CHOICE : TYPE_TEXT;
            case 1:
                return TYPE_TEXT;
            case 2:
                return TYPE_PRICE;
            case 3:
                return TYPE_CHOICE;
            case 4:
                return TYPE_SWITCH;
            default:
                return TYPE_HIDDEN;
        }
    }

    @Override
    public _ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new _ViewHolder(viewType);
    }

    @Override
    public void onBindViewHolder(_ViewHolder holder, int position) {
        holder.fill(position < mItems.size() ? mItems.get(position) : null);
    }

    public class _ViewHolder extends RecyclerView.ViewHolder {
        private final int mType;
        private final TextView tvTitle;
        private EditText etValue;
        private Spinner spinnerValue;
        private SeekBar seekBarValue;
        private CheckBox checkBoxValue;
        private Button btnSearch;
        /**
         * Null while a row is being filled, so the inputs' listeners leave the values alone.
         */
        private SearchFeaturesModel mFeature;

        public _ViewHolder(int type) {
            super(new LinearLayout(mContext));
            mType = type;
            LinearLayout root = (LinearLayout) itemView;
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    type == TYPE_HIDDEN ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = type == TYPE_HIDDEN ? 0 : (int) (8 * mContext.getResources().getDisplayMetrics().density);
            root.setPadding(padding, padding, padding, padding);
            tvTitle = new TextView(mContext);

            switch (type) {
                case TYPE_TEXT:
                    etValue = new EditText(mContext);
                    etValue.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (mFeature != null)
                                m_setText(s.toString());
                        }
                    });
                    m_addViews(root, tvTitle, etValue);
                    break;
                case TYPE_CHOICE:
                    spinnerValue = new Spinner(mContext);
                    spinnerValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (mFeature != null)
                                m_choose(position == 0 ? "" : mFeature.getFields()[position - 1]);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    m_addViews(root, tvTitle, spinnerValue);
                    break;
                case TYPE_PRICE:
                    seekBarValue = new SeekBar(mContext);
                    seekBarValue.setMax((int) UserModel.MAX_EXPERTS_PRICE);
                    seekBarValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (mFeature != null) {
                                mFeature.getValue()._int = progress;
                                m_fill_tvTitle_price();
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    m_addViews(root, tvTitle, seekBarValue);
                    break;
                case TYPE_SWITCH:
                    checkBoxValue = new CheckBox(mContext);
                    checkBoxValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (mFeature != null)
                                mFeature.getValue()._boolean = isChecked;
                        }
                    });
                    m_addViews(root, checkBoxValue);
                    break;
                case TYPE_SEARCH_BUTTON:
                    btnSearch = new Button(mContext);
                    btnSearch.setText(mLanguage.getText("search"));
                    btnSearch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mListener != null)
                                mListener.onSearchClick(view);
                        }
                    });
                    m_addViews(root, btnSearch);
                    break;
            }
        }

        public void fill(SearchFeaturesModel feature) {
            mFeature = null;
            SearchFeaturesModel.MyFeatureValue value = feature == null ? null : feature.getValue();
            switch (mType) {
                case TYPE_TEXT:
                    tvTitle.setText(mLanguage.getText(feature.getName()));
                    etValue.setText(value == null ? "" : value.getValueAsString());
                    break;
                case TYPE_CHOICE:
                    tvTitle.setText(mLanguage.getText(feature.getName()));
                    ArrayList<String> titles = new ArrayList<>();
                    // The first entry is "any".
                    titles.add(mLanguage.getText("---"));
                    for (String field : feature.getFields()) {
                        titles.add(mLanguage.getText(feature.getFieldTitle(field)));
                    }
                    spinnerValue.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, titles));
                    spinnerValue.setSelection(Arrays.asList(feature.getFields()).indexOf(feature.getValueText()) + 1);
                    break;
                case TYPE_PRICE:
                    seekBarValue.setProgress(value._int);
                    break;
                case TYPE_SWITCH:
                    checkBoxValue.setText(mLanguage.getText(feature.getName()));
                    checkBoxValue.setChecked(value._boolean);
                    break;
                case TYPE_SEARCH_BUTTON:
                    btnSearch.setVisibility(mSearchButtonVisibility);
                    break;
            }
            mFeature = feature;
            if (mType == TYPE_PRICE)
                m_fill_tvTitle_price();
        }

        private void m_fill_tvTitle_price() {
            tvTitle.setText(mLanguage.getText(mFeature.getName()) + " : " + mFeature.getValue()._int);
        }

        private void m_setText(String text) {
            if (mFeature.getValue() == null)
                mFeature.setValue(new SearchFeaturesModel.MyFeatureValue(text));
            else
                mFeature.getValue()._string = text;
        }

        /**
         * "" chooses none. The language filter keeps its choice as a list of one.
         */
        private void m_choose(String field) {
            if (mFeature.getStaticMode() == 3)
                mFeature.getValue()._strings = field.equals("") ? new String[0] : new String[]{field};
            else
                m_setText(field);
        }
    }

    private static void m_addViews(ViewGroup root, View... views) {
        for (View view : views) {
            root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
