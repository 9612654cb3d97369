/*
 * Runs the update screen of a dialog-style activity. It starts and binds MyService, takes the
 * service's UpdateController, asks for an update check, and then fills in messages, the what's-new
 * text, progress and buttons as the UpdateController.UpdateListener callbacks arrive. A required
 * update locks the dialog so it cannot be dismissed and turns Cancel into leaving the app; a
 * regular one lets the user close it or mute this version. Starting and stopping a download
 * toggles the two update buttons and the progress area. When the view is torn down, the service
 * gets its own client slot back and the binding is released.
 */
package com.talmetec.teleyare.fragments.update;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.MyService;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.UpdateController;
import com.talmetec.teleyare.fragments.BaseFragment;
import com.talmetec.teleyare.models.UpdateModel;
import com.talmetec.teleyare.views.ViewManager;

import java.io.File;

/**
 * Fields stay null until onCreateView has run; mUpdateController stays null until the service
 * connection is made.
 */
public class UpdatePageWhatIsNewFragment extends BaseFragment implements UpdateController.UpdateListener {

    /**
     * Language key for the regular-update message; the required-update key below is private.
     */
    public static final String LANG_THIS_UPDATE_IS_REGULAR = "this_update_is_regular";

    /**
     * Bundle key for the mode flag; it is written with putSerializable and read back with
     * getBoolean in onCreate.
     */
    private static final String ARG_IS_REGULAR_UPDATE_MODE = "ARG_IS_REGULAR_UPDATE_MODE";
    private static final String LANG_THIS_UPDATE_IS_REQUIRE = "this_update_is_require";

    private View loadingView;
    private TextView tvMessages;
    private TextView btnUpdate;
    private TextView btnCancel;
    private CheckBox chkDoNotShow;
    private UpdateController mUpdateController;
    private boolean mExtraIsRegularUpdate;
    /**
     * Set by the required-update callbacks; Cancel and onBackPressed read it to decide whether the
     * user may leave.
     */
    private boolean mIsRequired;
    private UpdateModel mUpdateModel;
    private View btnUpdateFromGooglePlay;
    private View progressLayout;
    private ProgressBar mProgressBar;
    private TextView tvProgress;
    private TextView tvWhatIsNew;
    private View lyWhatIsNew;
    /**
     * Kept so the same connection object can be passed to unbindService later.
     */
    private ServiceConnection mServiceConnection;
    private MyService mMyService;

