/*
 * Shows an update prompt that talks to a bound MyService and reacts to UpdateController callbacks.
 * onCreateView sets up the views, then starts and binds the service; once connected, this fragment
 * registers as the service's client, takes the service's controller and asks for an update check.
 * Results come back through the UpdateListener methods: an available update shows the update
 * buttons through m_reInitUI_onUpdate, progress callbacks drive the bar, and a finished download
 * opens the system installer. mIsRequired, set by the required-update callbacks, decides whether
 * cancel and back exit the app or just close the screen, and onDestroyView hands the callbacks
 * back to the service and unbinds.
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
import com.talmetec.teleyare.views.animations.OnSwitchAnimationListener;
import com.talmetec.teleyare.views.animations.Switch3DRotateAnimation;

import java.io.File;

public class UpdatePageFragment extends BaseFragment implements UpdateController.UpdateListener
{
  public static final String LANG_THIS_UPDATE_IS_REGULAR = "this_update_is_regular";
  private static final String LANG_THIS_UPDATE_IS_REQUIRE = "this_update_is_require";
  private static final String ARG_IS_REGULAR_UPDATE_MODE = "ARG_IS_REGULAR_UPDATE_MODE";

  /**
   * Read from the arguments in onCreate. It only controls whether the do-not-show checkbox is made
   * visible.
   */
  private boolean                 mExtraIsRegularUpdate;
  private TextView                btnUpdate;
  private View                    btnUpdateFromGooglePlay;
  private ProgressBar             mProgressBar;
  private TextView                tvProgress;
  private UpdateController        mUpdateController;
  /**
   * Becomes true once a required update is reported. After that, cancel exits the whole
   * application and back does nothing.
   */
  private boolean mIsRequired;
  private TextView                btnCancel;
  private View                    progressLayout;
  private UpdateModel mUpdateModel;
  private TextView                tvMessages;
  private CheckBox                chkDoNotShow;
  private View                    loadingView;
  private View lyWhatIsNew;
  private TextView                tvWhatIsNew;
  private ServiceConnection       mServiceConnection;
  /**
   * Null until onServiceConnected runs. stopServiceForCheckingUpdate only unbinds when it is set.
   */
  private MyService               mMyService;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // getArguments() must not be null, which newInstance ensures; a missing key falls back to
    // false.
    mExtraIsRegularUpdate = getArguments().getBoolean(ARG_IS_REGULAR_UPDATE_MODE, false);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView=inflater.inflate(R.layout.fragment_update_page, container, false);
    // Runs first so an outside touch can dismiss the screen until a required update turns that
    // off.
    m_init_dialogMode(rootView);
    // onServiceConnected is delivered on the main thread, so it cannot run before this method has
    // found all the views below.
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
  public void onDestroyView()
  {
    // Pairs with the binding made in onCreateView.
    stopServiceForCheckingUpdate();
    super.onDestroyView();
  }

  @Override
  public void onUpdateRegular(UpdateModel updateModel)
  {
    // Only the cancel label changes here; outside-touch dismissal stays as m_init_dialogMode set
    // it.
    btnCancel.setText(mLanguage.getText("later"));

    m_reInitUI_onUpdate(updateModel, false);
  }

  @Override
  public void onUpdateRequired(UpdateModel updateModel)
  {
    // Stops an outside touch from closing the screen, so the required update can't be skipped that
    // way.
    getActivity().setFinishOnTouchOutside(false);
    mIsRequired = true;

    m_reInitUI_onUpdate(updateModel, true);

    // Applied after m_reInitUI_onUpdate has written the version message, so the whole message
    // turns red.
    tvMessages.setTextColor(Color.RED);
  }

  @Override
  public void onUpdate(UpdateModel updateModel)
  {
  }

  @Override
  public void onUpdateProgress(float progress)
  {
    mProgressBar.setIndeterminate(false);
    // progress is a fraction, and m_init_progressLayout set the bar's max to 1000. For example,
    // 0.4567 gives 456 on the bar and 45% in the label, both truncated.
    int intProgress = (int) (progress * 1000f);
    mProgressBar.setProgress(intProgress);
    tvProgress.setText((int)(progress * 100f) + "%");
  }

  @Override
  public void onUpdateFinishDownload(File downloadedFile)
  {
    progressLayout.setVisibility(View.GONE);

    // hand the downloaded package to the system installer
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.fromFile(downloadedFile),
                          "application/vnd.android.package-archive");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);

    // Re-enabling lets the download or the store button be used again after the installer returns.
    btnUpdate.setEnabled(true);
    btnUpdateFromGooglePlay.setEnabled(true);
  }

  @Override
  public void onUpdateError(int errorCode, boolean isRequire)
  {
    // Passing false keeps the screen open, so the update buttons are re-enabled while the download
    // is stopped and progress is hidden.
    m_stopDownload(false);
    tvMessages.setText(mLanguage.getText("no_internet_connection"));

    ViewManager.getInstance().showMessageErrorForTimeout(tvMessages,
                                           "retry",
                                           new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Retry reuses the service's controller, and the result comes back through these same
        // listener methods.
        mUpdateController.checkForUpdates();
        loadingView.setVisibility(View.VISIBLE);
        tvMessages.setText(mLanguage.getText("checking_for_update"));
      }
    });
  }

  @Override
  public void onAlreadyUpToDate()
  {
    tvMessages.setText(mLanguage.getText("teleyare_is_up_to_date"));
    // The cancel label turns to the "ok" text when the rotation animation reaches its switch
    // point.
    new Switch3DRotateAnimation(btnCancel, 300,
        new OnSwitchAnimationListener()
    {
      @Override
      public void onSwitch(View view)
      {
        btnCancel.setText(mLanguage.getText("ok"));
      }
    }).setStartTime(1000).start();
    loadingView.setVisibility(View.GONE);
  }

  @Override
  public void onUpdateNotAvailableProgress(long downloadedLength)
  {
    // Below 1 MiB the size is shown in whole kilobytes, e.g. 524288 bytes gives 512 KB. From
    // 1048576 up it is shown in megabytes with two decimals, e.g. 1572864 gives 1.50 MB.
    long A_MEGA_BYTE = 1024 * 1024;
    if (downloadedLength < A_MEGA_BYTE)
    {
      int downloadedLengthKB = (int) (downloadedLength / 1024.0);
      tvProgress.setText(String.format("%d KB", downloadedLengthKB));
    }
    else
    {
      float downloadedLengthMB = (float) (downloadedLength / 1024.0 / 1024.0);
      tvProgress.setText(String.format("%.2f MB", downloadedLengthMB));
    }
  }

  @Override
  public void onAlreadyUpdateIsInProgress(UpdateModel updateModel,
                                          boolean isRequiredUpdate,
                                          float progressedDownload)
  {
    // Restores the screen when it reopens while a download is already running: progress is
    // visible, the update buttons are disabled and cancel stops the download. A required update
    // stays as onUpdateRequired left it: not dismissed by touching outside or by back.
    getActivity().setFinishOnTouchOutside(!isRequiredUpdate);
    mIsRequired = isRequiredUpdate;
    m_reInitUI_onUpdate(updateModel, isRequiredUpdate);
    progressLayout.setVisibility(View.VISIBLE);
    // Reuses the progress handler so the saved fraction is drawn and the bar switches to
    // determinate.
    onUpdateProgress(progressedDownload);
    btnUpdate.setEnabled(false);
    btnUpdateFromGooglePlay.setEnabled(false);
    btnCancel.setText(mLanguage.getText("cancel"));
  }

  private void m_init_dialogMode(View rootView)
  {
    getActivity().setFinishOnTouchOutside(true);
  }

  private void m_init_progressLayout(View rootView)
  {
    progressLayout = rootView.findViewById(R.id.progressLayout);

    tvProgress = (TextView) rootView.findViewById(R.id.tvProgress);
    mProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
    // Progress is tracked in thousandths, and the bar stays indeterminate until the first
    // onUpdateProgress.
    mProgressBar.setMax(1000);
    mProgressBar.setProgress(0);
    mProgressBar.setIndeterminate(true);
  }

  /**
   * Creates a controller only when none exists, registers this fragment as its listener and starts
   * a check right away.
   */
  private void m_init_updateController()
  {
    if (mUpdateController == null)
    {
      mUpdateController = new UpdateController(getActivity());
      mUpdateController.setOnUpdateListener(this);
      mUpdateController.checkForUpdates();
    }
  }

  private void m_init_btnCancel(View rootView)
  {
    btnCancel = (TextView) rootView.findViewById(R.id.btnCancel);
    btnCancel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (mIsRequired)
        {
          Social social = Social.getInstance(getActivity());
          social.exitApplication(getActivity());
        }
        else
        {
          // The do-not-show choice is saved only on this path, and only once the controller
          // exists.
          if (mUpdateController != null) mUpdateController.setDoNotShowUpdateForThisVersion(chkDoNotShow.isChecked());
          getActivity().finish();
        }

        // Runs after exit or finish and passes true, so the buttons are not re-enabled on a
        // closing screen; the download is still stopped.
        m_stopDownload(true);
      }
    });
  }

  private void m_init_btnUpdate(View rootView)
  {
    btnUpdate = (TextView) rootView.findViewById(R.id.btnUpdate);
    // Hidden until m_reInitUI_onUpdate shows it for an available update. That method and
    // m_startDownload both read mUpdateController.
    btnUpdate.setVisibility(View.GONE);
    btnUpdate.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        m_startDownload();
      }
    });
  }

  private void m_init_loadingView(View rootView)
  {
    loadingView = rootView.findViewById(R.id.loadingView);
  }

  private void m_init_tvMessages(View rootView)
  {
    tvMessages = (TextView) rootView.findViewById(R.id.tvMessages);
  }

  private void m_init_chkDoNotShow(View rootView)
  {
    chkDoNotShow = (CheckBox) rootView.findViewById(R.id.chkDoNotShow);
    // Outside regular mode, the checkbox keeps whatever visibility the layout gives it.
    if (mExtraIsRegularUpdate)
    {
      chkDoNotShow.setVisibility(View.VISIBLE);
    }
  }

  private void m_init_btnUpdateFromGooglePlay(View rootView)
  {
    btnUpdateFromGooglePlay = rootView.findViewById(R.id.btnUpdateFromGooglePlay);
    btnUpdateFromGooglePlay.setVisibility(View.GONE);
    btnUpdateFromGooglePlay.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ViewManager.getInstance().goUpdateOtherMarkets(getBaseActivity());
      }
    });
  }

  private void m_reInitUI_onUpdate(UpdateModel updateModel, boolean isRequiredUpdate)
  {
    mUpdateModel = updateModel;
    btnUpdate.setEnabled(true);
    btnUpdate.setVisibility(View.VISIBLE);
    btnUpdateFromGooglePlay.setEnabled(true);
    btnUpdateFromGooglePlay.setVisibility(View.VISIBLE);

    String availableUpdateMessage;
    if (isRequiredUpdate) availableUpdateMessage = mLanguage.getText(LANG_THIS_UPDATE_IS_REQUIRE);
    else                  availableUpdateMessage = mLanguage.getText(LANG_THIS_UPDATE_IS_REGULAR);

    loadingView.setVisibility(View.GONE);
    // The version lines need both the language text and a model; otherwise tvMessages keeps its
    // previous text.
    if (availableUpdateMessage != null && updateModel != null)
    {
      // Reads the controller, so this path assumes the service connection has already provided it.
      availableUpdateMessage += "\n" + mLanguage.getText("current_version") + " : " + mUpdateController.getCurrentVersionName();
      availableUpdateMessage += "\n" + mLanguage.getText("new_version") + " : " + updateModel.getLastVersionName();
      tvMessages.setText(availableUpdateMessage);
    }
    if (updateModel != null)
    {
      // The what's-new block appears only for non-empty notes. This method never hides it again,
      // so earlier notes stay until replaced.
      if (updateModel.getWhatIsNew() != null && ! updateModel.getWhatIsNew().equals(""))
      {
        lyWhatIsNew.setVisibility(View.VISIBLE);

        tvWhatIsNew.setText(mLanguage.getText("what_is_new"));
        tvWhatIsNew.append(":\r\n\r\n");
        tvWhatIsNew.append(updateModel.getWhatIsNew());

      }

      // Overrides the VISIBLE set above, so the model decides whether the store button shows.
      if (updateModel.isShowUpdateFromGooglePlay())
      {
        btnUpdateFromGooglePlay.setVisibility(View.VISIBLE);
      } else
      {
        btnUpdateFromGooglePlay.setVisibility(View.GONE);
      }
    }
  }

  private void m_stopDownload(boolean isClosedActivity)
  {
    // When the screen is closing, the buttons are left disabled.
    if (! isClosedActivity)
    {
      btnUpdate.setEnabled(true);
      btnUpdateFromGooglePlay.setEnabled(true);
    }
    if (mUpdateController != null) mUpdateController.stopDownloadingUpdate();
    mProgressBar.setIndeterminate(false);
    mProgressBar.setProgress(0);
    loadingView.setVisibility(View.GONE);
    progressLayout.setVisibility(View.GONE);
  }

  private void m_startDownload()
  {
    // Both buttons are disabled first so a second download can't start while this one runs.
    btnUpdate.setEnabled(false);
    btnUpdateFromGooglePlay.setEnabled(false);
    btnCancel.setText(mLanguage.getText("cancel"));
    mProgressBar.setIndeterminate(true);
    mUpdateController.startDownloadUpdate();
    progressLayout.setVisibility(View.VISIBLE);
    mProgressBar.setProgress(0);
  }

  private void m_init_whatIsNewViews(View rootView)
  {
    tvWhatIsNew = (TextView)rootView.findViewById(R.id.tvWhatIsNew);
    lyWhatIsNew = rootView.findViewById(R.id.lyWhatIsNew);
  }

  private void m_init_connectingToUpdateService(View rootView)
  {
    Context context=getActivity();
    mServiceConnection = new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name,
                                     IBinder serviceBinder) {
        Log.d("log", "onServiceConnected");
        MyService.LocalBinder binder = (MyService.LocalBinder) serviceBinder;
        mMyService = binder.getServiceInstance(); //Get instance of the service
        mMyService.registerClient(UpdatePageFragment.this); //Register this fragment in the service as client for callbacks
        // Takes the controller returned by the service, so cancel, retry and download all act on
        // that same instance.
        mUpdateController = mMyService.getUpdateController();
        // Called after registerClient so the check's results reach this fragment.
        mMyService.checkForUpdate();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
        Log.d("log", "onServiceDisconnected");
      }
    };

    Intent intent = new Intent(context, MyService.class);
    // Starting the service as well as binding it keeps it running after this fragment unbinds,
    // until it is stopped.
    context.startService(intent);
    context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
  }

  private void stopServiceForCheckingUpdate()
  {
    if(mMyService != null && mServiceConnection != null)
    {
      // The service takes back its controller's callbacks, and the binding is released on the
      // context that made it.
      mMyService.registerClient(mMyService);
      getActivity().unbindService(mServiceConnection);
    }
  }

  public static UpdatePageFragment newInstance(boolean isRegularUpdateMode)
  {
    UpdatePageFragment fragment = new UpdatePageFragment();
    Bundle args = new Bundle();
    // The boolean is boxed and stored as a Serializable; onCreate reads it back with getBoolean.
    args.putSerializable(ARG_IS_REGULAR_UPDATE_MODE, isRegularUpdateMode);
    fragment.setArguments(args);
    return fragment;
  }

  public static UpdatePageFragment attach(FragmentManager fm, int frameContentResId, boolean isRegularUpdateMode)
  {
    String FRAGMENT_TAG = UpdatePageFragment.class.getSimpleName();
    UpdatePageFragment fragment =
        (UpdatePageFragment) fm.findFragmentByTag(FRAGMENT_TAG);
    // A fragment already under this tag is returned as is and keeps its original mode, even if
    // isRegularUpdateMode differs.
    if (fragment == null) {
      FragmentTransaction ft = fm.beginTransaction();
      ft.setTransition(FragmentTransaction.TRANSIT_NONE);
      fragment = UpdatePageFragment.newInstance(isRegularUpdateMode);
      ft.replace(frameContentResId, fragment, FRAGMENT_TAG);
      // commit is asynchronous, so the returned fragment may not be attached yet when this method
      // returns.
      ft.commit();
    }
    return fragment;
  }

  public void onBackPressed()
  {
    // a required update keeps the screen open
    if (mIsRequired == false)
    {
      getActivity().finish();
    }

  }

}
