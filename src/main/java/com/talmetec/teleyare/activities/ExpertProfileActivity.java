/*
 * Shows one expert's profile and lets the user request a call, message the expert, mark the expert
 * as a favorite, share the profile and browse comments and attached documents. onCreate binds the
 * views and then m_loadExpertDataFromWebservice picks a source for the expert: a serialized model
 * in the intent, a deep link's expertNum query, a number extra or a uuid extra. Every source ends
 * in m_init_ui_forExpertOf, which fills the header and starts the follow-up requests for comments,
 * gallery attachments and favorite state. mExpert is the shared state that click handlers and
 * header helpers read when they run. The static startActivity overloads build the launching intent
 * with shared-element transitions, and one of them fetches the profile before it opens this
 * screen.
 */
package com.talmetec.teleyare.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.talmetec.teleyare.R;
import com.talmetec.teleyare.adapter.CommentAdapter;
import com.talmetec.teleyare.controllers.ExpertWorkingTimeController;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.caching.UltraBitmapDiskCacheDownloaderController;
import com.talmetec.teleyare.controllers.webservice.CallRequestWebservice;
import com.talmetec.teleyare.controllers.webservice.Command;
import com.talmetec.teleyare.controllers.webservice.ExpertProfileWebService;
import com.talmetec.teleyare.dialogs.AlertDialog;
import com.talmetec.teleyare.dialogs.MessageConversationDialog;
import com.talmetec.teleyare.fragments.GalleryFragment;
import com.talmetec.teleyare.helper.Helper;
import com.talmetec.teleyare.models.ExpertWorkingTimeModel;
import com.talmetec.teleyare.models.FeatureModel;
import com.talmetec.teleyare.models.GalleryModel;
import com.talmetec.teleyare.models.MessageConversationModel;
import com.talmetec.teleyare.models.StructComment;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the working-time listener so the controller created in onCreate can recolour the call
 * button when the expert's working time starts or ends.
 */
public class ExpertProfileActivity extends BaseActivity implements ExpertWorkingTimeController.CalendarListener {


    /**
     * Keys for intent extras. EXPERT and EXPERT_NUMBER are written by the static startActivity;
     * EXPERT, EXPERT_NUMBER, EXPERT_UUID and CAT_ID are read when the activity decides where the
     * profile comes from.
     */
    public static final String EXTRA_EXPERT_PHOTO_LINK = "EXTRA_EXPERT_PHOTO_LINK";
    public static final String EXTRA_EXPERT_NUMBER = "EXTRA_EXPERT_NUMBER";
    public static final String EXTRA_EXPERT = "EXTRA_EXPERT";
    public static final String EXTRA_EXPERT_UUID = "EXTRA_EXPERT_UUID";
    public static final String EXTRA_CAT_ID = "EXTRA_CAT_ID";

    /**
     * Index of the next showcase step, advanced by each tap on the tour. The last step sets it to
     * -1 so the increment that follows brings it back to 0.
     */
    protected int mShowCaseViewCounter = 0;
    protected ShowcaseView mShowcaseView;
    protected View lyExpertInfoBar;

    protected ExpertWorkingTimeController mExpertWorkingTimeController;

    protected View loadingView;
    protected FloatingActionButton btnCall,
            btnCalendar;

    protected UltraBitmapDiskCacheDownloaderController mCacheURLController;

    protected RatingBar ratingBar;
    /**
     * Wall-clock time in milliseconds of the last call request. The starting value 0 plus the 15
     * second window lies far in the past, so the first request is never refused as a duplicate.
     */
    protected long mLastCallRequestTime = 0;
    protected UserModel mExpert;
    protected TextView tvFullName;
    protected TextView tvPrice;
    protected TextView tvCall;
    protected TextView tvComments;
    protected TextView tvTotalRate;
    protected TextView tvShortBio;
    protected ListView listView;
    /**
     * Rebuilt every time a comment response arrives and set as the list adapter.
     */
    protected ArrayAdapter<StructComment> mCommentAdapter;
    /**
     * Stays null until onCreateOptionsMenu runs. setActionProgressBarVisibility checks for that,
     * and the favorite-icon updates wrap their menu access in try blocks.
     */
    protected Menu mMenu;
    protected HeaderListViewHolder mHeaderListViewHolder;


    protected ImageView imgAvatarBehind;
    protected ImageView imgAvatarCircle;
    /**
     * Set from the favorite-state and toggle responses. Until the first response arrives it stays
     * true.
     */
    protected boolean mIsFavorite = true;
    /**
     * Transition names that must match on both sides. The static startActivity pairs the caller's
     * views with these strings, and this screen assigns the same strings to its avatar and name
     * views, so the shared-element animation connects them.
     */
    protected static final String SHARED_ELEMENT_EXPERT_PHOTO = "UserActivity:expertPhoto";
    protected static final String SHARED_ELEMENT_EXPERT_NAME = "UserActivity:expertName";

    /**
     * Window after a call request during which another one is refused; it is measured from
     * mLastCallRequestTime.
     */
    protected static final long CALL_REQUEST_TIME = 15000; // time in milliseconds

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps that follow run in a fixed order. mExpert is read before the header is built
        // because the HeaderListViewHolder constructor uses it. All views are bound before the
        // expert is loaded because loading hides and fills them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_profile);

        // Null when the screen is opened by number, uuid or web link. In those cases a webservice
        // response sets it later.
        mExpert = (UserModel) getIntent().getSerializableExtra(EXTRA_EXPERT);
        initActionBar();

