/*
 * Binds a flat list of categories to rows showing the localized title and an expert-count line.
 * Each holder is built once per inflated row and installs a single click listener. That listener
 * reads the row's current model back from the title view's tag, so fill must store the model there
 * on every bind. updateAll copies fresh expert counts onto the existing items, position by
 * position, whenever the ids match, then redraws.
 */
package com.talmetec.teleyare.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.CategoryModel;

import java.util.HashMap;
import java.util.List;

public class CategoryListAdapter extends ArrayAdapter<CategoryModel> {
    private Context mContext;
    private Language mLanguage;
    private CategoriesAdapterListener mListener;
    public static HashMap<ImageView,String> imageMap=new HashMap<>();
    private static SharedPreferences.Editor editor;
    public CategoryListAdapter(Context context, List<CategoryModel> items) {
        super(context, R.layout.item_category, items);
        // Starts with the do-nothing listener, so taps are ignored until one is set.
        this.mListener = CategoriesAdapterListener.NONE;
        mContext = context;
        mLanguage = Language.getInstance(mContext);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        /** Get data set (list/array) adapter's*/
        CategoryModel item = getItem(position);

        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_category, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder= (ViewHolder)view.getTag();
        }

        //region bind models
        holder.fill(this, item, position);
        //endregion



        return view;
    }
    public void setOnCategoriesAdapterListener(CategoriesAdapterListener listener) {
        this.mListener = listener;
    }

    public class ViewHolder {

        public ViewGroup layoutRoot;
        private TextView tvContent;
        private TextView tvExpertsCount;

        public Button btnProposeCategory;

        public ViewHolder(View view) {
            tvContent = (TextView) view.findViewById(R.id.tvContent);
            tvExpertsCount = (TextView) view.findViewById(R.id.tvExpertsCount);
            layoutRoot = (ViewGroup) view.findViewById(R.id.layoutRoot);
            // Set once per holder rather than on each bind; the item comes from the tag that fill
            // last stored, so a recycled row reports the category it now shows.
            layoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View rootView) {
                    CategoryModel item = (CategoryModel) tvContent.getTag();
                    // Passes the holder itself so the receiver can reach this row's views.
                    mListener.onSelectCategory(item, ViewHolder.this);
                }
            });


        }


        public void fill(ArrayAdapter<CategoryModel> adp, final CategoryModel item, int position) {
            // The tag is what the row's click listener reads, so it must be refreshed on every
            // bind.
            tvContent.setTag(item);
            tvContent.setText(mLanguage.getText(item.getTitleKey()));
            m_fill_tvExpertsCount(item);
        }



        private void m_fill_lyRoot(CategoryModel item) {
            if (item.getExpertsCount() != 0) {
                layoutRoot.setEnabled(true);
                layoutRoot.setAlpha(1f);
            } else {
                layoutRoot.setEnabled(false);
                layoutRoot.setAlpha(0.5f);
            }
        }

        private void m_fill_tvExpertsCount(CategoryModel item) {
            // With no count received, the counter is hidden
            if (item.getExpertsCount() == CategoryModel.EXPERT_COUNT_NULL) {
                tvExpertsCount.setText("");
                tvExpertsCount.setVisibility(View.GONE);
            } else if (item.isTeleFun()) {

                // TeleFun categories use their own wording for the zero and counted cases, and
                // other categories use the expert wording. Each branch makes the counter visible
                // again, since a recycled row may have been hidden.
                if (item.getExpertsCount() == 0) {
                    tvExpertsCount.setVisibility(View.VISIBLE);
                    tvExpertsCount.setText(mLanguage.getText("no_teleFun"));
                } else {
                    tvExpertsCount.setVisibility(View.VISIBLE);
                    // Example: a count of 7 is inserted into the localized format_d_teleFun
                    // pattern.
                    tvExpertsCount.setText(String.format(mLanguage.getText("format_d_teleFun"), item.getExpertsCount()));
                }
            } else {
                if (item.getExpertsCount() == 0) {
                    tvExpertsCount.setVisibility(View.VISIBLE);
                    tvExpertsCount.setText(mLanguage.getText("no_expert"));
                } else {
                    tvExpertsCount.setVisibility(View.VISIBLE);
                    tvExpertsCount.setText(String.format(mLanguage.getText("format_d_expert"), item.getExpertsCount()));
                }

            }
        }


    }

    public interface CategoriesAdapterListener {
        void onSelectCategory(CategoryModel item, ViewHolder viewHolder);

        CategoriesAdapterListener NONE = new CategoriesAdapterListener() {
            @Override
            public void onSelectCategory(CategoryModel item, ViewHolder viewHolder) {

            }


        };

    }


    public void updateAll(List<CategoryModel> itemList) {
        // Items are paired by position rather than found by id. If itemList is shorter, get(i)
        // throws and the exception is only printed; a position whose ids differ is left unchanged.
        for (int i = 0; i < getCount(); i++) {
            try {
                if (getItem(i).getId() == itemList.get(i).getId())
                    getItem(i).setExpertsCount(itemList.get(i).getExpertsCount());
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        // Redraws once after all counts are copied, rather than once per item.
        notifyDataSetChanged();
    }

}
