/*
 * Lets an expert see and change an immediate off-work period. The option list is built once, at
 * construction, from server time; each entry holds a timestamp in seconds and a text key. The view
 * opens on a state panel whose change button stays disabled until the profile callback supplies
 * the expert. That button swaps in the selection panel, where submit sends a GET with the chosen
 * timestamp in the URL and cancel swaps back. On a SUCCESS reply the stored expert is updated and
 * the state text is rebuilt from it.
 */
package com.talmetec.teleyare.fragments.expert.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.ExpertWorkingTimeController;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.webservice.ExpertProfileWebService;
import com.talmetec.teleyare.fragments.BaseFragment;
import com.talmetec.teleyare.helper.Helper;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertPageImmediatelyOffWorkFragment extends BaseFragment implements ExpertProfileWebService.OnWebServiceExpertListener {


    private View lyRoot;

    private Spinner spinnerOff;
    /**
     * Filled when the fragment is constructed, so its timestamps reflect server time at that
     * moment, not at the moment the user submits.
     */
    private ArrayList<SpinnerItem> mImmediateOffList;
    private View lyImmediatelyOffExpert;
    private View lyYourState;
    private View btnChangeState;
    /**
     * Initialised in the field declaration, which runs before the constructor body; the
     * constructor relies on this to compute the option timestamps.
     */
    private ExpertWorkingTimeController mExpertWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);
    private TextView tvOffImmediatelyStateText;
    /**
     * Set only by onReceiveUserProfile; the submit path writes its new off timestamp into this
     * same object.
     */
    private UserModel mExpert;
    private View loadingView;
    private View btnSubmit;


    public ExpertPageImmediatelyOffWorkFragment() {
        // Built here rather than in onCreateView, so a recreated view on the same instance reuses
        // the same timestamps.
        mImmediateOffList = m_getImmediateOffItems();
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_expert_immediately_off_work,container,false);
        setHasOptionsMenu(true);
        lyRoot = rootView.findViewById(R.id.lyRoot);
        // Each init call stores a view in a field that later listeners and callbacks read, so all
        // of them must run before the view is returned.
        m_init_loadingView(rootView);
        m_init_spinnerImmediateOff(rootView);
        m_init_btnSubmit(rootView);
        m_init_btnCancel(rootView);
        m_init_lyImmediatelyOffExpert(rootView);
        m_init_lyYourState(rootView);
        m_init_btnChangeState(rootView);
        m_init_tvOffImmediatelyStateText(rootView);
        return rootView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels, boolean isVisiting) {
        // Scale follows the page offset directly, so an offset of 0.5 shows the page at half size
        // on both axes.
        lyRoot.setScaleX(positionOffset);
        lyRoot.setScaleY(positionOffset);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing the host activity closes the page; the item is still passed to super
                // and that result is returned.
                getActivity().finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReceiveUserProfile(UserModel expert) {
        mExpert = expert;
        // Rebuilds the state text first, then allows opening the change panel and hides the
        // loading view.
        m_init_tvOffImmediatelyStateText(mExpert);
        btnChangeState.setEnabled(true);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onNotFoundExpert() {
        // Without a profile the change panel cannot be opened, and the state text shows the
        // suspended message instead.
        btnChangeState.setEnabled(false);
        loadingView.setVisibility(View.GONE);
        tvOffImmediatelyStateText.setText(mLanguage.getText("you_are_suspend"));

    }

    @Override
    public void onFail(Exception e) {

        // Only shows the timeout message, anchored to the change-state button.
        ViewManager.getInstance().showMessageErrorForTimeout(btnChangeState);
    }


    private void m_init_btnSubmit(View rootView) {
        btnSubmit = rootView.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item's dateInSecond is sent as is: 0 for the no-off entry, the fixed large
                // value for until further notice, and otherwise a day at 08:00 in seconds.
                SpinnerItem spinnerItem = (SpinnerItem) spinnerOff.getSelectedItem();
                String userUUID = Social.getInstance(getBaseActivity()).getUserUuid();
                m_makeRequestForOffWorkingDay(userUUID, spinnerItem.dateInSecond);
            }
        });
    }

    private void m_init_btnCancel(View rootView) {
        View btnCancel = rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only swaps the panels back; nothing is sent and the spinner keeps its
                // selection.
                lyYourState.setVisibility(View.VISIBLE);
                lyImmediatelyOffExpert.setVisibility(View.GONE);
            }
        });
    }

    private void m_init_spinnerImmediateOff(View rootView) {
        spinnerOff = (Spinner) rootView.findViewById(R.id.spinnerOffMode);
        // ArrayAdapter displays each item's toString, so the spinner lists translated titles
        // rather than keys.
        spinnerOff.setAdapter(new ArrayAdapter<>(getBaseActivity(), android.R.layout.simple_dropdown_item_1line, mImmediateOffList));
    }

    private void m_init_loadingView(View rootView) {
        loadingView = rootView.findViewById(R.id.loadingView);
    }

    private void m_init_btnChangeState(View rootView) {
        btnChangeState = rootView.findViewById(R.id.btnChangeState);
        // Enabled by onReceiveUserProfile: a successful submit writes to mExpert, null until then.
        btnChangeState.setEnabled(false);
        btnChangeState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the state panel for the selection panel; across the fragment exactly one
                // of the two is shown at a time.
                lyImmediatelyOffExpert.setVisibility(View.VISIBLE);
                lyYourState.setVisibility(View.GONE);
            }
        });
    }

    private void m_init_lyImmediatelyOffExpert(View rootView) {
        lyImmediatelyOffExpert = rootView.findViewById(R.id.lyOffImmediatelyExpert);
    }

    private void m_init_lyYourState(View rootView) {
        lyYourState = rootView.findViewById(R.id.lyYourState);
    }

    private void m_init_tvOffImmediatelyStateText(View rootView) {
        tvOffImmediatelyStateText = (TextView) rootView.findViewById(R.id.tvOffImmediatelyStateText);
    }

    private void m_init_tvOffImmediatelyStateText(UserModel expert) {

        // Converts seconds to milliseconds for comparison with the device clock; for the
        // until-notice entry, 9999999999 becomes 9999999999000, which the second branch matches.
        long offDate = expert.getImmediatelyOffWorkInSecond() * 1000L;
        String expertStateText;
        // Computed before branching, but used only in the dated branch to fill the format string.
        Date nextTimeWorking = mExpertWorkingTimeController.getImmediatelyOffWorkOfExpert(expert);
        // An off time of 0, or any time already passed, means the expert is working and the text
        // is shown in the primary color.
        if (offDate <= new Date().getTime()) {
            expertStateText = mLanguage.getText("off_no");
            tvOffImmediatelyStateText.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
        } else if (offDate >= 9999999999000L) {
            expertStateText = mLanguage.getText("off_next_notice");
            tvOffImmediatelyStateText.setTextColor(getContext().getResources().getColor(R.color.red));
        } else {
            String format = mLanguage.getText("format_expert_state");
            String stringDate = Helper.getStringDate(nextTimeWorking);
            expertStateText = String.format(format, stringDate);
            tvOffImmediatelyStateText.setTextColor(getContext().getResources().getColor(R.color.red));

        }
        tvOffImmediatelyStateText.setText(expertStateText);
    }

    /**
     * Order here is the spinner order, so the first entry, with timestamp 0, is the one selected
     * by default.
     */
    private ArrayList<SpinnerItem> m_getImmediateOffItems() {
        ArrayList<SpinnerItem> items = new ArrayList<>();
        items.add(new SpinnerItem(0, "off_no"));
        items.add(new SpinnerItem(m_getTimestampOfNowPlusDayOf(1), "off_one_day"));
        items.add(new SpinnerItem(m_getTimestampOfNowPlusDayOf(2), "off_tow_day"));
        items.add(new SpinnerItem(m_getTimestampOfNowPlusDayOf(7), "off_one_week"));
        // 99999 is at least 9999, so this entry gets the fixed large timestamp instead of a
        // calendar date.
        items.add(new SpinnerItem(m_getTimestampOfNowPlusDayOf(99999), "off_next_notice"));

        return items;
    }

    public void m_makeRequestForOffWorkingDay(String expertUUID, final long offWorkingDayTimestamp) {
        // Disabled while the request runs so a second submit cannot be sent; both listener
        // callbacks enable it again.
        btnSubmit.setEnabled(false);
        loadingView.setVisibility(View.VISIBLE);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("src_num", Social.getInstance(getActivity()).getUserUuid() + ""));
        params.add(new BasicNameValuePair("des_num", expertUUID));
        ModuleWebservice module = new ModuleWebservice(getActivity());
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean isCachedData) {
                // The panels and loading view are reset for any reply, before the body is parsed,
                // so a bad body still leaves the screen usable.
                btnSubmit.setEnabled(true);
                lyImmediatelyOffExpert.setVisibility(View.GONE);
                lyYourState.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // A missing result key throws JSONException and lands in the catch; any value
                    // other than SUCCESS is treated as failure.
                    if (jsonObject.getString("result").equals("SUCCESS")) {
                        // Keeps the local profile in step with the request, so the rebuilt text
                        // shows the new choice without reloading the profile.
                        mExpert.setImmediatelyOffWorkTimestamp(offWorkingDayTimestamp);
                        ViewManager.getInstance().showSuccessSubmit((BaseActivity) getActivity());
                        m_init_tvOffImmediatelyStateText(mExpert);
                    } else {
                        // Inside the listener this call resolves to the listener's own onFail, not
                        // the fragment's, so the panels are reset and the timeout message is
                        // anchored to the root view.
                        onFail(new Exception());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFail(e);
                }
            }

            @Override
            public void onFail(Exception e) {
                btnSubmit.setEnabled(true);
                loadingView.setVisibility(View.GONE);
                lyImmediatelyOffExpert.setVisibility(View.GONE);
                lyYourState.setVisibility(View.VISIBLE);

                // Anchored to the fragment's root view, whereas the fragment-level onFail anchors
                // to the change-state button.
                ViewManager.getInstance().showMessageErrorForTimeout(getView());
            }
        };


        // The expert id and the timestamp travel in the URL path; the same id is also sent as
        // des_num.
        module.url(G.BASE_URL_MOBILE_API_v1 + "expertImmediatelyOffWork/" + expertUUID + "/" + offWorkingDayTimestamp);
        module.inputArguments(params);
        module.setOnModuleWebserviceListener(listener);
        module.cacheDir(G.DIR_CACHE);
        module.enableCache(false);
        module.cacheExpireTimeInMinutes(30);
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.connectionTimeout(30);
        module.socketTimeout(30 * 1000);
        module.request();
    }


    /**
     * Example: count 1 at server time 21:37:12 gives the next day at 08:00:12, since only the hour
     * and minute are reset; dividing by 1000 drops the milliseconds.
     */
    private long m_getTimestampOfNowPlusDayOf(int count) {
        long timestamp = 0;
        // Counts of 9999 days or more skip the calendar and return the fixed value that the state
        // text treats as until further notice.
        if (count >= 9999) {
            timestamp = 9999999999L;
        } else {
            Calendar calendar = mExpertWorkingTimeController.getOnlineServerTime();
            calendar.add(Calendar.DAY_OF_MONTH, count);
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
            timestamp = calendar.getTime().getTime() / 1000;
        }
        return timestamp;
    }

    /**
     * Non-static inner class, so toString can reach the fragment's mLanguage.
     */
    public class SpinnerItem {
        public String titleKey;
        public long dateInSecond;

        public SpinnerItem(long dateInSecond, String titleKey) {
            this.dateInSecond = dateInSecond;
            this.titleKey = titleKey;
        }

        @Override
        public String toString() {
            return mLanguage.getText(titleKey);
        }
    }

    /**
     * The title is stored both on the field and in the arguments under ARG_TITLE, so it
     * is still available after the framework recreates the fragment.
     */
    public static ExpertPageImmediatelyOffWorkFragment newInstance(String title) {
        ExpertPageImmediatelyOffWorkFragment fragment = new ExpertPageImmediatelyOffWorkFragment();
        fragment.mTitle = title;
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);

        return fragment;
    }
}
