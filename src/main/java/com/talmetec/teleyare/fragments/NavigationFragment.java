/*
 * Hosts the drawer menu as a vertical RecyclerView driven by NavigationAdapter, which reports item
 * taps back to this fragment. onNavigationItemSelected opens the screen, dialog or barcode scan
 * for the chosen item and then passes the same item on to the host activity, which must implement
 * NavigationView.OnNavigationItemSelectedListener. Activity results go through two handlers: every
 * result refreshes the adapter's header, and a scan result opens the expert profile named in the
 * scanned text. attach places the fragment in R.id.frameNavigation only when the manager has none,
 * and returns the found or new instance.
 */
package com.talmetec.teleyare.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.AboutUsActivity;
import com.talmetec.teleyare.activities.AccountActivity;
import com.talmetec.teleyare.activities.CallLogActivity;
import com.talmetec.teleyare.activities.CategoryListActivity;
import com.talmetec.teleyare.activities.ExpertPageActivity;
import com.talmetec.teleyare.activities.ExpertProfileActivity;
import com.talmetec.teleyare.activities.FavoriteExpertListActivity;
import com.talmetec.teleyare.activities.LoginActivity;
import com.talmetec.teleyare.activities.SettingsActivity;
import com.talmetec.teleyare.activities.TermActivity;
import com.talmetec.teleyare.adapter.NavigationAdapter;
import com.talmetec.teleyare.dialogs.ChargeCreditDialog;
import com.talmetec.teleyare.views.ViewManager;

public class NavigationFragment extends BaseFragment implements NavigationView.OnNavigationItemSelectedListener {


    private RecyclerView recyclerView;
    private NavigationAdapter mNavigationAdapter;


    /**
     * Request code given to AccountActivity; the header refresh runs for any result, not only for
     * this code.
     */
    private static final int REQUEST_CODE_ACCOUNT_ACTIVITY = 341;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation, container, false);
        m_initNavigationMenu(rootView);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The header is refreshed first, then the QR parse runs; parseActivityResult returns null
        // for results that are not from a scan, so those results go no further.
        m_onActivityResult_fromAccountActivity(requestCode, resultCode, data);
        m_onActivityResult_fromQrCode(requestCode, resultCode, data);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_favorites:
                startActivity(new Intent(getBaseActivity(), FavoriteExpertListActivity.class));
                break;
            case R.id.nav_expert_immediatelyOffWork:
                ExpertPageActivity.startActivity(getBaseActivity());
                break;
            case R.id.nav_category:
                Intent in = new Intent(getBaseActivity(), CategoryListActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
                break;

            case R.id.nav_account:
                // Returns early, so the account item, unlike the others, is not passed on to the
                // host activity.
                AccountActivity.startActivity_forResult(REQUEST_CODE_ACCOUNT_ACTIVITY, getBaseActivity(), mNavigationAdapter.getUserPhotoImageView());
                return true;
            case R.id.nav_account_charge:
                new ChargeCreditDialog(getBaseActivity()).show();
                break;
            case R.id.nav_qr_code:
                IntentIntegrator scanIntegrator = new IntentIntegrator(getBaseActivity());
                // The scan's result is handled in m_onActivityResult_fromQrCode.
                scanIntegrator.initiateScan();
                break;
            case R.id.nav_call_logs:
                CallLogActivity.startActivity(getBaseActivity());
                break;
            case R.id.nav_comments:
                CallLogActivity.startActivity_asCommentMode(getBaseActivity());
                break;

            case R.id.nav_contact_us:
                ViewManager.getInstance().showContactToSupportDialog(getView());
                break;
            case R.id.nav_setting:
                // Started for a result, so coming back from settings reaches onActivityResult and
                // refreshes the header.
                startActivityForResult(new Intent(getBaseActivity(), SettingsActivity.class), 0);
                break;
            case R.id.nav_about_us:
                Intent intent = new Intent(getBaseActivity(), AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.terms:
                startActivity(new Intent(getBaseActivity(), TermActivity.class));
                break;

            case R.id.nav_login_or_sign_up:
                LoginActivity.startActivity(getBaseActivity(), false);
                break;
        }
        ((NavigationView.OnNavigationItemSelectedListener) getActivity()).onNavigationItemSelected(item);
        return true;
    }

    public void onSliding(float slideOffset) {
        // mNavigationAdapter is created in onCreateView, so this must only be called after the
        // view exists.
        mNavigationAdapter.onSliding(slideOffset);
    }

    //-----public methods -----
    public static NavigationFragment newInstance() {
        NavigationFragment fragment = new NavigationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static NavigationFragment attach(FragmentManager fm) {
        String FRAGMENT_TAG = NavigationFragment.class.getSimpleName();
        // Reusing a fragment found by tag means repeat calls neither replace it nor commit again;
        // that instance is returned as it is.
        NavigationFragment fragment = (NavigationFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = newInstance();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.replace(R.id.frameNavigation, fragment, FRAGMENT_TAG);
            ft.commit();
        }
        return fragment;
    }

    //-----privates-----
    private void m_onActivityResult_fromQrCode(int requestCode, int resultCode, Intent data) {
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null) {
            //we have a result
            String scanContent = scanningResult.getContents();
            if (scanContent != null) {
                Log.i("LOG", scanContent);
                String[] urlSegments = scanContent.split("/");
                // The expert number is the text after the last '/', so "a/b/12345" gives "12345"
                // and text with no slash is used whole. split drops a trailing empty piece, so
                // "a/b/" gives "b".
                String expertNumber = urlSegments[urlSegments.length-1];
                ExpertProfileActivity.startActivity(getBaseActivity(), null, expertNumber);
            } else {
                Log.i("LOG", "no content");
            }
        }
    }

    private void m_onActivityResult_fromAccountActivity(int requestCode, int resultCode, Intent data) {
        // Request and result codes are ignored, so the header is redrawn after every result, such
        // as a return from settings or the account screen.
        mNavigationAdapter.requestInitHeader();
    }

    private void m_initNavigationMenu(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is given the RecyclerView and sends item taps back to this fragment's
        // onNavigationItemSelected.
        mNavigationAdapter = new NavigationAdapter(getBaseActivity(), recyclerView);
        recyclerView.setAdapter(mNavigationAdapter);
        mNavigationAdapter.setNavigationItemSelectedListener(this);
    }
}
