package com.talmetec.teleyare.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.adapter.TotalSearchResultAdapter;
import com.talmetec.teleyare.controllers.UpdateController;
import com.talmetec.teleyare.controllers.webservice.ExpertProfileWebService;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;

/**
 * Base for the app's screens. onCreate builds the search adapter and loads the language, and every
 * onResume rechecks the network and translates the content view.
 */
abstract public class BaseActivity extends AppCompatActivity {

    protected boolean isSearchOpened = false;
    protected Language mLanguage;
    protected Toolbar mToolbar;
    protected AutoCompleteTextView etSearch;
    protected TotalSearchResultAdapter mTotalSearchResultAdapter;
    private MenuItem mSearchAction;
    /**
     * Last text passed to doSearch by the typing delay or the keyboard's search key. The delayed
     * runnables compare against it so the same text is not searched twice.
     */
    private String mLastTotalSearchKeys = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // create listener over both items of search AutoComplete and its dropdownList
        mTotalSearchResultAdapter = new TotalSearchResultAdapter(this);
        // Choosing a suggestion opens that expert's profile. The photo and name views from the
        // adapter are not forwarded; null goes in their place.
        mTotalSearchResultAdapter.setExpertListAdapterListener(new TotalSearchResultAdapter.TotalSearchAdapterListener() {
            @Override
            public void onSelectUser(UserModel expert, ImageView imgExpertPhoto, TextView tvExpertFullName) {
                ExpertProfileActivity.startActivity(BaseActivity.this, null, null, expert);
            }
        });
        // init language in current locale
        mLanguage = Language.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the no-internet message is shown or hidden each time the screen
        // comes back.
        checkForInternetAccess();
        // translate all texts of current activity view
        initLanguage((ViewGroup) findViewById(android.R.id.content));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // mSearchAction is only captured here, and handleMenuSearch sets its icon. A menu without
        // action_search leaves it null.
        mSearchAction = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Opening the search bar does not consume the event; super still receives the item.
            case R.id.action_search:
                handleMenuSearch();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setTitle(String title) {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        // Layouts without tvTitle ignore the title.
        if (tvTitle != null)
            tvTitle.setText(title);
    }

    public void startActivity_andFinishOldActivities(Intent intent) {
        // CLEAR_TASK needs NEW_TASK. Together they empty the current task, so the started activity
        // becomes its only one and Back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public void startActivity(Intent intent, Pair<View, String>[] sharedElements) {
        // Scene transitions are used only from API 16 with a non-null array. Otherwise the intent
        // starts with no shared elements.
        if (Build.VERSION.SDK_INT >= 16 && sharedElements != null) {
            ActivityOptionsCompat transitionActivityOptions
                    = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedElements);
            startActivity(intent, transitionActivityOptions.toBundle());
        } else {
            startActivity(intent);
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Returns the check result and also shows or hides the no-internet message over the content
     * view.
     */
    public boolean checkForInternetAccess() {
        boolean isInternetAccess = isNetworkAvailable(this);
        if (isInternetAccess)
            ViewManager.getInstance().hideMessage_notInternetAccess();
        else
            ViewManager.getInstance().showMessage_notInternetAccess(findViewById(android.R.id.content));
        return isInternetAccess;
    }

    protected void initActionBar() {
        // Default shows both the up arrow and the home icon.
        initActionBar(true, true);
    }

    protected void initActionBar(boolean useBackIcon, boolean backIconVisibility) {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Layouts without R.id.toolbar get no support action bar, and mToolbar stays null.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(backIconVisibility);
            getSupportActionBar().setDisplayShowHomeEnabled(useBackIcon);
            // The bar's own title is hidden because screens show titles through tvTitle.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
        }
    }

    public void hideSoftKeyboard() {
        // With no focused view there is no window token, so the keyboard is left as is.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    protected void checkForUpdate() {
        // if need to update and update is required
        if (G.updateState == UpdateController.UPDATE_STATE_REQUIRE_UPDATE_AVAILABLE) {
            UpdateActivity.startActivity(this);
        } else {
            // if need to update and user can update or not update
            if (G.updateState == UpdateController.UPDATE_STATE_REGULAR_UPDATE_AVAILABLE) {
                UpdateActivity.startActivity(this, true);
                G.updateState = UpdateController.UPDATE_STATE_THERE_IS_NOT_ANY_UPDATE;
            }
        }
    }

    public boolean isDirectionRightToLeft() {
        Configuration config = getResources().getConfiguration();
        boolean isRightToLeft = false;
        // getLayoutDirection exists only from API 17, so older devices always report
        // left-to-right.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isRightToLeft = (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        }
        return isRightToLeft;
    }

