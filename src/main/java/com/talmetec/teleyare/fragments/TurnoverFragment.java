/*
 * Shows the signed-in user's recent transactions in a list, under a header with their current
 * credit and today's date. refreshContent asks the mobile API for the user's last transactions.
 * The reply is parsed from a JSON array into TurnoverModel objects and passed through an
 * OnReceiveTurnovers callback to the adapter. A parse error is routed into the same onFail path as
 * a network failure, which stops the refresh spinner and shows a timeout message. onCreateView
 * runs the init methods before refreshContent because the reply handler uses the adapter, tvEmpty
 * and listView.
 */
package com.talmetec.teleyare.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.adapter.TurnoverAdapter;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.helper.Helper;
import com.talmetec.teleyare.models.TurnoverModel;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TurnoverFragment extends BaseSwipeRefreshFragment {

    private TurnoverAdapter mAdapter;

    private ListView listView;

    private View listViewHeader;

    private View tvEmpty;

    private View loadingView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_turnover, container, false);

        initSwipeRefreshLayout(rootView);
        m_init_listView(rootView);
        m_init_tvEmpty(rootView);
        m_init_loadingView(rootView);

        refreshContent();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void refreshContent() {
        // The empty message is hidden before each request and shown again only if the new reply
        // has zero rows.
        tvEmpty.setVisibility(View.GONE);
        m_makeRequestForTurnoverList(new OnReceiveTurnovers() {
            @Override
            public void onReceiveTurnovers(ArrayList<TurnoverModel> turnoverList) {
                mAdapter.setItems(turnoverList);
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels, boolean isVisiting) {
        // Scales the list by a ratio that ViewManager.getRatio derives from positionOffset with
        // bounds 0.8 and 1. The same value is used on both axes, so the list shrinks or grows
        // without distortion.
        listView.setScaleX(ViewManager.getRatio(positionOffset, 0.8f, 1));
        listView.setScaleY(ViewManager.getRatio(positionOffset, 0.8f, 1));
    }

    private void m_init_listView(View rootView) {
        // The header is inflated with no parent and given its language texts through initLanguage
        // before its fields are filled.
        listViewHeader = LayoutInflater.from(getBaseActivity()).inflate(R.layout.header_turnover, null, false);
        initLanguage(listViewHeader);

        ((TextView) listViewHeader.findViewById(R.id.tvCredit)).setText(String.format(mLanguage.getText("format_d_dollar"), Social.getInstance(getBaseActivity()).getCredit()));
        ((TextView) listViewHeader.findViewById(R.id.tvDate)).setText(Helper.getStringDate(new Date().getTime(), "%02d/%02d/%02d"));

        // Credit and date are filled once, when the view is built, so a refresh updates the rows
        // but not this header.
        listView = (ListView) rootView.findViewById(R.id.recyclerView);
        // The header is added before setAdapter, the order that older ListView versions require
        // for header views.
        listView.addHeaderView(listViewHeader);

        mAdapter = new TurnoverAdapter(getBaseActivity());
        listView.setAdapter(mAdapter);
    }

    private void m_init_loadingView(View rootView) {
        loadingView = rootView.findViewById(R.id.loadingView);
        // The loading view starts visible each time the view is created.
        loadingView.setVisibility(View.VISIBLE);
    }

    private void m_init_tvEmpty(View rootView) {
        tvEmpty = rootView.findViewById(R.id.tvEmpty);
    }

    private void m_makeRequestForTurnoverList(final OnReceiveTurnovers onReceiveTurnovers) {
        String userUuid = Social.getInstance(getBaseActivity()).getUserUuid();
        ModuleWebservice module = new ModuleWebservice(getBaseActivity());
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String result, boolean fromCache) {
                Log.i("LOG", "Webservice Turnover (Transactions) Data: " + result);
                try {
                    ArrayList<TurnoverModel> turnoverList = new ArrayList<>();
                    // Expects a top-level JSON array; any other body throws JSONException and goes
                    // to the catch below.
                    JSONArray turnoverJsonList = new JSONArray(result);
                    for (int i = 0; i < turnoverJsonList.length(); i++) {
                        JSONObject json = turnoverJsonList.getJSONObject(i);

                        TurnoverModel model = new TurnoverModel();
                        // Every field is required: a missing or non-numeric key throws
                        // JSONException and the whole list is discarded, not just that entry.
                        model.setTransactionAmount(json.getLong("transaction_amount"));
                        // Seconds are converted to milliseconds, so a server value of 1700 is
                        // stored as 1700000.
                        model.setTransactionDate(json.getLong("transaction_date") * 1000);
                        model.setTransactionType(json.getInt("transaction_type"));
                        model.setTraceCode(json.getLong("trace_code"));

                        turnoverList.add(model);
                    }
                    // The adapter gets the parsed list before tvEmpty is shown, so an empty reply
                    // replaces the old rows with none and then displays the empty message.
                    if (onReceiveTurnovers != null) {
                        onReceiveTurnovers.onReceiveTurnovers(turnoverList);
                        hideRefresh();
                    }
                    if (turnoverList.size() == 0) {
                        tvEmpty.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    Toast.makeText(getBaseActivity(), "***", Toast.LENGTH_SHORT).show();

                    // Parse failures reuse the failure path, so the user sees both the short toast
                    // and the timeout message.
                    onFail(e);
                }
            }

            @Override
            public void onFail(Exception e) {
                hideRefresh();
                ViewManager.getInstance().showMessageErrorForTimeout(listView);
            }
        };
        ArrayList<NameValuePair> input = new ArrayList<>();
        input.add(new BasicNameValuePair("params", "null"));

        // The endpoint path ends with the signed-in user's UUID from Social, and the module is set
        // up as a GET before request() starts it.
        module.url(G.BASE_URL_MOBILE_API_v0 + "getCustomerLastTransactions/" + userUuid);
        module.inputArguments(input);
        module.setOnModuleWebserviceListener(listener);
        module.cacheDir(G.DIR_CACHE)
                .enableCache(false);
        module.cacheExpireTimeInMinutes(30);
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.connectionTimeout(30);
        module.socketTimeout(30 * 1000);
        module.request();
    }


    public interface OnReceiveTurnovers {
        void onReceiveTurnovers(ArrayList<TurnoverModel> turnoverList);
    }

    //----------------------------------------------------------------------------------------------
    //------------------------------------------ Fragment Factory ----------------------------------
    //----------------------------------------------------------------------------------------------

    public static TurnoverFragment newInstance(String title) {
        TurnoverFragment fragment = new TurnoverFragment();
        // The title is set on the field for immediate use and also stored in the arguments bundle
        // under ARG_TITLE, which the framework keeps when it recreates the fragment.
        fragment.mTitle = title;
        Bundle args = new Bundle();
        args.putSerializable(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public static TurnoverFragment attach(FragmentManager fm,
                                             final int frameContentResId,
                                             String title) {
        // Tagged by the simple class name, so repeated calls return the existing fragment and
        // ignore the new title.
        String FRAGMENT_TAG = TurnoverFragment.class.getSimpleName();
        TurnoverFragment fragment = (TurnoverFragment) fm.findFragmentByTag(FRAGMENT_TAG);

        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = TurnoverFragment.newInstance(title);
            ft.replace(frameContentResId, fragment, FRAGMENT_TAG);
            ft.commit();
        }

        return fragment;
    }
}