        // Shared bitmap downloader with a disk cache. m_init_expertPhotoUI uses it for the avatar.
        mCacheURLController = UltraBitmapDiskCacheDownloaderController.getInstance(G.DIR_CACHE);
        // Built from the server time and registered before any UI work, because
        // m_init_ui_forExpertOf and the call checks query it for the expert's state.
        mExpertWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);
        mExpertWorkingTimeController.addOnCalendarListener(this);

        ratingBar = (RatingBar) findViewById(R.id.expertRatingBar);
        tvCall = (TextView) findViewById(R.id.tvCall);
        tvComments = (TextView) findViewById(R.id.tvComment);
        tvShortBio = (TextView) findViewById(R.id.tvExpertSummary);
        tvTotalRate = (TextView) findViewById(R.id.tvTotalRate);
        loadingView = findViewById(R.id.loadingView);

        // The list and its header have to exist before the expert is rendered, since
        // m_init_ui_forExpertOf writes into mHeaderListViewHolder.
        m_init_listView();

        // other UIs
        m_init_btnCalendar();
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        m_init_imgAvatar();
        tvFullName = (TextView) findViewById(R.id.tvFullName);
        // Uses the same transition name the launching screen put in its Pair, so the name view
        // animates in from the previous screen.
        ViewCompat.setTransitionName(tvFullName, SHARED_ELEMENT_EXPERT_NAME);

        m_init_btnCall();
        m_init_btnMessages();


        // load expert data from web service or set expert from getIntent()
        m_loadExpertDataFromWebservice();
    }

    @Override
    public void onBackPressed() {
        // The back key first closes an open showcase tour and leaves the activity only when no
        // tour is showing.
        if (mShowcaseView != null && mShowcaseView.isShowing()) {
            mShowcaseView.hide();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_expert_profile, menu);
        // Kept so later favorite responses can swap the item's icon or its progress action view.
        mMenu = menu;

        //language
        menu.findItem(R.id.action_help).setTitle(mLanguage.getText("help"));

        // Guest users have no favorite list, so the item is hidden.
        if (Social.getInstance(ExpertProfileActivity.this).isGuestMode()) {
            menu.findItem(R.id.action_favorite).setVisible(false);
        }

        // The favorite state is requested here as well as in m_init_ui_forExpertOf because either
        // one may run first. When the expert is still loading, mExpert is null and only the later
        // request is sent.
        if (mExpert != null) {
            m_makeRequestForGetFavoriteStateOfExpert(mExpert.uuid);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The method returns true for every item, including ids it does not handle.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_help:
                m_init_showCaseView();
                break;
            case R.id.action_share:
                m_onActionShareClick();
                break;
            case R.id.action_favorite:
                m_makeRequestForAddOrRemoveFromFavoriteList();
                break;
        }
        return true;
    }

    /**
     * Controller callback for when the expert's working time begins. The button colour comes from
     * the controller's current state and is not fixed to the online colour.
     */
    @Override
    public void onOnlineExpert(UserModel expert) {
        m_init_btnCallColors(expert);
        ViewManager.getInstance().showMessage_startWorkingTimeOfExpert(btnCall);
    }

    /**
     * Callback for when the working time ends. As with the online case, the colour is read back
     * from the controller.
     */
    @Override
    public void onOfflineExpert(UserModel expert) {
        m_init_btnCallColors(expert);
        ViewManager.getInstance().showMessage_finishWorkingTimeOfExpert(btnCall);
    }

    /**
     * While a favorite request is running, the favorite item shows a progress layout as its action
     * view. Clearing the action view brings the icon back. Nothing happens before the menu exists.
     */
    private void setActionProgressBarVisibility(boolean visible) {
        if (mMenu != null) {
            if (visible) {
                mMenu.findItem(R.id.action_favorite).setActionView(R.layout.action_layout_progress);
            }
            else {
                mMenu.findItem(R.id.action_favorite).setActionView(null);
            }
        }
    }

    /**
     * Runs the checks in order and acts on the first one that matches. The confirmation dialog
     * appears only when every check passes, and only its positive button sends the request. The
     * message dialog routes its call action through this method too.
     */
    private void onCallClick() {
        // check internet connection
        if (!isNetworkAvailable(ExpertProfileActivity.this)) {
            ViewManager.getInstance().showMessage_notInternetAccessDialog(btnCall, mLanguage.getText("call"));
        }
        // call request already sent
        else if (m_isCallRequestAlreadySent()) {
            // Refused while the 15 second window after the previous request is still open. See
            // m_isCallRequestAlreadySent.
            ViewManager.getInstance().showMessage_callRequestAlreadySent(btnCall);
        }
        // expert of immediately off
        else if (mExpertWorkingTimeController.isExpertImmediatelyOff(mExpert)) {
            ViewManager.getInstance().showMessage_expertIsImmediatelyOff(btnCall, mExpert);
        }
        // expert offline
        else if (!mExpertWorkingTimeController.isExpertOnline(mExpert)) {
            // Unlike the other messages, this one is shown with the activity as its anchor and not
            // the call button.
            ViewManager.getInstance().showMessage_expertIsOffline(this, mExpert);
        }
        // off day of expert
        else if (mExpertWorkingTimeController.isExpertImmediatelyOff(mExpert)) {
            ViewManager.getInstance().showMessage_expertIsOffDay(btnCall, mExpert);
        }
        // guest mode
        else if (Social.getInstance(ExpertProfileActivity.this).isGuestMode()) {
            // In guest mode the login screen opens and no call request is made.
            LoginActivity.startActivity(ExpertProfileActivity.this);
        }
        else {
            // show dialog about that costFor1min and maximumTimeCall of this user with his offer!
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExpertProfileActivity.this);
            alertDialog.setTitle(mLanguage.getText(m_getCallTitleDialog()) + "");
            // The user's credit and the expert's per-minute price give the longest affordable
            // call. For example, a credit of 500 at a price of 10 gives 50 minutes.
            String maximumLengthToCallToExpert = m_getMaximumLengthToCallToExpert(Social.getInstance(getBaseContext()).getCredit(), mExpert.getPrice());
            // The translated explanation and the computed maximum length are separated by a blank
            // line.
            alertDialog.setMessage(mLanguage.getText("user_dialog_message") + "\n\n" + maximumLengthToCallToExpert);
            alertDialog.setPositiveButton(mLanguage.getText("yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    m_makeRequestForCall();
                }
            });
            alertDialog.setNegativeButton(mLanguage.getText("no"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Adds the profile header to the list before any adapter is set, so the header shows above the
     * comments. lyExpertInfoBar is looked up here because the loading path hides it before any
     * expert is known.
     */
    private void m_init_listView() {
        listView = (ListView) findViewById(R.id.recyclerView);
        // The holder's constructor reads mExpert to build the feature rows and the description
        // line. That is why this runs after mExpert has been read from the intent.
        mHeaderListViewHolder = new HeaderListViewHolder(listView);
        listView.addHeaderView(mHeaderListViewHolder.getRootView());
        lyExpertInfoBar = findViewById(R.id.lyExpertInfoBar);
    }

    private void m_init_imgAvatar() {
        imgAvatarCircle = (ImageView) findViewById(R.id.imgAvatarCircle);
        // Both avatar views share this listener. It reads mExpert when tapped, so it always opens
        // the photo of the most recently loaded expert, passing the same link as both arguments.
        View.OnClickListener onAvatarClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoViewActivity.startActivity(
                        ExpertProfileActivity.this,
                        Uri.parse(mExpert.getProfileImageIDLinks()),
                        Uri.parse(mExpert.getProfileImageIDLinks())
                );
            }
        };
        imgAvatarCircle.setOnClickListener(onAvatarClick);
        imgAvatarBehind = (ImageView) findViewById(R.id.imgAvatarBehind);
        imgAvatarBehind.setOnClickListener(onAvatarClick);

        ViewCompat.setTransitionName(imgAvatarCircle, SHARED_ELEMENT_EXPERT_PHOTO);
        // The fade-down animation plays on every create, whether or not a photo is ready.
        imgAvatarBehind.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_fade_down));

        // When a model came with the intent, the photo loads right away. Otherwise
        // m_init_ui_forExpertOf loads it once the profile arrives.
        if (mExpert != null) {
            if (mExpert.getProfileImageIDLinks() != null) {
                m_init_expertPhotoUI(mExpert.getProfileImageIDLinks());
            }
        }
    }

    private void m_init_btnMessages() {
        findViewById(R.id.btnMessages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the conversation with the current expert. Its call action goes through the
                // same checks as the call button.
                MessageConversationDialog messageConversationDialog=new MessageConversationDialog(ExpertProfileActivity.this,mExpert) {
                    @Override
                    public void onUserCallClick(MessageConversationModel messageConversationModel) {
                        onCallClick();
                    }
                };
                messageConversationDialog.show();
            }
        });
    }


    // init User Interface with this expert
    protected void m_init_ui_forExpertOf(UserModel expert) {
        // May run twice for one screen: first with the intent's model and then with the full
        // profile. Each run re-renders the header, rebuilds the feature rows and repeats the
        // favorite, comment and gallery requests. The first steps show the views that the loading
        // path hid.
        loadingView.setVisibility(View.GONE);
        lyExpertInfoBar.setVisibility(View.VISIBLE);
        tvFullName.setVisibility(View.VISIBLE);
        tvShortBio.setVisibility(View.VISIBLE);
        mToolbar.setVisibility(View.VISIBLE);

        // Stored before anything else reads it, so click handlers and header helpers such as the
        // description line see this expert.
        mExpert = expert;
        tvCall.setText(ViewManager.getInstance().getFormattedTextOfCallCount(mLanguage, expert.getCountCalls()));
        tvFullName.setText(expert.getFullName());
        tvShortBio.setText(expert.getShortBio());

        // A null or empty bio hides the about-me section. Otherwise the bio text is shown in it.
        if (expert.getBio() == null || expert.getBio().equals("")) {
            mHeaderListViewHolder.lyAboutMe.setVisibility(View.GONE);
        }
        else {
            mHeaderListViewHolder.tvAboutMeContent.setText(expert.getBio());
        }

        // The feature rows follow the expert shown; the header built them from the intent's model
        // only.
        mHeaderListViewHolder.mLyFeatures.removeAllViews();
        mHeaderListViewHolder.m_generateFeaturesUIs(expert.getFeatures());

        // A rate count of 12 is shown as "(12)".
        tvTotalRate.setText(String.format("(%d)", expert.getCountRates()));
        tvPrice.setText(
                ViewManager.getInstance().getFormattedExpertPrice(mLanguage, expert)
        );
        ratingBar.setRating(expert.getAverageRate());
        m_init_expertPhotoUI(expert.getProfileImageIDLinks());


        // The tour starts by itself only on the first profile view recorded in the default
        // preferences, because that check also clears the flag.
        if (m_isFirstShowingUserProfile()) {
            m_init_showCaseView();
        }

        // Registration lets the controller fire onOnlineExpert and onOfflineExpert for this
        // expert. The colour is then set once from the current state.
        mExpertWorkingTimeController.registerExpertForOnlineOfflineStates(expert);
        m_init_btnCallColors(expert);


        // Guests have no favorites, so no state request is made for them.
        if (!Social.getInstance(this).isGuestMode()) {
            // check for favorite ( add/remove button )
            m_makeRequestForGetFavoriteStateOfExpert(expert.uuid);
        }

        // make a webservice for comments for this expert
        m_makeRequestForComments(expert);
        // Attachments are requested by uuid. The gallery section stays hidden until they are
        // parsed and handed to the fragment.
        m_makeRequestForDocumentGallery(expert.uuid);

        findViewById(R.id.lyRoot).setVisibility(View.VISIBLE);

        // The expert-code text is filled from a translated format. The description line is
        // evaluated again now that mExpert is set, because the header first built it with no
        // expert.
        mHeaderListViewHolder.btnExpertCode.setText(String.format(mLanguage.getText("format_expert_code"), expert.getExpertNumber()));
        mHeaderListViewHolder.m_init_tvNavidNet();
    }

    /**
     * While a download starts, both avatar views show the default avatar. When the bitmap arrives,
     * it is set on both. Progress and errors leave the current image as it is.
     */
    private void m_init_expertPhotoUI(String userPhotoLink) {
        mCacheURLController.get(userPhotoLink, new UltraBitmapDiskCacheDownloaderController.UltraBitmapDiskCacheURLControllerListener() {
            @Override
            public void onDownloading(float percent) {
            }

            @Override
            public void onFinish(String url, Bitmap cachedBitmap, boolean isDownloaded) {
                imgAvatarBehind.setImageBitmap(cachedBitmap);
                imgAvatarCircle.setImageBitmap(cachedBitmap);
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onStartingDownload(String url) {
                imgAvatarBehind.setImageResource(R.drawable.ic_def_avatar_male);
                imgAvatarCircle.setImageResource(R.drawable.ic_def_avatar_male);
            }
        });
    }

    private void m_init_btnCall() {
        btnCall = (FloatingActionButton) findViewById(R.id.btnCall);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCallClick();
            }
        });
    }

    /**
     * The online, offline, busy and off-day states pick their colours. Any other value leaves
     * the current tint unchanged.
     */
    private void m_init_btnCallColors(UserModel expert) {
        // The state comes from the controller for the given expert and picks one of four colour
        // lists.
        int expertState = mExpertWorkingTimeController.getStateOfExpert(expert);
        switch (expertState) {
            case ExpertWorkingTimeModel.EXPERT_STATE_ONLINE:
                btnCall.setBackgroundTintList(getResources().getColorStateList(R.color.onlineState));
                break;
            case ExpertWorkingTimeModel.EXPERT_STATE_OFFLINE:
                btnCall.setBackgroundTintList(getResources().getColorStateList(R.color.offlineState));
                break;
            case ExpertWorkingTimeModel.EXPERT_STATE_BUSY:
                btnCall.setBackgroundTintList(getResources().getColorStateList(R.color.busyState));
                break;
            case ExpertWorkingTimeModel.EXPERT_STATE_OFF_DAY:
                btnCall.setBackgroundTintList(getResources().getColorStateList(R.color.offDayState));
                break;
        }
    }

    /**
     * Applies translations to the header view and fills the comment count when an expert is known.
     */
    private void m_init_language(View listViewHeader) {
        initLanguage(listViewHeader);
        if (mExpert != null) {
            m_init_CommentCount(mExpert.getCountComments());
        }

    }

    private void m_init_CommentCount(int commentCount) {
        // A count of zero leaves both labels as they were. For 7 the badge shows "7" and the
        // header shows the translated comments label followed by "(7)", built from the badge text.
        if (commentCount != 0) {
            tvComments.setText(String.format("%d", commentCount));
            mHeaderListViewHolder.tvCommentsHeader.setText(mLanguage.getText("comments") + " (" + tvComments.getText() + ")");
        }
    }

    private void m_init_btnCalendar() {
        btnCalendar = (FloatingActionButton) findViewById(R.id.btnCalendar);
        btnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mExpert is read at tap time, so the calendar opens for whichever expert is
                // loaded at that moment.
                CalendarActivity.startActivity(ExpertProfileActivity.this, mExpert);

            }
        });
    }


    /**
     * Starts the tour on the call button. Each tap moves on: step 0 goes to the calendar, 1 to the
     * favorite item, 2 to the call count, 3 to the price with a close label, and 4 hides the tour.
     * A guest at step 1 skips the favorite and falls through to the call-count step, ending at 3
     * after the increment.
     */
    protected void m_init_showCaseView() {
        mShowcaseView = new ShowcaseView
                .Builder(ExpertProfileActivity.this)
                .setTarget(new ViewTarget(findViewById(R.id.btnCall)))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (mShowCaseViewCounter) {
                            case 0:
                                mShowcaseView.setShowcase(new ViewTarget(R.id.btnCalendar, ExpertProfileActivity.this), true);

                                mShowcaseView.setContentTitle(mLanguage.getText("calendar"));
                                mShowcaseView.setContentText(mLanguage.getText("calendar_button_help"));
                                break;


                            case 1:
                                if (!Social.getInstance(getApplicationContext()).isGuestMode()) {
                                    mShowcaseView.setShowcase(new ViewTarget(R.id.action_favorite, ExpertProfileActivity.this), true);
                                    mShowcaseView.setContentTitle(mLanguage.getText("favorite"));
                                    mShowcaseView.setContentText(mLanguage.getText("favorite_button_help"));
                                    break;
                                }
                                else {
                                    // No break here: for guests the count is moved past the
                                    // favorite step and control falls into the call-count case,
                                    // which then counts as the step shown.
                                    mShowCaseViewCounter++;
                                }
                            case 2:
                                mShowcaseView.setShowcase(new ViewTarget(tvCall), true);

                                mShowcaseView.setContentTitle(mLanguage.getText("call_count"));
                                mShowcaseView.setContentText(mLanguage.getText("call_count_content_help"));
                                break;
                            case 3:
                                mShowcaseView.setShowcase(new ViewTarget(tvPrice), true);

                                mShowcaseView.setContentTitle(mLanguage.getText("expert_price"));
                                mShowcaseView.setContentText(mLanguage.getText("price_content_help"));
                                mShowcaseView.setButtonText(mLanguage.getText("close"));

                                break;
                            case 4:
                                mShowcaseView.hide();
                                // Set to -1 so the increment below leaves 0, and a later tour
                                // starts from the first step.
                                mShowCaseViewCounter = -1;
                                break;
                        }
                        mShowCaseViewCounter++;

                    }
                })
                .setStyle(R.style.AppTheme_ShowCaseView)
                .setContentTitle(mLanguage.getText("call"))
                .setContentText(mLanguage.getText("call_button_help"))
                .build();
        // The button label is set after build, and the price step later changes it to the close
        // text.
        mShowcaseView.setButtonText(mLanguage.getText("next"));
    }

    /**
     * Returns null when the expert has no languages or an empty array. The feature builder skips a
     * null view.
     */
    private View m_buildView_forExpertLanguage() {
        View languageFeatureView = null;
        String[] values = mExpert.getLanguage();
        if (values != null) {
            if (values.length != 0) {
                languageFeatureView = m_buildView(ExpertProfileActivity.this, m_getExpertLanguageText(), values);
            }
        }
        return languageFeatureView;
    }

    /**
     * Inflates one feature row: a translated title and a flow of value chips. It is inflated
     * against the content root without attaching, so layout params resolve while the caller stays
     * the one that adds the row. Blank values are skipped.
     */
    private View m_buildView(Context context, String title, String[] values) {
        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        View rootView = LayoutInflater.from(ExpertProfileActivity.this).inflate(R.layout.item_fearture_runtime_inflating_flow_layout, viewGroup, false);

        TextView tvTitle = (TextView) rootView.findViewById(R.id.tvFeatureTitle);
        tvTitle.setText(mLanguage.getText(title));

        FlowLayout rtLayout = (FlowLayout) rootView.findViewById(R.id.flowLayout);

        // On API 17 and later, a right-to-left configuration right-aligns the chips and lays them
        // out right to left. Older versions keep the default direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                rtLayout.setGravity(Gravity.RIGHT);
                rtLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }


        for (String v : values) {
            if (!v.trim().equals("")) {
                TextView tvValues = (TextView) LayoutInflater.from(ExpertProfileActivity.this).inflate(R.layout.item_fearture_runtime_inflating, rtLayout, false);
                String featureText;
                // A value made only of digits is shown as a number, so "007" becomes "7". Any
                // other value, including one with surrounding spaces, is looked up as a language
                // key. A digit string beyond int range makes parseInt throw; inside
                // m_generateFeaturesUIs that exception is caught and the remaining rows are not
                // built.
                if (v.matches("^[0-9]*$")) {
                    featureText = String.format("%d", Integer.parseInt(v));
                }
                else {
                    featureText = mLanguage.getText(v);
                }
                tvValues.setText(featureText);
                rtLayout.addView(tvValues);
            }
        }

        return rootView;
    }

    // runtime inflating language feature similar to features
    private View m_buildView_inLinearLayout(Context context, String title, String[] values) {
        // linear layout
        LinearLayout rtLayout = new LinearLayout(context);
        // Builds a horizontal row with "title : " followed by one text view that joins the values
        // with " , ". The value view is added only when at least one value is not blank.
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rtLayout.setLayoutParams(layoutParams);
        rtLayout.setOrientation(LinearLayout.HORIZONTAL);

        // title textView
        TextView tvTitle = new TextView(context);
        LinearLayout.LayoutParams layoutParamsForTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
        layoutParamsForTitle.setMargins(5, 5, 5, 5);
        tvTitle.setLayoutParams(layoutParamsForTitle);
        tvTitle.setText(mLanguage.getText(title) + " : ");
        tvTitle.setPadding(10, 10, 10, 10);

        rtLayout.addView(tvTitle);

        // values textView
        TextView tvValues = (TextView) LayoutInflater.from(ExpertProfileActivity.this).inflate(R.layout.item_fearture_runtime_inflating, rtLayout, false);

        // Every non-blank value is added with the separator in front of it. For values {"3", "",
        // "x"} this gives " , 3 , " plus the text for x; cutting off the leading separator leaves
        // "3 , " plus that text.
        String featureText = "";
        String SPLITTER = " , ";
        for (String v : values) {
            if (!v.trim().equals("")) {
                if (v.matches("^[0-9]*$")) {
                    featureText = featureText + SPLITTER + String.format("%d", Integer.parseInt(v));
                }
                else {
                    featureText = featureText + SPLITTER + mLanguage.getText(v);
                }
            }
        }
        // When all values are blank, the text stays empty, no longer than the separator, so only
        // the title is added.
        if (featureText.length() > SPLITTER.length()) {
            featureText = featureText.substring(SPLITTER.length());

            tvValues.setText(featureText);
            rtLayout.addView(tvValues);
        }

        return rtLayout;
    }

    /**
     * Returns true only the first time it is called on a device. The same call stores false
     * through apply, so every later call returns false.
     */
    private boolean m_isFirstShowingUserProfile() {
        boolean isFirstRunOfUserProfile = false;
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String IS_FIRST_RUN_OF_USER_PROFILE = "isFirstRunOfUserProfile";

        if (sharedpreferences.getBoolean(IS_FIRST_RUN_OF_USER_PROFILE, true)) {
            sharedpreferences.edit().putBoolean(IS_FIRST_RUN_OF_USER_PROFILE, false).apply();
            isFirstRunOfUserProfile = true;
        }
        else {
            isFirstRunOfUserProfile = false;
        }
        return isFirstRunOfUserProfile;
    }

    private boolean m_isCallRequestAlreadySent() {
        // Example: mLastCallRequestTime 100000 and now 110000 gives 115000 > 110000, so the request
        // counts as already sent. From 115000 on it returns false.
        return mLastCallRequestTime + CALL_REQUEST_TIME > new Date().getTime();
    }

    /**
     * Computes credit divided by the per-minute cost, with a cost of 0 treated as 1 and negative
     * results clamped to 0. Below 60 minutes the text uses the minute format. For example, 150
     * credit at 2 per minute gives 75 minutes, which is shown as 1 hour and 15 minutes.
     */
    private String m_getMaximumLengthToCallToExpert(long credit, int costPerMin) {
        String rtValue;

        double maxLengthCallInMin = (double) credit / (costPerMin == 0 ? 1 : costPerMin);
        if (maxLengthCallInMin < 0) {
            maxLengthCallInMin = 0;
        }

        if (maxLengthCallInMin < 60) {
            String format = mLanguage.getText("format_max_call_length_in_min");
            rtValue = String.format(format, (int) maxLengthCallInMin);
        }
        else {
            String format = mLanguage.getText("format_max_call_length_in_hours");
            int hour = (int) (maxLengthCallInMin / 60);
            // The fractional part is dropped: 75.9 minutes gives 1 hour and 15 minutes.
            int min = (int) (maxLengthCallInMin % 60);
            rtValue = String.format(format, hour, min);
        }
        return rtValue;
    }

    // loads expert profile from the intent or from the webservice and inits UI
    private void m_loadExpertDataFromWebservice() {

        // Sources are tried in a fixed order: the serialized model, then a VIEW-action link, then
        // the number extra, then the uuid extra. If none applies, the not-found dialog is shown.
        Bundle extras = getIntent().getExtras();

        if (mExpert != null) {
            m_loadExpertProfile_byExpertModel(mExpert);
        }
        else {
            // The header parts and the toolbar stay hidden until a profile arrives, and
            // m_init_ui_forExpertOf shows them again.
            lyExpertInfoBar.setVisibility(View.GONE);
            tvFullName.setVisibility(View.GONE);
            tvShortBio.setVisibility(View.GONE);
            mToolbar.setVisibility(View.GONE);

            if (m_isExtraWebLink()) {
                Intent intent = getIntent();
                // A web link carries the expert number as the expertNum query parameter, for
                // example a link ending in ?expertNum=1234.
                String expertNumber = intent.getData().getQueryParameter("expertNum");
                m_loadExpertProfile_byExpertNumber(expertNumber);
            }
            else if (m_isExtraExpertNumber(extras)) {
                String expertNumberExtra = extras.getString(EXTRA_EXPERT_NUMBER);
                m_loadExpertProfile_byExpertNumber(expertNumberExtra);
            }
            else if (m_isExtraUuid(extras)) {
                // The category defaults to 0 and the uuid to an empty string when the extras lack
                // them.
                int catID = extras.getInt(EXTRA_CAT_ID, 0);
                String expertUUID = extras.getString(EXTRA_EXPERT_UUID, "");
                m_loadExpertProfile_byExpertUuid(expertUUID, catID);
            }
            else {
                m_showNotFoundExpertMessage();
            }
        }
    }

    /**
     * Loads the profile by category and uuid. On success it renders the expert and hides a
     * please-wait dialog. On failure it removes the loading view and shows a timeout message.
     */
    private void m_loadExpertProfile_byExpertUuid(String expertUUID, int catID) {
        ExpertProfileWebService expertProfileWebService = new ExpertProfileWebService(this);
        expertProfileWebService.makeRequestForExpertProfile(catID, expertUUID, new ExpertProfileWebService.OnWebServiceExpertListener() {
            @Override
            public void onReceiveUserProfile(UserModel expertProfile) {
                mExpert = expertProfile;
                m_init_ui_forExpertOf(mExpert);
                ViewManager.getInstance().hidePleaseWaitDialog();
            }

            @Override
            public void onNotFoundExpert() {
                m_showNotFoundExpertMessage();
            }

            @Override
            public void onFail(Exception e) {
                loadingView.setVisibility(View.GONE);
                ViewManager.getInstance().showMessageErrorForTimeout(tvShortBio);
            }
        });
    }

    /**
     * Loads the profile by expert number with the application context. The callbacks match the
     * uuid path except that no please-wait dialog is hidden.
     */
    private void m_loadExpertProfile_byExpertNumber(String expertNumber) {
        ExpertProfileWebService expertProfileWebService;
        ExpertProfileWebService.OnWebServiceExpertListener onWebServiceExpertListener;
        expertProfileWebService = new ExpertProfileWebService(getApplicationContext());
        onWebServiceExpertListener = new ExpertProfileWebService.OnWebServiceExpertListener() {
            @Override
            public void onReceiveUserProfile(UserModel expertProfile) {
                mExpert = expertProfile;

                m_init_ui_forExpertOf(mExpert);
            }

            @Override
            public void onNotFoundExpert() {
                m_showNotFoundExpertMessage();
            }

            @Override
            public void onFail(Exception e) {
                loadingView.setVisibility(View.GONE);
                ViewManager.getInstance().showMessageErrorForTimeout(tvShortBio);
            }
        };
        expertProfileWebService.makeRequestForExpertProfile(expertNumber, onWebServiceExpertListener);
    }

    /**
     * The intent's model is rendered at once. When it carries no features, the full profile is
     * fetched by category and uuid and rendered again on arrival. A failure of that second request
     * keeps the partial profile on screen.
     */
    private void m_loadExpertProfile_byExpertModel(UserModel expertModel) {
        // expert from getIntent extras
        loadingView.setVisibility(View.GONE);
        m_init_ui_forExpertOf(expertModel);

        // if expert has no features, request the full profile
        if (expertModel.getFeatures().size() == 0) {
            new ExpertProfileWebService(getApplication()).makeRequestForExpertProfile(expertModel.getCategoryID(), expertModel.uuid, new ExpertProfileWebService.OnWebServiceExpertListener() {
                @Override
                public void onReceiveUserProfile(UserModel expertProfile) {
                    mExpert = expertProfile;
                    m_init_ui_forExpertOf(mExpert);
                    ViewManager.getInstance().hidePleaseWaitDialog();
                }

                @Override
                public void onNotFoundExpert() {
                    m_showNotFoundExpertMessage();
                }

                @Override
                public void onFail(Exception e) {
                }
            });
        }
    }

    /**
     * The dialog's button finishes the activity, because there is no profile to show.
     */
    private void m_showNotFoundExpertMessage() {
        ViewManager.getInstance().showNotFoundExpertDialog(ExpertProfileActivity.this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * True when the extras hold an expert number string, even an empty one.
     */
    private boolean m_isExtraExpertNumber(Bundle extras) {
        String expertNumberExtra = extras.getString(EXTRA_EXPERT_NUMBER);
        return expertNumberExtra != null;
    }

    /**
     * A launch with the VIEW action counts as a web link whatever its extras hold.
     */
    private boolean m_isExtraWebLink() {
        String action = getIntent().getAction();
        return Intent.ACTION_VIEW.equals(action);
    }

    private boolean m_isExtraUuid(Bundle extras) {
        // True when the extras hold a uuid string.
        return extras.getString(EXTRA_EXPERT_UUID) != null;
    }

    private void m_makeRequestForComments(UserModel expert) {
        // Clears the old adapter first, so comments from an earlier render do not stay while new
        // ones load.
        listView.setAdapter(null);
        String expertUUID = expert.uuid;
        Log.i("LOG", "expert uuid for comments = " + expertUUID);
        // An expert with no comments gets no request. Only the please-wait row in the header is
        // hidden.
        if (expert.getCountComments() == 0) {
            mHeaderListViewHolder.lyPleaseWait.setVisibility(View.GONE);
            return;
        }
        // On success the header count is taken from the number of comments received, which
        // replaces the count from the profile.
        Command.getComments(getApplicationContext(), expertUUID, new Command.OnWebserviceCommentListener() {
            @Override
            public void onReceiveComments(ArrayList<StructComment> comments) {
                mHeaderListViewHolder.lyPleaseWait.setVisibility(View.GONE);
                m_init_CommentCount(comments.size());
                // The adapter's photo tap opens the commenter's photo in the viewer, passing the
                // same link twice.
                mCommentAdapter = new CommentAdapter(ExpertProfileActivity.this,comments) {
                    @Override
                    public void onUserPhotoClick(StructComment comment, ImageView imgUserPhoto) {

                        PhotoViewActivity.startActivity(
                                ExpertProfileActivity.this,
                                Uri.parse(comment.userPhotoLink),
                                Uri.parse(comment.userPhotoLink)
                        );
                    }
                };
                listView.setAdapter(mCommentAdapter);
            }

            @Override
            public void onFail(Exception e) {
                // On failure a timeout message is shown on the call button, and the please-wait
                // row stays visible.
                ViewManager.getInstance().showMessageErrorForTimeout(btnCall);
            }
        });
    }

    /**
     * Shows the progress view on the favorite item, then asks for the user's profile of this
     * expert. The answer sets mIsFavorite and the on or off icon. When the menu does not exist
     * yet, the icon update throws inside the try and is dropped.
     */
    private void m_makeRequestForGetFavoriteStateOfExpert(String expertUUID) {
        setActionProgressBarVisibility(true);
        Command.getProfileUser(getApplicationContext(), Social.getInstance(ExpertProfileActivity.this.getBaseContext()).getUserUuid(), expertUUID, new Command.ProfileUserWebServiceListener() {
            @Override
            public void onFavoriteState(String expertUuid, boolean isFavorite) {
                setActionProgressBarVisibility(false);
                // favorite UI
                mIsFavorite = isFavorite;
                Log.i("LOG", "isFavorited" + mIsFavorite);
                if (mIsFavorite) {
                    try {
                        mMenu.findItem(R.id.action_favorite).setIcon(R.mipmap.ic_favorite_on);
                        mIsFavorite = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        mMenu.findItem(R.id.action_favorite).setIcon(R.mipmap.ic_favorite_off);
                        mIsFavorite = false;
                    } catch (Exception e) {
                    }
                }
            }

        });
    }

    /**
     * Fetches the expert's attachments with a GET request whose result is cached for 30 minutes.
     * Each JSON entry becomes a GalleryModel with absolute links and a document type. The list
     * reaches the header only through the gallery fragment's onInit callback, which is set here.
     */
    private void m_makeRequestForDocumentGallery(String expertUUID) {
        ModuleWebservice module = new ModuleWebservice(getApplicationContext());
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean isFromCache) {
                Log.w("LOG", "Webservice Categories Data: " + data);
                Log.i("GAL", data);
                List<GalleryModel> documentGalleryList = new ArrayList<GalleryModel>();
                // A null response leaves the list empty, so the documents section is hidden once
                // the fragment initializes.
                if (data != null) {
                    try {
                        // If parsing fails partway, the entries already parsed are kept and the
                        // rest are skipped.
                        JSONArray jsonArray = new JSONArray(data);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            GalleryModel galleryModel = new GalleryModel();

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Relative paths get the base URL prepended. Only values starting with
                            // "http:" or "https:" are kept as they are.
                            String fileAddress = m_getAbsoluteURL(jsonObject.getString("fileAddress"));
                            String thumbnail = m_getAbsoluteURL(jsonObject.getString("thumbnail"));
                            String mime = jsonObject.getString("mime");

                            galleryModel.setMainSourceLink(fileAddress);
                            galleryModel.setThumbnailPhotoLink(thumbnail);
                            // 0 = image, 1 = video, 2 = pdf
                            int documentType = 0;
                            // The mime check is case-insensitive. A mime naming none of image,
                            // video or pdf keeps type 0.
                            if (mime.toLowerCase().contains("image"))
                                documentType = 0;
                            else if (mime.toLowerCase().contains("video"))
                                documentType = 1;
                            else if (mime.toLowerCase().contains("pdf"))
                                documentType = 2;

                            galleryModel.setDocumentType(documentType);

                            documentGalleryList.add(galleryModel);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("GAL", "error in parsing json : " + e.getMessage());
                    }
                }


                // The list is handed over when the fragment reports onInit, because the fragment
                // added in the header commits asynchronously and may not be ready when the
                // response arrives.
                mHeaderListViewHolder.mGalleryFragment.setOnGalleryFragmentListener(new GalleryFragment.OnGalleryFragmentListener() {
                    @Override
                    public void onItemClick(int position) {

                    }

                    @Override
                    public void onInit() {
                        mHeaderListViewHolder.m_init_documentGallery(documentGalleryList);
                    }
                });

            }

            // Prefixes G.BASE_URL to any non-null value that does not start with "http:" or
            // "https:". For example, "files/a.jpg" becomes G.BASE_URL followed by "files/a.jpg". A
            // null value is returned as it is.
            private String m_getAbsoluteURL(String url) {
                if (url == null || url.startsWith("http:") || url.startsWith("https:"))
                    return url;
                return G.BASE_URL + url;
            }

            @Override
            public void onFail(Exception e) {

            }
        };


        // The expert uuid travels in the URL path, so the argument list stays empty.
        ArrayList<NameValuePair> params = new ArrayList<>();
        module.url(G.BASE_URL_MOBILE_API_v2 + "getExpertAttachments/" + expertUUID);
        module.inputArguments(params);
        module.setOnModuleWebserviceListener(listener);
        module.cacheDir(G.DIR_CACHE);
        module.enableCache(true);
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.cacheExpireTimeInMinutes(30);
        module.connectionTimeout(30);
        module.socketTimeout(30000);
        module.request();
    }

    private void m_makeRequestForCall() {
        // The time is stamped before the request is sent, so a second tap within 15 seconds is
        // refused even if this request later fails.
        mLastCallRequestTime = new Date().getTime();
        new CallRequestWebservice(getBaseContext()).makeRequest(mExpert.uuid, "" + mExpert.getCategoryID(), new CallRequestWebservice.OnCallRequestListener() {
            @Override
            public void onWebServiceError(String expertUuid, String errorKey) { // busy or ...
                ViewManager.getInstance().hideCustomSnackBar();
                // The server's error key, lower-cased, is passed to the snack-bar message,
                // replacing the sending indicator.
                ViewManager.getInstance().showMessage(btnCall, errorKey.toLowerCase(), ViewManager.SHOWING_MESSAGE_TYPE_SNACK_BAR);

            }

            @Override
            public void onSuccess() {
                // On success the sending snack bar switches to the calling message.
                ViewManager.getInstance().showMessage_callingToExpert(findViewById(R.id.lyLoadingSnackBar), R.id.tvSnackBarMessage, "");

            }

            @Override
            public void onFailRequest(Exception e) {
                ViewManager.getInstance().hideCustomSnackBar();
                // A failed request hides the snack bar and shows a timeout message.
                ViewManager.getInstance().showMessageErrorForTimeout(tvShortBio);
            }
        });
        // The sending indicator is shown right after the request starts. The callbacks above
        // replace or hide it.
        ViewManager.getInstance().showMessageFor_sendRequestCallToExpert(findViewById(R.id.lyLoadingSnackBar), R.id.tvSnackBarMessage);
    }

    /**
     * Calls the toggle endpoint for this expert and user with caching turned off, so every tap
     * reaches the server. The progress view on the favorite item is removed on both success and
     * failure.
     */
    private void m_makeRequestForAddOrRemoveFromFavoriteList() {
        setActionProgressBarVisibility(true);

        ModuleWebservice module = new ModuleWebservice(getApplicationContext());
        String uuid = mExpert.uuid;
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean isFromCache) {
                setActionProgressBarVisibility(false);
                Log.i("LOG", "Webservice User favorite Data: " + data);

                // Any response containing "ok" counts as now favorited, and any other response as
                // removed. The toast text is chosen from that.
                boolean isFavorite = data.contains("ok");
                mIsFavorite = isFavorite;

                // message add / remove from favorites
                if (isFavorite) {
                    Toast.makeText(ExpertProfileActivity.this.getBaseContext(), mLanguage.getText(m_getAddToFavoriteExpertText()), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(ExpertProfileActivity.this.getBaseContext(), mLanguage.getText(m_getRemoveFromFavoriteText()), Toast.LENGTH_SHORT).show();
                }


                if (mIsFavorite) {
                    try {
                        mMenu.findItem(R.id.action_favorite).setIcon(R.mipmap.ic_favorite_on);
                        mIsFavorite = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        mMenu.findItem(R.id.action_favorite).setIcon(R.mipmap.ic_favorite_off);
                        mIsFavorite = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(Exception e) {
                setActionProgressBarVisibility(false);
            }
        };


        ArrayList<NameValuePair> input = new ArrayList<>();
        // The request carries one "params" argument whose value is the text "null".
        input.add(new BasicNameValuePair("params", "null"));
        module.url(G.BASE_URL_MOBILE_API_v0 + "toggleCustomerFaveExpert/" + mExpert.uuid + "/" + Social.getInstance(ExpertProfileActivity.this.getBaseContext()).getUserUuid());
        module.inputArguments(input);
        module.setOnModuleWebserviceListener(listener);
        module.cacheDir(G.DIR_CACHE);
        module.enableCache(false);
        module.cacheExpireTimeInMinutes(30);
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.connectionTimeout(30);
        module.socketTimeout(30000);
        module.request();
    }

    /**
     * Sharing is delegated to the view manager with the current expert.
     */
    protected void m_onActionShareClick() {
        ViewManager.getInstance().shareExpert(this, mExpert);
    }

    /**
     * These protected methods return language keys, not text. A subclass can override them to
     * change the wording of the dialogs and toasts that look them up.
     */
    protected String m_getExpertCodeDescriptionText() {
        return "expert_code_description";
    }

    protected String m_getExpertLanguageText() {
        return "expert_language";
    }

    protected String m_getAddToFavoriteExpertText() {
        return "add_expert_to_favorite";
    }

    protected String m_getRemoveFromFavoriteText() {
        return "remove_expert_from_favorite";
    }

    protected String m_getCallTitleDialog() {
        return "user_dialog_title";
    }

    /**
     * Picks TelefunProfileActivity or this class. Photo link, model and number are added as extras
     * only when non-null. Each non-null view becomes a shared element under its matching
     * transition name, and with no views the transition runs with zero pairs.
     */
    private static void startActivity(BaseActivity activity, View imgExpertPhoto, View tvExpertFullName, UserModel expert, String expertNumber, boolean isTelefun, String expertPhotoLink) {
        Class<?> activityClass = null;
        if (isTelefun) {
            activityClass = TelefunProfileActivity.class;
        }
        else {
            activityClass = ExpertProfileActivity.class;
        }
        Intent intent = new Intent(activity, activityClass);
        if (expertPhotoLink != null) {
            intent.putExtra(EXTRA_EXPERT_PHOTO_LINK, expertPhotoLink);
        }
        if (expert != null) {
            intent.putExtra(EXTRA_EXPERT, expert);
        }
        if (expertNumber != null) {
            intent.putExtra(EXTRA_EXPERT_NUMBER, expertNumber);
        }
        List<Pair> sharedElements = new ArrayList();
        if (imgExpertPhoto != null) {
            sharedElements.add(new Pair(imgExpertPhoto, SHARED_ELEMENT_EXPERT_PHOTO));
        }
        if (tvExpertFullName != null) {
            sharedElements.add(new Pair(tvExpertFullName, SHARED_ELEMENT_EXPERT_NAME));
        }
        Pair<View, String>[] pairs = new Pair[sharedElements.size()];
        sharedElements.toArray(pairs);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    public static void startActivity(BaseActivity activity, View imgExpertPhoto, View tvExpertFullName, UserModel expert) {
        // Opens the screen from a full model. The model must be non-null, because its teleFun flag
        // chooses the target class.
        startActivity(activity, imgExpertPhoto, tvExpertFullName, expert, null, expert.isTeleFun(), null);
    }

    /**
     * Opens the screen by expert number. The target screen then loads the profile itself.
     */
    public static void startActivity(BaseActivity activity, View imgExpertPhoto, String expertNumber, boolean isTelefun, String expertPhotoLink) {
        startActivity(activity, imgExpertPhoto, null, null, expertNumber, isTelefun, expertPhotoLink);
    }

    /**
     * Fetches the profile before navigating, behind a cancelable please-wait dialog. If the user
     * has cancelled the dialog when the profile arrives, the result is dropped and nothing opens.
     * Not-found and failure close the dialog and show a message in the calling activity.
     */
    public static void startActivity(final BaseActivity activity, final View imgExpertPhoto, final String expertNumber) {
        final ProgressDialog pleaseWaitDialog = ViewManager.getInstance().showPleaseWaitDialog(activity);
        pleaseWaitDialog.setCancelable(true);
        ExpertProfileWebService expertProfileWebService;
        ExpertProfileWebService.OnWebServiceExpertListener onWebServiceExpertListener;
        expertProfileWebService = new ExpertProfileWebService(activity);
        onWebServiceExpertListener = new ExpertProfileWebService.OnWebServiceExpertListener() {
            @Override
            public void onReceiveUserProfile(UserModel expertProfile) {
                if (pleaseWaitDialog.isShowing()) {
                    ViewManager.getInstance().hidePleaseWaitDialog();
                    startActivity(activity, imgExpertPhoto, null, expertProfile, null, expertProfile.isTeleFun(), null);
                }
            }

            @Override
            public void onNotFoundExpert() {
                ViewManager.getInstance().hidePleaseWaitDialog();
                ViewManager.getInstance().showNotFoundExpertDialog(activity, null);
            }

            @Override
            public void onFail(Exception e) {
                ViewManager.getInstance().hidePleaseWaitDialog();
                ViewManager.getInstance().showMessageErrorForTimeout(activity.findViewById(android.R.id.content));
            }
        };
        expertProfileWebService.makeRequestForExpertProfile(expertNumber, onWebServiceExpertListener);
    }

    // holder of listView header view
    class HeaderListViewHolder {
        /**
         * Holds the views of the list header. As an inner class it reads the activity's mExpert
         * and mLanguage directly.
         */
        public TextView btnExpertCode;
        public TextView tvAboutMeContent;
        public View cardViewFeatures;
        public GalleryFragment mGalleryFragment;
        public LinearLayout mLyFeatures;
        public TextView tvDocuments;
        public ViewGroup lyPleaseWait;
        public TextView tvCommentsHeader;
        public View lyAboutMe;
        public View rootView;
        public TextView tvNavidNet;

        /**
         * Inflated against the list without attaching, so it can be added as a list header. The
         * description line and feature rows use mExpert as it is at construction time, which can
         * still be null.
         */
        public HeaderListViewHolder(ListView listView) {
            rootView = getLayoutInflater().inflate(R.layout.header_expert_profile, listView, false);
            initLanguage(rootView);
            tvAboutMeContent = (TextView) rootView.findViewById(R.id.tvAboutMeContent);
            lyPleaseWait = (ViewGroup) rootView.findViewById(R.id.lyPleaseWait);
            tvCommentsHeader = (TextView) rootView.findViewById(R.id.tvComment);
            tvDocuments = (TextView) rootView.findViewById(R.id.tvDocuments);
            lyAboutMe = rootView.findViewById(R.id.lyAboutMe);
            cardViewFeatures = rootView.findViewById(R.id.cardViewFeatures);
            tvNavidNet = (TextView) rootView.findViewById(R.id.tvNavidNet);

            m_init_tvNavidNet();
            m_init_documentGalleryFragment(rootView);
            m_init_lyFeatures(mExpert, rootView);
            m_init_btnExpertCode(rootView);
        }

        private void m_init_tvNavidNet() {
            String navidNetDescription = m_getExpertCodeNavidNetDescription();
            rootView.findViewById(R.id.lyNavidNet).setVisibility(navidNetDescription.equals("") ? View.GONE : View.VISIBLE);
            tvNavidNet.setText(navidNetDescription);
        }

        private void m_init_documentGalleryFragment(View rootView) {
            // After a recreation the fragment manager may already hold the gallery fragment under
            // this tag, so it is reused and not added a second time.
            mGalleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag("gallery_document_tag");

            if (mGalleryFragment == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                mGalleryFragment = GalleryFragment.newInstance("title");
                ft.replace(R.id.galleryFrameLayout, mGalleryFragment, "gallery_document_tag");
                // The commit is asynchronous, so the fragment is not ready at once. The gallery
                // data is passed later through its onInit callback.
                ft.commit();
            }
        }

        private void m_init_lyFeatures(UserModel user, View rootView) {
            mLyFeatures = (LinearLayout) rootView.findViewById(R.id.lyFeatures);
            // Feature rows are built only when the expert is already known. Otherwise
            // m_init_ui_forExpertOf builds them later.
            if (user != null) {
                m_generateFeaturesUIs(user.getFeatures());
            }
        }

        /**
         * Tapping the expert code shows its text with a translated description. The positive
         * button offers to save the expert as a phone contact.
         */
        private void m_init_btnExpertCode(View rootView) {
            btnExpertCode = (TextView) rootView.findViewById(R.id.btnExpertCode);
            btnExpertCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExpertProfileActivity.this);
                    alertDialog.setTitle(btnExpertCode.getText().toString());
                    alertDialog.setMessage(mLanguage.getText(m_getExpertCodeDescriptionText()));
                    alertDialog.setPositiveButton(mLanguage.getText("add_to_contact"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // The contact name is the expert's full name followed by a translated
                            // label in parentheses. The number string is built from a fixed prefix
                            // and the expert number.
                            String name = mExpert.getFullName() + " (" + mLanguage.getText("teleyare") + ")";
                            Helper.addAsContactConfirmed(ExpertProfileActivity.this, name, "+980000000000," + mExpert.getExpertNumber(), "");
                        }
                    });
                    alertDialog.show();
                }
            });
        }

        private void m_init_documentGallery(List<GalleryModel> galleryModels) {
            // A non-empty list shows the documents section with its size, so 3 items give the
            // translated label followed by "(3)". An empty list hides the section. In both cases
            // the list is passed to the fragment.
            if (galleryModels.size() > 0) {
                Log.i("GAL", "gallery size : " + galleryModels.size() / 2);
                ExpertProfileActivity.this.findViewById(R.id.lyDocuments).setVisibility(View.VISIBLE);
                mHeaderListViewHolder.tvDocuments.setText(String.format(mLanguage.getText("documents") + " (%d)", galleryModels.size()));
            }
            else {
                Log.w("GAL", "gallery size is empty");
                ExpertProfileActivity.this.findViewById(R.id.lyDocuments).setVisibility(View.GONE);
            }
            mGalleryFragment.setDocumentsToGallery(galleryModels);
        }


        // show features ( Experience,... ) of {expert}
        private void m_generateFeaturesUIs(ArrayList<FeatureModel> features) {
            // Adds the language row first and then one row for each feature marked to show in the
            // profile. Any exception stops the loop, and the rows added so far stay. The card is
            // made visible when at least one row exists; this method never hides it.
            View featureView = null;
            View featureLayout = cardViewFeatures;
            try {
                featureView = m_buildView_forExpertLanguage();
                if (featureView != null) {
                    mLyFeatures.addView(featureView);
                }

                for (FeatureModel feature : features) {
                    if (feature.isShowInProfile()) {
                        // Values are split on commas, so "a,,b" gives "a", "", "b", and the blank
                        // piece is skipped when the chips are built.
                        String[] values = feature.getValue().split(",");
                        featureView = m_buildView(ExpertProfileActivity.this, feature.getTitleKey(), values);
                        mLyFeatures.addView(featureView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // hide the splitter of the last feature view
            if (featureView != null) {
                // featureView holds the last row built, or the language row when no feature row
                // was added, so only that row loses its splitter.
                View splitterView = featureView.findViewById(R.id.splitterView);
                if (splitterView != null) {
                    splitterView.setVisibility(View.GONE);
                }
            }

            if (mLyFeatures.getChildCount() > 0) {
                featureLayout.setVisibility(View.VISIBLE);
            }
        }

        protected String m_getExpertCodeNavidNetDescription() {
            // A number of 0 gives an empty description, which hides the section; so does no expert
            // yet (opened by number, uuid or link), and m_init_ui_forExpertOf runs this again.
            return mExpert == null || mExpert.getNavidNetNumber() == 0 ? "" : String.format(mLanguage.getText("format_expert_code_navid_net_description"), mExpert.getNavidNetNumber());
        }

        /**
         * The header view that m_init_listView adds to the list.
         */
        public View getRootView() {
            return rootView;
        }
    }

}
