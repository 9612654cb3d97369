package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.webservice.CategoryWebService;
import com.talmetec.teleyare.fragments.CategoryListFragment;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.CategoryModel;
import com.talmetec.teleyare.views.ViewManager;

/**
 * A screen for one category, or for the root when no category is given.
 */
public class CategoryListActivity extends MainActivity {

    public static final String EXTRA_IS_OPEN_DRAWER = "EXTRA_IS_OPEN_DRAWER";
    private static final String ARG_CATEGORY = "ARG_CATEGORY";
    private CategoryModel mCategory;
    private PopupWindow mPopupWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so m_init_contentFragment and initActionBar see it if they
        // are called during it.
        if (getIntent().getExtras() != null)
            mCategory = (CategoryModel) getIntent().getExtras().getSerializable(ARG_CATEGORY);

        super.onCreate(savedInstanceState);

        // forbidden to search in this activity
        findViewById(R.id.lySearch).setVisibility(View.GONE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The content view is passed only for layout params. The popup is created unfocusable.
        View popupView = inflater.inflate(R.layout.popup_total_search_result, (ViewGroup) findViewById(android.R.id.content),false);
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
    }

    @Override
    protected void m_init_contentFragment(int frameContentResId) {
        CategoryListFragment.attach(getSupportFragmentManager(), frameContentResId, mCategory);
    }

    @Override
    protected void initActionBar() {
        // in category mode activity we show a menu for drawerLayout if this is the Root of categories
        if (m_isRootOfCategories())
            super.initDrawerLayout(true);
        else
            super.initDrawerLayout(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                // Settings is consumed with no action.
                return true;
            case android.R.id.home:
                // Home closes only inner levels. Both cases return true, so super never handles
                // home.
                if (!(m_isRootOfCategories()))
                    finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * start CategoryActivity with loading list of information of current category
     *
     * @param activity context for Activity
     * @param category information of current category
     */
    public static void startActivity(BaseActivity activity, CategoryModel category) {
        Intent intent = new Intent(activity, CategoryListActivity.class);
        intent.putExtra(ARG_CATEGORY, category);
        // A null array makes BaseActivity start the intent without a transition.
        Pair<View, String>[] sharedElements = null;
        activity.startActivity(intent, sharedElements);
    }

    /**
     * first start webservice for getting category information with categoryId
     * next after finding category information, start ExpertListActivity for that category
     *
     * @param activity   application context
     * @param categoryId id of category in server
     */
    public static void startActivity(final BaseActivity activity, String categoryId) {
        // The wait dialog is hidden on both success and failure. Success opens ExpertListActivity,
        // not this screen.
        ViewManager.getInstance().showPleaseWaitDialog(activity);
        new CategoryWebService(activity).makeRequestFor_categoryInfo(categoryId, new CategoryWebService.CategoryWebServiceListener() {

            @Override
            public void onReceiveCategoryInfo(CategoryModel category) {
                ViewManager.getInstance().hidePleaseWaitDialog();
                ExpertListActivity.startActivity(activity, category);
            }

            @Override
            public void onFail(Exception ex) {
                ViewManager.getInstance().hidePleaseWaitDialog();
                Toast.makeText(activity, Language.getInstance(activity).getText("not_found"), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * check for if we are in Root of categories
     *
     * @return true if we are in Root of categories otherwise false
     */
    private boolean m_isRootOfCategories() {
        // No category extra means the root list.
        return mCategory == null;
    }

}