    /**
     * this method check network access of device if any error occurred we ignore it
     *
     * @param context current context
     * @return true if we have access to network otherwise false
     */
    protected boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            // The mobile network is checked first; Wi-Fi only if mobile is absent or not
            // connected. No other type counts.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean result = false;
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                result = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    result = true;
                }
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * set current locale text for all textViews and editText hints in current layout
     *
     * @param rootView any layout view for initialize its textViews and editText hints
     */
    public void initLanguage(View rootView) {
        // A non-ViewGroup root does nothing, and the root itself is never translated. Each
        // TextView's current text, and each EditText's hint, is used as the lookup key.
        if (rootView != null && rootView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); ++i) {
                View child = ((ViewGroup) rootView).getChildAt(i);
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    if (textView.getText() != null)
                        textView.setText(mLanguage.getText(textView.getText().toString()));

                    if (child instanceof EditText) {
                        EditText editText = (EditText) child;
                        if (editText.getHint() != null)
                            editText.setHint(mLanguage.getText(editText.getHint().toString()));
                    }
                } else if (child instanceof ViewGroup) {
                    // Recurses so nested layouts are translated too.
                    initLanguage((ViewGroup) child);
                }
            }
        }
    }

    /**
     * Toggles the search bar using isSearchOpened. Closing hides the custom view and keyboard and
     * restores the title and search icon.
     */
    public void toggleMenuSearch() {
        ActionBar action = getSupportActionBar(); //get the actionbar

        if (isSearchOpened) { //test if the search is open

            action.setDisplayShowCustomEnabled(false); //disable a custom view inside the actionbar
            action.setDisplayShowTitleEnabled(false); //hide the title in the action bar

            //hides the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

            //add the search icon in the action bar
            mSearchAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_search));

            // Assumes the layout has tvTitle.
            findViewById(R.id.tvTitle).setVisibility(View.VISIBLE);
            isSearchOpened = false;
        } else { //open the search entry

            action.setDisplayShowCustomEnabled(true); //enable it to display a
            // custom view in the action bar.
            findViewById(R.id.tvTitle).setVisibility(View.GONE);
            // The toolbar is given only for layout params; setCustomView does the attaching.
            View rootView = LayoutInflater.from(this).inflate(R.layout.search_bar, mToolbar, false);

            // Translated before being attached, so hints appear in the current language.
            initLanguage(rootView);

            action.setCustomView(rootView,
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            action.setDisplayShowTitleEnabled(false); //hide the title

            // A fresh field is inflated on every open, so etSearch always points at the newest
            // one.
            etSearch = (AutoCompleteTextView) action.getCustomView().findViewById(R.id.edtSearch);
            etSearch.setAdapter(mTotalSearchResultAdapter);
            // for delay in type user keys before start a search process
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    // after 2 second we start a search process
                    Handler h = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // if we have new characters doSearch
                            if (!mLastTotalSearchKeys.equals(etSearch.getText().toString())) {
                                mLastTotalSearchKeys = editable.toString();
                                doSearch(mLastTotalSearchKeys);
                            }
                        }
                    };
                    h.postDelayed(r, 2000); // delay of 2 second before doSearch
                }
            });
            // for search button in keyboard
            etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // here we start searching when user press search button in keyboard
                        doSearch(mLastTotalSearchKeys);
                        return true;
                    }
                    return false;
                }
            });
            etSearch.requestFocus();

            //open the keyboard focused in the edtSearch
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);

            //add the close icon
            mSearchAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));

            isSearchOpened = true;
        }
    }

    /**
     * Opens the bar, or closes an open one through toggleMenuSearch. Every opening inflates a
     * new bar, replaces the custom view and adds new listeners. It needs tvTitle in the layout and
     * a prepared menu for mSearchAction.
     */
    public void handleMenuSearch() {
        if (isSearchOpened) {
            toggleMenuSearch();
            return;
        }
        ActionBar action = getSupportActionBar(); //get the actionbar

        action.setDisplayShowCustomEnabled(true); //enable it to display a
        // custom view in the action bar.
        findViewById(R.id.tvTitle).setVisibility(View.GONE);
        View rootView = LayoutInflater.from(this).inflate(R.layout.search_bar, mToolbar, false);

        initLanguage(rootView);

        action.setCustomView(rootView,
                new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        action.setDisplayShowTitleEnabled(false); //hide the title

        etSearch = (AutoCompleteTextView) action.getCustomView().findViewById(R.id.edtSearch);
        etSearch.setAdapter(mTotalSearchResultAdapter);
        // for delay in type user keys before start a search process
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // after 2 second we start a search process
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // if we have new characters doSearch
                        if (!mLastTotalSearchKeys.equals(etSearch.getText().toString())) {
                            mLastTotalSearchKeys = editable.toString();
                            doSearch(mLastTotalSearchKeys);
                        }
                    }
                };
                h.postDelayed(r, 2000); // delay of 2 second before doSearch
            }
        });
        // for search button in keyboard
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // here we start searching when user press search button in keyboard
                    mLastTotalSearchKeys = etSearch.getText().toString();
                    doSearch(mLastTotalSearchKeys);
                    return true;
                }
                return false;
            }
        });
        etSearch.requestFocus();

        //open the keyboard focused in the edtSearch
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);

        //add the close icon
        mSearchAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));

        isSearchOpened = true;
    }

    /**
     * this method start total search in all categories
     *
     * @param keys string for searching
     */
    protected void doSearch(String keys) {
        // Results are shown only if their key still equals the field's text, so late answers for
        // older keys are dropped. An empty list shows the not-found entry without opening the
        // dropdown. Failures are only logged.
        new ExpertProfileWebService(this).makeRequestForTotalExpertSearch(keys, getApplicationContext(), etSearch,
                new ExpertProfileWebService.OnWebserviceTotalSearchResultListener() {

                    @Override
                    public void onReceiveResults(String key, ArrayList<UserModel> usrs) {
                        // if old key and current key is equal show results of webservice
                        if (key.equals(etSearch.getText().toString())) {
                            mTotalSearchResultAdapter.clear();
                            // if no user was found
                            if (usrs.size() == 0) {
                                mTotalSearchResultAdapter.showNotFountAnyUser();
                            } else {
                                mTotalSearchResultAdapter.addAll(usrs);
                                etSearch.showDropDown();
                            }
                        }
                    }

                    @Override
                    public void onFail(Exception ex) {
                        ex.printStackTrace();
                    }
                });
    }
}
