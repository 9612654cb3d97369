/*
 * Lists an expert's working times and routes changes to other screens. The adapter is created
 * while the list view is set up and kept in mAdapter; the profile callback later fills it with the
 * expert's working days and hides the loading view. Add and edit taps open
 * ChangeWorkingTimeActivity with the tapped model. Delete taps open a confirmation dialog whose
 * confirm button shows a toast and closes it. While the pager scrolls, the list is scaled from the
 * page offset.
 */
package com.talmetec.teleyare.fragments.expert.page;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.adapter.ExpertWorkingTimesAdapter;
import com.talmetec.teleyare.controllers.webservice.ExpertProfileWebService;
import com.talmetec.teleyare.dialogs.AlertDialog;
import com.talmetec.teleyare.dialogs.ChangeWorkingTimeActivity;
import com.talmetec.teleyare.fragments.BaseFragment;
import com.talmetec.teleyare.models.ExpertWorkingTimeModel;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.views.ViewManager;

public class ExpertPageWorkingDaysFragment extends BaseFragment implements ExpertProfileWebService.OnWebServiceExpertListener {


    private View loadingView;
    private ListView listView;
    private ExpertWorkingTimesAdapter mAdapter;
    private View btnAdd;

    public ExpertPageWorkingDaysFragment() {
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_expert_working_days,container,false);
        // Hidden by onReceiveUserProfile and onNotFoundExpert; onFail leaves it as it is.
        loadingView = rootView.findViewById(R.id.loadingView);
        m_init_listView(rootView);
        m_init_fabAdd(rootView);
        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels, boolean isVisiting) {
        // Scale comes from ViewManager.getRatio with the offset and the values 0.8 and 1; the same
        // value goes to both axes, so the list keeps its proportions.
        listView.setScaleX(ViewManager.getRatio(positionOffset, 0.8f, 1f));
        listView.setScaleY(ViewManager.getRatio(positionOffset, 0.8f, 1f));
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onReceiveUserProfile(UserModel expert) {
        // mAdapter must already exist here, which holds once onCreateView has run m_init_listView.
        mAdapter.addAll(expert.getWorkingDays());
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onNotFoundExpert() {
        loadingView.setVisibility(View.GONE);
        // The snack is anchored to loadingView, which stays in the layout after being hidden.
        ViewManager.getInstance().showSnack(loadingView,mLanguage.getText("you_are_suspend"));
    }

    @Override
    public void onFail(Exception e) {
        // Shows the timeout message only, anchored to the loading view.
        ViewManager.getInstance().showMessageErrorForTimeout(loadingView);
    }

    private void m_init_listView(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(m_getAdapter());

    }

    private void m_init_fabAdd(View rootView) {
    }

    private ListAdapter m_getAdapter() {
        // Storing the adapter in the field as a side effect lets onReceiveUserProfile reach it
        // later.
        mAdapter = new ExpertWorkingTimesAdapter(getBaseActivity()) {
            @Override
            public void onAddClick(ExpertWorkingTimeModel expertWorkingTimeModel) {
                // Add and edit both pass the tapped model unchanged to the same activity.
                ChangeWorkingTimeActivity.startActivity(ExpertPageWorkingDaysFragment.this.getBaseActivity(),expertWorkingTimeModel);
            }

            @Override
            public void onEditClick(ExpertWorkingTimeModel expertWorkingTimeModel) {
                ChangeWorkingTimeActivity.startActivity(ExpertPageWorkingDaysFragment.this.getBaseActivity(),expertWorkingTimeModel);
            }

            @Override
            public void onDeleteClick(ExpertWorkingTimeModel expertWorkingTimeModel) {
                // Built with the project's own AlertDialog builder, imported from the dialogs
                // package.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExpertPageWorkingDaysFragment.this.getActivity());
                alertDialog.setTitle("delete");
                alertDialog.setMessage("sure_delete");
                alertDialog.setPositiveButton(ExpertPageWorkingDaysFragment.this.mLanguage.getText("delete"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming shows a short toast and dismisses the dialog; the
                                // adapter is not changed here.
                                Toast.makeText(ExpertPageWorkingDaysFragment.this.getActivity(),"make request for delete",Toast.LENGTH_SHORT).show();
                                dialog.cancel();
                            }
                        });
                alertDialog.setNegativeButton(ExpertPageWorkingDaysFragment.this.mLanguage.getText("cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog.
                                dialog.cancel();
                            }
                        });
                alertDialog.show();
            }
        };
        return mAdapter;
    }


    public static ExpertPageWorkingDaysFragment newInstance(String title) {
        // Same pattern as the off-work page: the title is kept on the field and in the arguments
        // under ARG_TITLE.
        ExpertPageWorkingDaysFragment fragment = new ExpertPageWorkingDaysFragment();
        fragment.mTitle = title;
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);

        return fragment;
    }
}
