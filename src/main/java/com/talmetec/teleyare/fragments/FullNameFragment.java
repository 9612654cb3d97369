/*
 * Sends the user's new name, family name, email and gender to the server, keyed by phone number,
 * through AuthenticationWebService and handles the three callback outcomes. On success the values
 * are copied into the Social singleton and then passed to onChangeUserProfileSuccessfully. On a
 * timeout or a server error the message is shown, and the inherited submit button and loading view
 * are restored. attach adds the fragment to a container only when the manager does not already
 * hold one under its tag.
 */
package com.talmetec.teleyare.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.webservice.AuthenticationWebService;
import com.talmetec.teleyare.views.ViewManager;

public class FullNameFragment extends SignUpFragment {

    @Override
    protected void makeRequest(final View aView, @NonNull String phoneNumber, final String name, final String family, final String email, final int genderType) {
        AuthenticationWebService authenticationWebService = new AuthenticationWebService(getActivity());
        // The phone number names the user; username and password are null because this screen
        // updates only name, family, email and gender.
        authenticationWebService.makeRequestForUpdateUser(phoneNumber, null, null,name,  family, email, genderType,  new AuthenticationWebService.SignUpListener() {
            @Override
            public void onSentSuccessfully( ) {
               // Social is updated before onChangeUserProfileSuccessfully runs, so anything that
               // callback triggers reads the new values from Social.
               Social.getInstance(getActivity()).setName(name);
                Social.getInstance(getActivity()).setFamily(family);
                Social.getInstance(getActivity()).setEmail(email);
                Social.getInstance(getActivity()).setGender(genderType);
                onChangeUserProfileSuccessfully(name, family, email, genderType);
             }

            @Override
            public void onFail() {
                ViewManager.getInstance().showMessageErrorForTimeout(aView);
                // Putting the form back to its idle state lets the user submit again after a
                // timeout.
                btnSubmit.setEnabled(true);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onWebServiceError(String errorKey) {
                // errorKey comes from the web service and is shown as the snackbar text.
                ViewManager.getInstance().showSnack(aView, errorKey);
                btnSubmit.setEnabled(true);
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    public static FullNameFragment newInstance() {
        FullNameFragment fragment = new FullNameFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The tag is the class's simple name, so a second call finds the first instance and commits
     * nothing; otherwise the fragment replaces whatever occupies frameContentResId.
     */
    public static void attach(FragmentManager fm, int frameContentResId) {
        String FRAGMENT_TAG = FullNameFragment.class.getSimpleName();
        FullNameFragment fragment = (FullNameFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragment = newInstance();
            ft.replace(frameContentResId, fragment, FRAGMENT_TAG);
            ft.commit();
        }
    }
}
