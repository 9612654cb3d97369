/*
 * Shows a call-log list with pull-to-refresh. Creating the view binds the views, attaches an empty
 * adapter and at once starts a GET to the mobile API for the current user's customer call logs.
 * The JSON reply is parsed into models and handed through OnWebServiceCallLogListener to
 * onReceivedCallLogs, which swaps the adapter contents and toggles the empty-list text. Item taps
 * go to onSelectCallLog, which does nothing here, so subclasses can override it.
 */
package com.talmetec.teleyare.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.adapter.CallLogAdapter;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.models.CallLogModel;
import com.talmetec.teleyare.module.ModuleWebservice;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class CallLogFragment extends BaseSwipeRefreshFragment {

    protected ListView listView;
    protected CallLogAdapter mAdapter;
    protected TextView tvEmpty;
    protected TextView tvTitle;

    public CallLogFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle is empty, so BaseFragment.onCreate sets mTitle to null.
     */
    public static CallLogFragment newInstance() {
        CallLogFragment fragment = new CallLogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_call_log, container, false);

        // Must run before refreshContent, because hideRefresh relies on the mRootView and swipe
        // layout set here.
        initSwipeRefreshLayout(rootView);

        m_init_tvEmpty(rootView);
        m_init_tvTitle(rootView);

        // Creates mAdapter, which onReceivedCallLogs needs when the reply arrives.
        m_init_listView(rootView);

        // Loads on every view creation, not only the first one.
        refreshContent();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up navigation closes the whole host activity rather than popping a fragment, and the
            // event is still passed on to super.
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void refreshContent() {

        // The current user's uuid goes in as expertUuid and becomes the last path segment of the
        // request URL.
        m_makeRequest(Social.getInstance(getActivity()).getUserUuid(), new OnWebServiceCallLogListener() {
            @Override
            public void onReceiveCallLogs(List<CallLogModel> callLogList) {
                onReceivedCallLogs(callLogList);
            }
        });

    }

    @Override
    public void initLanguage(View rootView) {
        super.initLanguage(rootView);

    }

    /**
     * With false the text is hidden again, so it never stays over a filled list.
     */
    private void initEmptyResults(boolean empty) {
        if (empty == true) {
            tvEmpty.setText(mLanguage.getText("no_call_logs"));
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Each call builds a new ModuleWebservice, so overlapping refreshes run as separate requests.
     * The result arrives through the listener rather than as a return value.
     */
    protected void m_makeRequest(final String expertUuid, final OnWebServiceCallLogListener callLogListener) {

        final ModuleWebservice module = new ModuleWebservice(getActivity());

        // A failed request or a JSON parse error keeps the list as it was, stops the spinner and
        // shows the connection error.
        final ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onFail(Exception e) {
                hideRefresh(true);
            }

            @Override
            public void onDataReceive(String dataString, boolean fromCache) {
                try {
                    final ArrayList<CallLogModel> callLogList = (ArrayList<CallLogModel>) CallLogModel.fromJson_V1(dataString);
                    callLogListener.onReceiveCallLogs(callLogList);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Routing the parse error through onFail gives it the same spinner stop and
                    // message as a network failure.
                    onFail(e);
                }
            }
        };


        final ArrayList<NameValuePair> input = new ArrayList<NameValuePair>();
        input.add(new BasicNameValuePair("params", "null"));

        module.url(G.BASE_URL_MOBILE_API_v1 + "getCustomerCallLogs/" + expertUuid);
        module.inputArguments(input);
        module.setOnModuleWebserviceListener(listener);
        module.cacheDir(G.DIR_CACHE);
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.enableCache(false);
        module.cacheExpireTimeInMinutes(30);
        module.connectionTimeout(30);
        module.socketTimeout(30000);
        module.request();
    }

    protected void onReceivedCallLogs(List<CallLogModel> callLogList) {
        // The empty-text toggle runs first and outside the try, so it still happens when the
        // adapter update fails.
        initEmptyResults(callLogList.size() == 0);

        try {

            // Clearing before adding replaces the whole list, so a refresh never duplicates rows.
            mAdapter.clear();
            mAdapter.addAll(callLogList);
            hideRefresh();

        } catch (NullPointerException e) {
            // A NullPointerException from the update only shows an ERR toast. In that case
            // hideRefresh is skipped.
            Toast.makeText(getActivity(), "ERR", Toast.LENGTH_LONG).show();
        }

    }

    private void m_init_tvTitle(View rootView) {
        tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
    }

    private void m_init_tvEmpty(View rootView) {
        tvEmpty = (TextView) rootView.findViewById(R.id.tvEmpty);
    }

    private void m_init_listView(View rootView) {
        this.listView = (ListView) rootView.findViewById(R.id.recyclerView);

        this.listView.setAdapter(m_getAdapter());
    }


    //********************************************************************
    // 						    Manage adapter view
    //********************************************************************

    private ListAdapter m_getAdapter() {
        // Starts empty. mAdapter is the handle that onReceivedCallLogs later fills.
        mAdapter = new CallLogAdapter(getActivity(), new ArrayList<CallLogModel>());
        mAdapter.setOnAdapterListener(new CallLogAdapter.AdapterListener() {
            @Override
            public void onItemClick(View view, CallLogModel callLog) {

                onSelectCallLog(callLog);
            }
        });
        return mAdapter;
    }

    /**
     * Hook for subclasses; taps have no effect in this class.
     */
    protected void onSelectCallLog(CallLogModel aCallLog) {

    }

    public interface OnWebServiceCallLogListener {

        void onReceiveCallLogs(List<CallLogModel> callLogList);

    }

    /**
     * Reuses any fragment already registered under the class-name tag, so repeated calls do not
     * stack copies. Otherwise it replaces the container's content and commits. Because commit is
     * asynchronous, the returned new fragment may not be added yet.
     */
    public static CallLogFragment attach(FragmentManager fm, int frameContentResId) {

        final String FRAGMENT_TAG = CallLogFragment.class.getSimpleName();

        CallLogFragment fragment = (CallLogFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {

            FragmentTransaction ft = fm.beginTransaction();
            fragment = CallLogFragment.newInstance();
            ft.replace(frameContentResId, fragment, FRAGMENT_TAG);
            ft.commit();
        }

        return fragment;
    }

}
