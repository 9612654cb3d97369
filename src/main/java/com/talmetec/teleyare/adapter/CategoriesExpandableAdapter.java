/*
 * Feeds a two-level expandable list of categories. Top-level groups are kept in a list, and each
 * group's children are looked up in a map keyed by the group object. setCategories replaces all
 * groups and drops every child list; setSubcategory later attaches children to one group. Each
 * change calls notifyDataSetChanged so the list redraws. Group rows report taps as group
 * selections, while child rows report either a request to show experts (end nodes) or a deeper
 * subcategory selection. The listener defaults to a do-nothing object, and row views are recycled
 * with their holders kept as tags.
 */
package com.talmetec.teleyare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.CategoryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoriesExpandableAdapter extends BaseExpandableListAdapter {

    private List<CategoryModel> mGroupList;
    /**
     * Keyed by the group model object, so lookups depend on CategoryModel's equals and hashCode. A
     * group with no entry has no children.
     */
    private HashMap<CategoryModel, List<CategoryModel>> mChildList;
    private Context mContext;
    private Language mLanguage;

    private CategoriesExpandableAdapterListener mListener;

    public CategoriesExpandableAdapter(Context context) {
        this.mListener = CategoriesExpandableAdapterListener.NONE;
        this.mContext = context;
        this.mGroupList = new ArrayList<>();
        this.mChildList = new HashMap<>();
        mLanguage = Language.getInstance(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Assumes the group has a child list. getChildrenCount reports 0 for groups without one,
        // so the list has no child index to ask for there.
        return this.mChildList.get(mGroupList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Example: a group with no map entry gives 0, and a group mapped to a list of three
        // children gives 3.
        return this.mChildList.get(mGroupList.get(groupPosition)) != null ? this.mChildList.get(mGroupList.get(groupPosition)).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mGroupList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.mGroupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    public void setOnCategoriesExpandableAdapterListener(CategoriesExpandableAdapterListener listener) {
        this.mListener = listener;
    }

    public interface CategoriesExpandableAdapterListener {

        void onSelectCategoryGroup(CategoryModel mItem);

        void onShowExpertsList(CategoryModel mItem);

        void onSelectSubCategory(CategoryModel mItem);

        CategoriesExpandableAdapterListener NONE = new CategoriesExpandableAdapterListener() {
            @Override
            public void onSelectCategoryGroup(CategoryModel mItem) {

            }

            @Override
            public void onShowExpertsList(CategoryModel mItem) {

            }

            @Override
            public void onSelectSubCategory(CategoryModel mItem) {

            }
        };
    }


    public void addSubcategory(int groupPosition, CategoryModel child) {
        // Requires setSubcategory to have been called for this group first; otherwise the map
        // returns null and add throws a NullPointerException.
        this.mChildList.get(mGroupList.get(groupPosition)).add(child);
        notifyDataSetChanged();
    }

    public void setSubcategory(CategoryModel group, List<CategoryModel> children) {
        // Stores the caller's list itself and replaces any earlier children of that group, so
        // later addSubcategory calls append to this same list.
        this.mChildList.put(group, children);
        notifyDataSetChanged();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final CategoryModel curItem = (CategoryModel) getChild(groupPosition, childPosition);

        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_category_child, parent, false);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        holder.fill(curItem, childPosition);
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final CategoryModel curItem = (CategoryModel) getGroup(groupPosition);
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_category, parent, false);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        holder.fill(curItem, groupPosition);

        return convertView;
    }


    private class GroupViewHolder {
        public TextView tvContent;
        public ViewGroup layoutRoot;

        public GroupViewHolder(View rootView) {
            tvContent = (TextView) rootView.findViewById(R.id.tvContent);
            layoutRoot = (ViewGroup) rootView.findViewById(R.id.layoutRoot);
        }


        public void fill(final CategoryModel item, final int position) {
            // The model holds a language key; the displayed title is looked up in Language.
            tvContent.setText(mLanguage.getText(item.getTitleKey()));
            layoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onSelectCategoryGroup(item);
                }
            });
        }
    }


    public void setCategories(List<CategoryModel> categoryModels) {
        mGroupList.clear();
        // Children are cleared along with the groups because they are keyed by the old group
        // objects.
        mChildList.clear();
        mGroupList.addAll(categoryModels);
        notifyDataSetChanged();
    }

    public int indexOf(CategoryModel parentCategory) {
        // Returns -1 when the category is not among the groups, using CategoryModel's equals.
        return mGroupList.indexOf(parentCategory);
    }

    public boolean isChildEmpty(CategoryModel groupCategory) {
        // True both when the group has no entry and when its list is empty.
        return mChildList.get(groupCategory) == null || mChildList.get(groupCategory).size() == 0;
    }

    private class ChildViewHolder {
        public TextView tvContent;
        public ViewGroup layoutRoot;

        public ChildViewHolder(View rootView) {
            tvContent = (TextView) rootView.findViewById(R.id.tvContent);
            layoutRoot = (ViewGroup) rootView.findViewById(R.id.layoutRoot);
        }


        public void fill(final CategoryModel item, final int position) {
            // The string concatenation turns a null key into the text "null" instead of passing
            // null to getText.
            tvContent.setText(mLanguage.getText("" + item.getTitleKey()));
            layoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // End nodes open the experts list; any other child opens the next level of
                    // subcategories.
                    if (item.isEndNode())
                        mListener.onShowExpertsList(item);
                    else
                        mListener.onSelectSubCategory(item);
                }
            });
        }
    }
}