    public static UpdatePageWhatIsNewFragment newInstance(boolean isRegularUpdateMode){
        UpdatePageWhatIsNewFragment fragment = new UpdatePageWhatIsNewFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_IS_REGULAR_UPDATE_MODE, isRegularUpdateMode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reuses a fragment already registered under the class-name tag, so isRegularUpdateMode is
     * ignored when one exists; commit is asynchronous, so a new fragment is not attached yet when
     * it is returned.
     */
    public static UpdatePageWhatIsNewFragment attach(FragmentManager fm, int frameContentResId, boolean isRegularUpdateMode) {
        String FRAGMENT_TAG = UpdatePageWhatIsNewFragment.class.getSimpleName();
        UpdatePageWhatIsNewFragment fragment = (UpdatePageWhatIsNewFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            fragment = newInstance(isRegularUpdateMode);

            ft.replace(frameContentResId, fragment, FRAGMENT_TAG);
            ft.commit();

        }

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null, so the fragment has to be created through newInstance
        // or attach.
        mExtraIsRegularUpdate = getArguments().getBoolean(ARG_IS_REGULAR_UPDATE_MODE, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_update_page, container, false);

        // Binding is asynchronous and onServiceConnected is delivered later on the main thread, so
        // the view lookups below finish before any update callback can touch these fields.
        m_init_dialogMode(rootView);
        m_init_connectingToUpdateService(rootView);
        m_init_progressLayout(rootView);
        m_init_loadingView(rootView);
        m_init_tvMessages(rootView);
        m_init_btnUpdate(rootView);
        m_init_btnUpdateFromGooglePlay(rootView);
        m_init_btnCancel(rootView);
        m_init_chkDoNotShow(rootView);
        m_init_whatIsNewViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the binding made in onCreateView.
        stopServiceForCheckingUpdate();
        super.onDestroyView();
    }

    @Override
    public void onUpdate(UpdateModel updateModel) {

    }

    @Override
    public void onUpdateRegular(UpdateModel updateModel) {
        // A regular update labels the dismiss button "later" instead of cancel.
        btnCancel.setText(mLanguage.getText("later"));
        m_reInitUI_onUpdate(updateModel, false);
    }

    @Override
    public void onUpdateRequired(UpdateModel updateModel) {
        // Touching outside the dialog no longer closes it, and Cancel will exit the application.
        getActivity().setFinishOnTouchOutside(false);
        mIsRequired = true;
        m_reInitUI_onUpdate(updateModel, true);
        tvMessages.setTextColor(Color.RED);
    }

    @Override
    public void onUpdateProgress(float progress) {
        mProgressBar.setIndeterminate(false);

        // progress is a fraction from 0 to 1 scaled to the bar's maximum of 1000, while the label
        // keeps whole percent; for 0.4567 the bar gets 456 and the text shows "45%".
        int intProgress = (int) (1000 * progress);
        mProgressBar.setProgress(intProgress);
        tvProgress.setText((int) (100 * progress) + "%");
    }

    @Override
    public void onUpdateFinishDownload(File downloadedFile) {
        progressLayout.setVisibility(View.GONE);

        // Hands the downloaded package file to the system installer in a new task.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Buttons are enabled again so the download or store route can be chosen once more after
        // the installer returns.
        btnUpdate.setEnabled(true);
        btnUpdateFromGooglePlay.setEnabled(true);
    }

    @Override
    public void onUpdateError(int errorCode, boolean isRequire) {
        // Resets the download state first, which also writes the no-connection message that
        // ViewManager then decorates with a retry action.
        m_stopDownload();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reruns the check through the same controller and shows the spinner until a
                // new callback arrives.
                mUpdateController.checkForUpdates();
                loadingView.setVisibility(View.VISIBLE);
                tvMessages.setText(mLanguage.getText("checking_for_update"));
            }
        };
        ViewManager.getInstance().showMessageErrorForTimeout(tvMessages, "retry", listener);
    }

    @Override
    public void onAlreadyUpToDate() {
        tvMessages.setText(mLanguage.getText("teleyare_is_up_to_date"));
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onUpdateNotAvailableProgress(long downloadedLength) {
        // Shows only the amount received so far; 500,000 bytes gives 488 KB, and 3,500,000 bytes
        // gives 3.34 MB.
        final long A_MEGA_BYTE = 1024 * 1024;
        if (downloadedLength < A_MEGA_BYTE) {
            int downloadedLengthKB = (int) (downloadedLength / 1024.0);
            tvProgress.setText(String.format("%d KB", downloadedLengthKB));
        } else {
            float downloadedLengthMB = (float) (downloadedLength / 1024.0 / 1024.0);
            tvProgress.setText(String.format("%.2f MB", downloadedLengthMB));
        }
    }

    @Override
    public void onAlreadyUpdateIsInProgress(UpdateModel updateModel, boolean isRequiredUpdate, float progressedDownload) {
        // An earlier download is still running, so the screen is rebuilt from the existing model.
        // The buttons are locked as if the user had just started it, and a required update stays
        // as onUpdateRequired left it.
        getActivity().setFinishOnTouchOutside(!isRequiredUpdate);
        mIsRequired = isRequiredUpdate;
        m_reInitUI_onUpdate(updateModel, isRequiredUpdate);
        // onUpdateProgress switches the bar out of indeterminate mode and restores the saved
        // fraction.
        progressLayout.setVisibility(View.VISIBLE);
        onUpdateProgress(progressedDownload);
        btnUpdate.setEnabled(false);
        btnUpdateFromGooglePlay.setEnabled(false);
        btnCancel.setText(mLanguage.getText("cancel"));
    }

    private void m_init_dialogMode(View rootView) {
        // The dialog starts dismissable; only a required update turns this off.
        getActivity().setFinishOnTouchOutside(true);
    }

    private void m_init_progressLayout(View rootView) {
        progressLayout = rootView.findViewById(R.id.progressLayout);
        tvProgress = (TextView) rootView.findViewById(R.id.tvProgress);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // A maximum of 1000 gives tenth-of-a-percent steps; the bar spins indeterminately until
        // the first progress value arrives.
        mProgressBar.setMax(1000);
        mProgressBar.setProgress(0);
        mProgressBar.setIndeterminate(true);
    }

    private void m_init_updateController() {
        if (mUpdateController == null) {
            mUpdateController = new UpdateController(getActivity());
            mUpdateController.setOnUpdateListener(this);
            mUpdateController.checkForUpdates();
        }
    }

    private void m_init_btnCancel(View rootView) {
        btnCancel = (TextView) rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a required update Cancel leaves the whole application instead of just this
                // screen.
                if (mIsRequired) {
                    Social.getInstance(getActivity()).exitApplication(getActivity());
                } else {
                    // The do-not-show choice is saved only once the controller has been obtained
                    // from the service.
                    if (mUpdateController != null)
                        mUpdateController.setDoNotShowUpdateForThisVersion(chkDoNotShow.isChecked());
                    getActivity().finish();
                }

                // Runs after either branch so any running download is stopped when the screen is
                // left.
                m_stopDownload();
            }
        });
    }

    private void m_init_btnUpdate(View rootView) {
        btnUpdate = (TextView) rootView.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_startDownload();
            }
        });
    }

    private void m_init_loadingView(View rootView) {
        loadingView = rootView.findViewById(R.id.loadingView);
    }

    private void m_init_tvMessages(View rootView) {
        tvMessages = (TextView) rootView.findViewById(R.id.tvMessages);
    }

    private void m_init_chkDoNotShow(View rootView) {
        chkDoNotShow = (CheckBox) rootView.findViewById(R.id.chkDoNotShow);
        // The checkbox is shown only in regular-update mode; Cancel reads its state.
        if (mExtraIsRegularUpdate) {
            chkDoNotShow.setVisibility(View.VISIBLE);
        }
    }

    private void m_init_btnUpdateFromGooglePlay(View rootView) {
        btnUpdateFromGooglePlay = rootView.findViewById(R.id.btnUpdateFromGooglePlay);
        btnUpdateFromGooglePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewManager.getInstance().goUpdateOtherMarkets(getBaseActivity());
            }
        });
    }

    private void m_reInitUI_onUpdate(UpdateModel updateModel, boolean isRequiredUpdate) {
        // Shared by the regular, required and in-progress callbacks; it makes both update buttons
        // usable again and hides the spinner.
        mUpdateModel = updateModel;
        btnUpdate.setEnabled(true);
        btnUpdateFromGooglePlay.setEnabled(true);

        String availableUpdateMessage;
        if (isRequiredUpdate) {
            availableUpdateMessage = mLanguage.getText(LANG_THIS_UPDATE_IS_REQUIRE);
        } else {
            availableUpdateMessage = mLanguage.getText(LANG_THIS_UPDATE_IS_REGULAR);
        }

        loadingView.setVisibility(View.GONE);
        // Current and new version lines are added only when both the language text and the model
        // exist, otherwise the previous message stays.
        if (availableUpdateMessage != null && updateModel != null) {
            availableUpdateMessage += "\n" + mLanguage.getText("current_version") + " : " + mUpdateController.getCurrentVersionName();
            availableUpdateMessage += "\n" + mLanguage.getText("new_version") + " : " + updateModel.getLastVersionName();
            tvMessages.setText(availableUpdateMessage);
        }

        if (updateModel != null) {

            // setText before the appends replaces any earlier what's-new text, so repeated
            // callbacks do not stack it; an empty or null note leaves the section hidden.
            if (updateModel.getWhatIsNew() != null && !updateModel.getWhatIsNew().equals("")) {
                lyWhatIsNew.setVisibility(View.VISIBLE);
                tvWhatIsNew.setText(mLanguage.getText("what_is_new"));
                tvWhatIsNew.append(":\r\n\r\n");
                tvWhatIsNew.append(updateModel.getWhatIsNew());
            }

            // The store button follows the model's flag each time the screen is rebuilt.
            if (updateModel.isShowUpdateFromGooglePlay()) {
                btnUpdateFromGooglePlay.setVisibility(View.VISIBLE);
            } else {
                btnUpdateFromGooglePlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the screen to its stopped state; it is also used by Cancel and by errors, so every
     * call ends with the no-connection message.
     */
    private void m_stopDownload() {
        btnUpdate.setEnabled(true);
        btnUpdateFromGooglePlay.setEnabled(true);

        if (mUpdateController != null)
            mUpdateController.stopDownloadingUpdate();

        loadingView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        tvMessages.setText(mLanguage.getText("no_internet_connection"));

        // Bar is left determinate at zero so a new start begins from an empty bar.
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgress(0);
    }

    private void m_startDownload() {
        // Both buttons are disabled while a download runs, so a second start cannot be requested
        // until it stops or finishes.
        btnUpdate.setEnabled(false);
        btnUpdateFromGooglePlay.setEnabled(false);
        btnCancel.setText(mLanguage.getText("cancel"));

        mProgressBar.setIndeterminate(true);
        // Uses mUpdateController directly, so it relies on the service connection having been made
        // first.
        mUpdateController.startDownloadUpdate();
        progressLayout.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(0);
    }

    private void m_init_whatIsNewViews(View rootView) {
        tvWhatIsNew = (TextView) rootView.findViewById(R.id.tvWhatIsNew);
        lyWhatIsNew = rootView.findViewById(R.id.lyWhatIsNew);
    }

    private void m_init_connectingToUpdateService(View rootView) {
        final Context context = getActivity();
        // On connect the fragment registers itself as the service's client so controller callbacks
        // reach this screen, takes the service's controller and then triggers the check.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
                Log.d("log", "onServiceConnected");
                MyService.LocalBinder binder = (MyService.LocalBinder) serviceBinder;
                mMyService = binder.getServiceInstance(); //Get instance of your service!
                mMyService.registerClient(UpdatePageWhatIsNewFragment.this); //Register in the service as client for callbacks
                mUpdateController = mMyService.getUpdateController();
                mMyService.checkForUpdate();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("log", "onServiceDisconnected");
            }
        };

        Intent intent = new Intent(context, MyService.class);
        // Starting the service as well as binding it lets it keep running after this screen
        // unbinds.
        context.startService(intent);
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE); //Binding to the service!
    }

    private void stopServiceForCheckingUpdate() {
        // Nothing is released when the service never connected.
        if (mMyService != null && mServiceConnection != null) {
            // The service takes back its controller's callbacks, and the binding is released on
            // the context that made it.
            mMyService.registerClient(mMyService);
            getActivity().unbindService(mServiceConnection);
        }
    }

    /**
     * Back does nothing while a required update is pending; otherwise it closes the activity.
     */
    public void onBackPressed() {
        if (!mIsRequired)
            getActivity().finish();
    }
}
