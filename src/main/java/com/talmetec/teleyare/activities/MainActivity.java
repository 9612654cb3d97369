/*
 * Sets up the app's main drawer screen and serves as the base that RecentActionsActivity extends
 * by overriding getContentView and m_init_contentFragment. onCreate runs a fixed setup sequence:
 * it inflates the layout, finds the warning button, builds the drawer and toolbar, starts the
 * Google Play services check, shows the incomplete-profile snackbar, attaches the navigation
 * fragment, fills the content frame and fetches the user's gender if none is stored. Several steps
 * depend on earlier ones, because the Play services callback and the snackbar both use btnWarning.
 * The drawer's slide callback, back handling and onActivityResult all use mDrawerLayout or
 * mNavigationFragment.
 */
package com.talmetec.teleyare.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.push.notification.PushNotificationController;
import com.talmetec.teleyare.controllers.webservice.UserProfileWebService;
import com.talmetec.teleyare.fragments.NavigationFragment;
import com.talmetec.teleyare.views.ViewManager;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    protected DrawerLayout mDrawerLayout;
    protected NavigationFragment mNavigationFragment;
    private PushNotificationController mPushNotificationController;
    private View btnWarning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before any other setup because m_init_snackBarForUpdateGooglePlayService calls
        // init on it.
        mPushNotificationController = PushNotificationController.getInstance(this);
        // Subclasses swap the layout through getContentView, so any layout returned must still
        // contain drawer_layout, toolbar, btnWarning and frameContent.
        setContentView(getContentView());
        // Must run before the Play services check and the profile snackbar, since both reference
        // btnWarning.
        m_init_btnWarning();
        initActionBar();
        m_init_snackBarForUpdateGooglePlayService();
        m_init_incompleteProfile();
        m_init_navigationFragment();
        // A hook that does nothing here; RecentActionsActivity overrides it to attach its fragment
        // into frameContent.
        m_init_contentFragment(R.id.frameContent);
        m_makeRequestForGetUserGender();
    }

    @Override
    protected void initActionBar() {
        initDrawerLayout(true);
    }

    /**
     * isUseToggle decides whether the toolbar gets an ActionBarDrawerToggle, the icon that opens
     * and closes the drawer. The slide listener below is installed either way.
     */
    protected void initDrawerLayout(boolean isUseToggle) {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        super.initActionBar();
        if (isUseToggle) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawerLayout.addDrawerListener(toggle);
            // syncState makes the toggle icon match the drawer's current open or closed state.
            toggle.syncState();
        }
        // Only onDrawerSlide does work: it forwards the offset, which runs from 0 when closed to 1
        // when fully open, to the navigation fragment. That fragment is assigned later in onCreate
        // by m_init_navigationFragment.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                mNavigationFragment.onSliding(slideOffset);
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every menu item only closes the drawer and reports the selection as handled; no item is
        // dispatched here.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every activity result is passed to the navigation fragment before the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mNavigationFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The profile request is made only when Social reports no stored gender type. On success, the
     * gender is written only if it differs from the stored one. Errors and failures are ignored,
     * leaving the stored value unchanged.
     */
    private void m_makeRequestForGetUserGender() {
        if (Social.getInstance(MainActivity.this).isNullGenderType()) {
            UserProfileWebService.UserProfileWebServiceListener listener =
                    new UserProfileWebService.UserProfileWebServiceListener() {
                        @Override
                        public void onWebserviceError(String error) {
                        }

                        @Override
                        public void onFail() {
                        }

                        @Override
                        public void onSuccess(String fullName, int genderType) {
                            if (Social.getInstance(getBaseContext()).getGender() != genderType) {
                                Social.getInstance(getBaseContext()).setGender(genderType);
                            }
                        }
                    };
            // The request runs on the application context, while the callback reaches Social
            // through the base context.
            new UserProfileWebService(getApplicationContext())
                    .makeRequestForGetUserProfile(listener);
        }
    }

    private void m_init_navigationFragment() {
        mNavigationFragment = NavigationFragment.attach(getSupportFragmentManager());
    }

    protected void m_init_contentFragment(int resId) {

    }

    protected int getContentView() {
        return R.layout.activity_main;
    }

    private void m_init_snackBarForUpdateGooglePlayService() {
        mPushNotificationController.init(new PushNotificationController.PushNotificationGooglePlayInitListener() {
            @Override
            public void onFinishInit(boolean isValidGooglePlayServiceOnDevice) {
                // The button keeps its layout visibility unless the check reports that Google Play
                // services is not usable, in which case it is shown.
                if (!isValidGooglePlayServiceOnDevice) {
                    btnWarning.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void m_init_btnWarning() {
        btnWarning = findViewById(R.id.btnWarning);
        btnWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Runnable passed with the message does nothing, so dismissing the message
                // triggers no follow-up.
                ViewManager.getInstance().showMessage_notValidGooglePlayService(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    /**
     * Inside the anonymous listeners, `this` refers to the listener, so this helper supplies the
     * activity typed as BaseActivity.
     */
    private BaseActivity getActivity() {
        return this;
    }

    private void m_init_incompleteProfile() {
        Social social = Social.getInstance(this);

        if (social.isProfileIncomplete()) {
            // The snackbar is anchored to btnWarning and stays until its action is used. The
            // action opens FullNameActivity with request code REQUEST_FULL_NAME.
            ViewManager.getInstance().showSnack(
                    btnWarning,
                    "incomplete_profile_message",
                    Snackbar.LENGTH_INDEFINITE,
                    R.color.backgroundColorError,
                    Color.WHITE,
                    "ok",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FullNameActivity.startActivity_forResult(FullNameActivity.REQUEST_FULL_NAME, MainActivity.this);
                        }
                    });
        }
    }
}
