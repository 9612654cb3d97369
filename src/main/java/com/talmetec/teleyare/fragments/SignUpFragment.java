/*
 * Collects name, family name, optional email and gender for the phone number held by Social, with
 * the fields filled in from Social's stored profile. On submit, the input is checked in a fixed
 * order, the form is locked, and AuthenticationWebService is asked to sign up. On success,
 * CodeVerificationActivity is started for a result against the host activity. Each of the three
 * outcomes unlocks the form again. The fields and steps are protected, and m_init_language is an
 * empty step run on every resume.
 */
package com.talmetec.teleyare.fragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.CodeVerificationActivity;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.webservice.AuthenticationWebService;
import com.talmetec.teleyare.models.GenderModel;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpFragment extends BaseFragment {
    //region Constants
    private static final String ARG_FULL_FIELD_FROM_PREFERENCE = "ARG_FULL_FIELD_FROM_PREFERENCE";
    /**
     * The verification screen is started with this request code, and its result comes back to the
     * host activity under it.
     */
    public static final int REQUEST_CODE_VERIFICATION = 7001;
    //endregion

    //region Instance Variables
    protected Spinner spinnerGender;
    protected EditText etName, etFamily, etEmail;
    protected TextView btnSubmit, tvFullName;
    protected View loadingView;
    /**
     * Read once in onCreate and used only for display; submit reads the number from Social again.
     */
    protected String mPhoneNumber;
    //endregion

    //region Factory
    public static SignUpFragment newInstance() {
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds a new fragment with an open transition only when none is registered under the
     * class-name tag. Unlike RecentActionsFragment.attach, it returns nothing.
     */
    public static void attach(FragmentManager fm, int frameContentResId) {
        final String FRAGMENT_TAG = SignUpFragment.class.getSimpleName();

        SignUpFragment fragment = (SignUpFragment) fm.findFragmentByTag(FRAGMENT_TAG);

        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragment = newInstance();
            ft.replace(frameContentResId, fragment, FRAGMENT_TAG);
            ft.commit();
        }
    }
    //endregion

    //region Life Cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so the number is ready when m_init_tvPhoneNumber
        // formats it.
        mPhoneNumber = Social.getInstance(getActivity()).getPhoneNumber();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);

        m_init_etName(rootView);
        m_init_etFamily(rootView);
        m_init_etEmail(rootView);
        m_init_btnSubmit(rootView);
        m_init_loadingView(rootView);
        m_init_spinnerGender(rootView);
        m_init_tvPhoneNumber(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // m_init_language runs on every resume, not only once; it is empty here.
        m_init_language();
    }
    //endregion

    //region Initializers
    protected void m_init_btnSubmit(View rootView) {
        btnSubmit = (TextView) rootView.findViewById(R.id.signup_txt_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitClick(view);
            }
        });
    }

    protected void m_init_loadingView(View rootView) {
        loadingView = rootView.findViewById(R.id.loadingView);
    }

    protected void m_init_etName(View rootView) {
        etName = (EditText) rootView.findViewById(R.id.etName);
        etName.setText(Social.getInstance(getActivity()).getName());
    }

    protected void m_init_etFamily(View rootView) {
        etFamily = (EditText) rootView.findViewById(R.id.etFamily);
        etFamily.setText(Social.getInstance(getActivity()).getFamily());
    }

    protected void m_init_etEmail(View rootView) {
        etEmail = (EditText) rootView.findViewById(R.id.etEmail);
        // Done only hides the keyboard. Returning false leaves the action unconsumed, so the
        // default handling still runs.
        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ((BaseActivity) getActivity()).hideSoftKeyboard();
                }
                return false;
            }
        });

        etEmail.setText(Social.getInstance(getActivity()).getEmail());
    }

    protected void m_init_spinnerGender(View rootView) {
        spinnerGender = (Spinner) rootView.findViewById(R.id.spinnerGender);
        ArrayList<GenderModel> genders = new ArrayList<>();
        // Each gender's value equals its position, so setSelection with the stored gender picks
        // the matching entry; for example, 2 selects "female". Value 0, "unknown", is rejected on
        // submit.
        genders.add(new GenderModel(mLanguage.getText("unknown"), 0));
        genders.add(new GenderModel(mLanguage.getText("male"), 1));
        genders.add(new GenderModel(mLanguage.getText("female"), 2));
        final ArrayAdapter<GenderModel> adapter = new ArrayAdapter<>
                (getActivity(), android.R.layout.simple_spinner_item, genders);
        spinnerGender.setAdapter(adapter);
        spinnerGender.setSelection(Social.getInstance(getActivity()).getGender());
    }

    protected void m_init_tvPhoneNumber(View rootView) {
        TextView tvPhoneNumber = (TextView) rootView.findViewById(R.id.tvPhoneNumber);
        String format = "+%d - %d";
        // A null or empty number leaves the view as it is. Otherwise it is parsed as a long, which
        // drops leading zeros: "0912" shows as "+98 - 912".
        if (mPhoneNumber != null && !mPhoneNumber.equals("")) {
            long phoneNumber = Long.parseLong(mPhoneNumber);
            tvPhoneNumber.setText(String.format(format, 98, phoneNumber));
        }
    }

    protected void m_init_language() {
    }
    //endregion

    //region Event Listeners
    protected void onSubmitClick(View view) {
        ((BaseActivity) getActivity()).hideSoftKeyboard();
        // Checks run in order and only the first failure is shown: empty name, then gender 0, then
        // a non-empty email that fails the pattern. An empty email is accepted.
        String name = etName.getText().toString();
        String family = etFamily.getText().toString();
        String email = etEmail.getText().toString();
        int genderType = ((GenderModel) spinnerGender.getSelectedItem()).getValue();

        if (name.equals(""))
            Snackbar.make(view, mLanguage.getText("empty_name"), Snackbar.LENGTH_INDEFINITE).show();
        else if (genderType == 0)
            Snackbar.make(view, mLanguage.getText("empty_gender"), Snackbar.LENGTH_INDEFINITE).show();
        else if (!email.equals("") && !m_isValidEmail(email))
            ViewManager.getInstance().showSnack(btnSubmit, "invalid_email");
        else {
            // Showing the loading view and disabling the button block a second submit until a
            // callback turns them back.
            loadingView.setVisibility(View.VISIBLE);
            String phoneNumber = Social.getInstance(getActivity()).getPhoneNumber();
            btnSubmit.setEnabled(false);
            makeRequest(view, phoneNumber, name, family, email, genderType);
        }
    }
    //endregion

    //region Web Services
    protected void makeRequest(final View aView, String phoneNumber, final String name, final String family, final String email, final int genderType) {
        final AuthenticationWebService authenticationWebService = new AuthenticationWebService(getActivity());
        authenticationWebService.makeRequestForSignUp(phoneNumber, name, family, email, genderType, new AuthenticationWebService.SignUpListener() {

            @Override
            public void onSentSuccessfully() {
                // The host activity gets the verification result (SignUpActivity passes it on).
                CodeVerificationActivity.startActivityForResult(getBaseActivity(), REQUEST_CODE_VERIFICATION, phoneNumber);
                btnSubmit.setEnabled(true);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onFail() {
                ViewManager.getInstance().showMessageErrorForTimeout(aView);
                btnSubmit.setEnabled(true);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onWebServiceError(String errorKey) {
                // The server's error key is passed to showSnack as a text key, the same way
                // "invalid_email" is.
                ViewManager.getInstance().showSnack(aView, errorKey);
                btnSubmit.setEnabled(true);
                loadingView.setVisibility(View.GONE);
            }
        });
    }
    //endregion

    //region Validation
    private boolean m_isValidEmail(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
    //endregion

    protected void onChangeUserProfileSuccessfully(String name, String family, String email, int genderType) {
        ((SignUpFragment.SignUpListener) getActivity()).onChangeUserProfile(name, family, email, genderType);
    }

    /**
     * onChangeUserProfileSuccessfully casts the host activity to this interface, so only
     * activities that implement it can host that call.
     */
    public interface SignUpListener {
        void onChangeUserProfile(String name, String family, String email, int genderType);
    }

}
