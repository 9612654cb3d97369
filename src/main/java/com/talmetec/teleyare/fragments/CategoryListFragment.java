/*
 * Shows one level of a category tree with pull-to-refresh. Without a category it shows the root.
 * With a category it requests that category's subcategories by id, shows a home button and titles
 * the activity from the category's text key. The list comes from a cached GET, and a cached reply
 * triggers a second request that updates the adapter only when the raw data differs. A tap opens a
 * deeper CategoryListActivity, or an ExpertListActivity at an end node. A footer offers a
 * suggest-category dialog, and a snackbar prompts users whose profile is incomplete.
 */
package com.talmetec.teleyare.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.CategoryListActivity;
import com.talmetec.teleyare.activities.ExpertListActivity;
import com.talmetec.teleyare.activities.FullNameActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.adapter.CategoryListAdapter;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.models.CategoryModel;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CategoryListFragment extends BaseSwipeRefreshFragment {

    /**
     * Stored only when a category is given; its absence gives a null mCategory, which means root.
     */
    private static final String ARG_CATEGORY = "ARG_CATEGORY";

    private ListView listView;
    private CategoryModel mCategory;
    private View btnHome;
    private CategoryListAdapter mCategoryAdapter;

    public CategoryListFragment() {
        // Required empty public constructor
    }


    public static CategoryListFragment newInstance() {
        return newInstance(null);
    }

    public static CategoryListFragment newInstance(CategoryModel category) {
        CategoryListFragment fragment = new CategoryListFragment();
        Bundle args = new Bundle();
        if (category != null) args.putSerializable(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both newInstance overloads set a bundle, so getArguments is not null for fragments built
        // through them.
        mCategory = (CategoryModel) getArguments().getSerializable(ARG_CATEGORY);
    }
    /**
     * Set to 1 once a non-root category is loaded; stays 0 at the root.
     */
    protected int onBackPressed =0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category_list, container, false);

            listView = (ListView) rootView.findViewById(R.id.recyclerView);

            m_init_btnHome(rootView);
            initSwipeRefreshLayout(rootView);
            // Added before any adapter is set, which older ListView versions require for footer
            // views.
            listView.addFooterView(m_getFooter());

            // The first load passes false for deleteCache. A swipe goes through refreshContent(),
            // which passes true.
            refreshContent(false);

            m_init_incompleteProfile();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_global, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void refreshContent(boolean deleteCache) {

        // Id 0 is requested for the root. Example: the root calls getSubCategories/0, and a
        // category with id 12 calls getSubCategories/12.
        long categoryID = 0;
        // The second test repeats the null check, so this branch runs whenever a category was
        // given.
        if (mCategory != null && !m_isRootOfCategories()) {
            onBackPressed = 1;
            categoryID = mCategory.getId();
            btnHome.setVisibility(View.VISIBLE);
        }

        m_makeRequestForCategoryOf(categoryID, deleteCache,new OnCategoryRequestListener() {
            @Override
            public void onReceive(List<CategoryModel> categoryList) {
                // A new adapter is built for every reply, and it replaces the mCategoryAdapter
                // that the background update writes to.
                listView.setAdapter(m_getAdapter(categoryList));
            }
        });

    }

    @Override
    protected void refreshContent() {
        refreshContent(true);
    }

    @Override
    public void initLanguage(View rootView) {
        super.initLanguage(rootView);

        if (mCategory != null) {
            getBaseActivity().setTitle(mLanguage.getText(mCategory.getTitleKey()));
        } else {
            getBaseActivity().setTitle(mLanguage.getText("categories"));
        }

    }

    private View m_getFooter() {
        // Uses the category item layout with its card hidden, so only the suggest button shows.
        // getView() is still null while onCreateView runs, so no parent is passed.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.item_category, (ViewGroup)getView(), false);
        getBaseActivity().initLanguage(rootView);
        rootView.findViewById(R.id.cardView).setVisibility(View.GONE);

        {
            rootView.findViewById(R.id.btnSuggestCategory).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btnSuggestCategory).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // mCategory is passed as is, which is null at the root.
                    ViewManager.getInstance().showSuggestCategoryDialog(getBaseActivity(), mCategory);
                }
            });
        }

        return rootView;
    }

    /**
     * onFail stops the spinner and shows the timeout message. A null reply is ignored without
     * touching the spinner.
     */
    private void m_makeRequestForCategoryOf(long categoryID,boolean deleteCache, final OnCategoryRequestListener onCategoryRequestListener) {

        final ModuleWebservice module = new ModuleWebservice(getActivity());

        final ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onFail(Exception e) {
                hideRefresh(true);
            }

            @Override
            public void onDataReceive(String dataString, boolean fromCache) {

                if(dataString == null){
                    return;
                }


               // cached data is shown now; fetch fresh data in the background
               if(fromCache)m_makeRequestForCategory_justForNewCachingCategories(module,dataString);
                // Starts empty, so a parse error still reaches onReceive with an empty list.
                List<CategoryModel> categoryList = new ArrayList<>();
                try {
                    categoryList = CategoryModel.fromJsonList(dataString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    // A NullPointerException from hiding the spinner or setting the adapter is
                    // only logged, and the list stays as it was.
                    hideRefresh();
                    if(onCategoryRequestListener !=null) onCategoryRequestListener.onReceive(categoryList);
                    }catch (NullPointerException e) {

                    e.printStackTrace();
                }

            }
        };

        module.url(G.BASE_URL_MOBILE_API_v1 + "getSubCategories/" + categoryID);
        module.setOnModuleWebserviceListener(listener);

        module.enableCache(true);
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.setDeleteCache(deleteCache);
        // 60 * 24 minutes is one day.
        module.cacheExpireTimeInMinutes(60 * 24);
        module.request();

    }

    /**
     * Reuses the finished module, so the same URL is requested again, this time with a new
     * listener and deleteCache set.
     */
    private void m_makeRequestForCategory_justForNewCachingCategories(final ModuleWebservice lastModule,final String lastData) {


        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            // Background failures are silent, and the list already shown stays.
            @Override
            public void onFail(Exception e) {
            }

            @Override
            public void onDataReceive(String dataString, boolean fromCache) {
                // Before any adapter exists there is nothing to update, so the reply is dropped.
                if(mCategoryAdapter != null){
                    try {

                        // Raw strings are compared, so identical JSON skips both parsing and the
                        // adapter update.
                        if(!lastData.equals(dataString)) {
                            List<CategoryModel> newListCategories = CategoryModel.fromJsonList(dataString);
                            mCategoryAdapter.updateAll(newListCategories);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        lastModule.setOnModuleWebserviceListener(listener);
        lastModule.setDeleteCache(true);
        lastModule.enableCache(true);
        lastModule.request();

    }

    private boolean m_isRootOfCategories() {
        return (mCategory == null);
    }

    private void m_init_btnHome(View rootView) {

        btnHome = rootView.findViewById(R.id.btnHome);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the root list again through the BaseActivity helper, which also finishes
                // older activities.
                Intent in = new Intent(getActivity(), CategoryListActivity.class);
                getBaseActivity().startActivity_andFinishOldActivities(in);
            }
        });

    }

    private void m_init_incompleteProfile() {

        final Social social = Social.getInstance(getActivity());

        // The snackbar stays until dismissed; its action starts FullNameActivity for a result with
        // REQUEST_FULL_NAME.
        if (social.isProfileIncomplete()) {
            final int duration = Snackbar.LENGTH_INDEFINITE;
            final int backColor = R.color.backgroundColorError;
            final int textColor = Color.WHITE;
            final String message = "incomplete_profile_message";
            final String actionText = "ok";
            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FullNameActivity.startActivity_forResult(FullNameActivity.REQUEST_FULL_NAME, getBaseActivity());
                }
            };
            // Anchored to btnHome, so m_init_btnHome must run before this in onCreateView.
            ViewManager.getInstance().showSnack(
                    this.btnHome, message, duration, backColor, textColor, actionText, clickListener);
        }
    }


    //********************************************************************
    // 						    Manage adapter view
    //********************************************************************

    private CategoryListAdapter m_getAdapter(List<CategoryModel> categoriesList) {
        mCategoryAdapter = new CategoryListAdapter(getActivity(), categoriesList);
        mCategoryAdapter.setOnCategoriesAdapterListener(new CategoryListAdapter.CategoriesAdapterListener() {
            @Override
            public void onSelectCategory(final CategoryModel category, CategoryListAdapter.ViewHolder viewHolder) {

                // Categories that are not end nodes open another category level; end nodes list
                // the experts for that category.
                if (!category.isEndNode()) {
                    CategoryListActivity.startActivity(getBaseActivity(), category);

                } else {
                    ExpertListActivity.startActivity(getBaseActivity(), category);
                }
            }
        });


        return mCategoryAdapter;
    }

    public interface OnCategoryRequestListener {

        void onReceive(List<CategoryModel> categoryList);

    }

    public static void attach(FragmentManager fm, int frameContentResId) {
        attach(fm, frameContentResId, null);
    }

    public static void attach(FragmentManager fm, int frameContentResId, CategoryModel category) {
        // The tag carries the category id, with "-1" for the root, so each level gets its own
        // fragment. Example: id 7 gives the tag CategoryListFragment7.
        String id = "-1";
        if (category != null) id = "" + category.getId();

        final String FRAGMENT_TAG = CategoryListFragment.class.getSimpleName() + id;

        CategoryListFragment fragment = (CategoryListFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        // If a fragment with this tag already exists, nothing is done, even when it sits in
        // another container.
        if (fragment == null) {

            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragment = CategoryListFragment.newInstance(category);
            ft.replace(frameContentResId, fragment, FRAGMENT_TAG);
            ft.commit();
        }

    }

}
