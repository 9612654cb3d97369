/*
 * Shows the current user's favourite experts, reusing ExpertListFragment's layout, loading views
 * and m_reInitUi, but fetching every favourite in one Command.getFavoriteUser call instead of the
 * paged search. The scroll listener is removed so no further page is requested, no options menu is
 * inflated, and tapping a row opens the profile by expert number. The arguments hold only the
 * feature flag, so the inherited title is null and the category id is 0.
 */
package com.talmetec.teleyare.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.ExpertProfileActivity;
import com.talmetec.teleyare.adapter.ExpertListAdapter;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.webservice.Command;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.models.srearch.freatures.WebserviceSearchFeatureModel;

import java.util.ArrayList;

public class FavoriteExpertListFragment extends ExpertListFragment {
    public FavoriteExpertListFragment() {
    }

    public static FavoriteExpertListFragment newInstance() {
        FavoriteExpertListFragment fragment = new FavoriteExpertListFragment();
        Bundle args = new Bundle();
        args.putBoolean(FavoriteExpertListFragment.ARG_FEATURE, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses a fixed tag and the opening transition; an existing fragment under that tag is returned
     * unchanged.
     */
    public static FavoriteExpertListFragment attach(FragmentManager fm, int frameResId) {
        String FRAGMENT_TAG = "FavoriteExpertListFragment";
        FavoriteExpertListFragment fragment = (FavoriteExpertListFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragment = newInstance();
            ft.replace(frameResId, fragment, FRAGMENT_TAG);
            ft.commit();
        }
        return fragment;
    }

    @Override
    protected ExpertListAdapter m_getAdapter() {
         mAdapter = new ExpertListAdapter(getActivity());
        mAdapter.setExpertListAdapterListener(new ExpertListAdapter.ExpertListAdapterListener() {
            @Override
            public void onSelectUser(UserModel user, ImageView imgExpertPhoto, TextView tvExpertFullName) {
                // Opens the profile from the expert number as a string instead of the UserModel.
                ExpertProfileActivity.startActivity((BaseActivity) getActivity(), imgExpertPhoto, "" + user.getExpertNumber());

            }
        });
        return mAdapter;
    }

    @Override
    protected void m_init_listView(View rootView) {
        super.m_init_listView(rootView);
        // Replaces the inherited endless-scroll listener with none, so onEndOfList never fires
        // here.
        listView.setOnScrollListener(null);
    }

    @Override
    protected void makeRequest(WebserviceSearchFeatureModel webserviceSearchFeatureModel) {
        // Ignores the model and loads favourites for the user's uuid. The end flag is never set,
        // so the footer stays hidden as refreshContent left it.
        Command.getFavoriteUser(getActivity(), Social.getInstance(getActivity()).getUserUuid(), new OnWebserviceUsersListener() {
            @Override
            public void onReceiveUsers(ArrayList<UserModel> users) {
                hideRefresh();
                m_reInitUi(users);
            }

            @Override
            public void onFail(Exception exception) {
                hideRefresh(true);
            }
        });
    }

    /**
     * Empty and does not call super, so the menu_expert_list items are never added.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The base class's handling of the same item still runs through the super call
                // below.
                getActivity().finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
