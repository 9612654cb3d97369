/*
 * Shows one call-log entry (expert name, photo, date, price and call length) and lets the customer
 * rate the call and add or delete a comment through web requests. onCreate reads the CallLogModel
 * and mode flag from the intent, binds the views, then m_initDurationOfCall picks a state: calls
 * under 60 seconds get no rating form, new-rate mode shows an empty form, and otherwise the inputs
 * stay disabled while the existing comment is fetched. A rating the user changes and the submit
 * button both post through the shared m_makeRequestForPutComment, which sends every field as one
 * JSON "data" parameter. mOldComment links the fetch to later rating posts, and the extras must be
 * read before any view setup that touches mCallLogModel.
 */
package com.talmetec.teleyare.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.caching.CacheController;
import com.talmetec.teleyare.controllers.webservice.BaseWebService;
import com.talmetec.teleyare.helper.Helper;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.CallLogModel;
import com.talmetec.teleyare.models.CommentModel;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity {

    /**
     * Intent extra keys; EXTRA_USER carries the CallLogModel and EXTRA_NEW_RATE_MODE the mode
     * flag, both written by getIntent below.
     */
    private static final String EXTRA_NEW_RATE_MODE = "EXTRA_NEW_RATE_MODE";
    private static final String EXTRA_USER          = "EXTRA_USER";
    /**
     * The call log being shown, read by nearly every method here; it stays null when the intent
     * has no extras.
     */
    private CallLogModel mCallLogModel;
    /**
     * When true, the screen opens with an empty rating form and never asks the server for an
     * existing comment.
     */
    private boolean mIsNewRateMode;

    private ViewGroup lyRateAndComment;
    private TextView tvExpertFullName;
    private TextView tvDate;
    private TextView tvCallPrice;
    private TextView tvCallLength;
    private TextView tvWaitingForConfirm;
    private EditText etComment;
    private Button btnSend;
    private Button btnRemove;
    private Button btnOK;
    private RatingBar ratingBar;
    private View loadingView;
    private View ratingLoadingView;
    /**
     * Trimmed text of the comment fetched from the server, empty until that fetch succeeds; rating
     * posts resend this text instead of whatever is typed in etComment.
     */
    private String  mOldComment = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        // Has to come before the methods below that read mCallLogModel.
        m_init_extras();

        tvExpertFullName   = (TextView  ) findViewById(R.id.tvExpertFullName);
        tvDate             = (TextView  ) findViewById(R.id.tvDate);
        tvCallLength       = (TextView  ) findViewById(R.id.tvCallLength);
        tvCallPrice        = (TextView  ) findViewById(R.id.tvCallPrice);
        tvWaitingForConfirm= (TextView  ) findViewById(R.id.tvWaitingForConfirm);
        // The send button is bound through the layout id btnLogin.
        btnSend            = (Button    ) findViewById(R.id.btnLogin);
        btnRemove          = (Button    ) findViewById(R.id.btnRemove);
        btnOK              = (Button    ) findViewById(R.id.btnOK);
        etComment          = (EditText  ) findViewById(R.id.etComment);
        lyRateAndComment   = (ViewGroup ) findViewById(R.id.lyRateAndComment);
        loadingView        = findViewById(R.id.loadingView);
        ratingLoadingView  = findViewById(R.id.ratingLoadingView);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Go action submits like the send button; returning false leaves
                // the event unconsumed.
                if (actionId==EditorInfo.IME_ACTION_GO){
                    onSubmitClick();
                }
                return false;
            }
        });

        initActionBar();
        // Assigns ratingBar, so it must run before m_initDurationOfCall, which disables the bar
        // when fetching an existing comment.
        m_init_ratingBar();
        m_init_expertPhoto();
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitClick();
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRemoveClick();
            }
        });
        // Runs last because it needs ratingBar, etComment, btnSend and lyRateAndComment already
        // bound.
        m_initDurationOfCall();
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done, menu);

        // Done is hidden when the form is gone (short call) or the remove button is showing
        // because a comment already exists.
        if (m_isNothingToSubmit()){
            menu.findItem(R.id.action_done).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the name, date and price texts on every resume so they follow the current
        // mLanguage strings.
        m_init_language();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                break;

            case R.id.action_done://DONE Button in toolbar
                onSubmitClick();
                break;

            default:
                break;
        }

        // Still passes the item to the superclass after handling it.
        return super.onOptionsItemSelected(item);
    }

    private void m_init_extras() {
        Bundle b = getIntent().getExtras();
        // With no extras both fields keep their defaults (null and false).
        if (b != null){
            mCallLogModel = (CallLogModel) getIntent().getSerializableExtra(EXTRA_USER);
            mIsNewRateMode = getIntent().getBooleanExtra(EXTRA_NEW_RATE_MODE, false);


        }
    }

    private void m_init_language() {
        tvExpertFullName.setText(mCallLogModel.getFullName());
        String date = Helper.getStringDate(mCallLogModel.getDate());
        tvDate.setText(mLanguage.getText("caption_date_call") + date);

        // A cost of exactly 0 shows the "without_cost" text; any other cost goes into the
        // "format_caption_prise" format string.
        if (mCallLogModel.getCost() == 0){
            tvCallPrice.setText(mLanguage.getText("without_cost"));
        }else{
            tvCallPrice.setText(String.format(mLanguage.getText("format_caption_prise"), mCallLogModel.getCost()));
        }
    }

    private void m_init_expertPhoto() {
        ImageView imgExpertPhoto = (ImageView) findViewById(R.id.imgExpertPhoto);
        // The photo is loaded from the call log's image links, with ic_def_avatar_male passed as
        // the default image.
        CacheController.getInstance().downloadAndSetBitmap(imgExpertPhoto, mCallLogModel.getProfileImageIDLinks(), R.drawable.ic_def_avatar_male);
    }

    private void m_initDurationOfCall() {
        int duration = 0;
        // The duration is a string of seconds; an empty string counts as 0, and any other
        // non-numeric text makes parseInt throw NumberFormatException.
        if (!mCallLogModel.getDuration().equals("")) {
                duration = Integer.parseInt(mCallLogModel.getDuration());
        }

        // Example: "45" gives 45 < 60, so the rating form is hidden and lyMessages shown; "125"
        // passes this check and the form is kept.
        if (duration < 60){
            lyRateAndComment.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            findViewById(R.id.lyMessages).setVisibility(View.VISIBLE);
        }else if (mIsNewRateMode){
            lyRateAndComment.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }else{
            // Existing-rating mode: inputs stay disabled until the fetch response enables them
            // again.
            lyRateAndComment.setVisibility(View.VISIBLE);
            ratingBar.setEnabled(false);
            etComment.setEnabled(false);
            btnSend.setEnabled(false);
            m_makeRequestForGetComment(Social.getInstance(getBaseContext()).getUserUuid(), mCallLogModel.getCallLogID());
        }

        // Example: 125 seconds gives min 2 and sec 5.
        int min = duration/60;
        int sec = duration % 60;
        m_init_tvCallLength(min, sec);


    }

    private void m_init_tvCallLength(int min, int sec){
        // Four cases pick the string: 0 min 0 sec uses "without_call", 0 min uses the seconds
        // format, 0 sec uses the minutes format, and otherwise both values fill
        // "format_call_length".
        if(min == 0) {
            if (sec == 0){
                tvCallLength.setText(String.format(Language.getInstance(this).getText("without_call"), sec));
            }else
                tvCallLength.setText(String.format(Language.getInstance(this).getText("format_call_length_in_second"), sec));
        } else if(sec == 0) {
            tvCallLength.setText(String.format(Language.getInstance(this).getText("format_call_length_in_min"), min));
        } else {
            tvCallLength.setText(String.format(Language.getInstance(this).getText("format_call_length"), min, sec));
        }
    }

    private void m_init_ratingBar() {
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only user changes post a rating; setRating in the fetch callback reports
                // fromUser false, so loading an old rating sends nothing.
                if (fromUser){
                    ratingLoadingView.setVisibility(View.VISIBLE);
                    m_makeRequestForPutRating();
                }
            }
        });

    }

    private void onRemoveClick() {
        loadingView.setVisibility(View.VISIBLE);
        // Disabled against repeated taps; the failure callback enables it again.
        btnRemove.setEnabled(false);
        m_makeRequestForRemoveComment();
    }

    private void onSubmitClick() {
        hideSoftKeyboard();
        loadingView.setVisibility(View.VISIBLE);
        btnSend.setEnabled(false);
        // Blank or whitespace-only text closes the screen without a request, since a rating alone
        // is already posted on change.
        if (!etComment.getText().toString().trim().equals("")){
            m_makeRequestForPutComment();
        }else{
            finish();
        }

    }

    private boolean m_isNothingToSubmit() {
        // Nothing to submit when the form is hidden or a comment already exists and can only be
        // removed.
        return lyRateAndComment.getVisibility() == View.GONE
                || btnRemove.getVisibility() == View.VISIBLE;
    }

    /**
     * GETs the existing comments for this user and call log, with both ids as path segments.
     */
    private void m_makeRequestForGetComment(String userUuid, String callLogId) {
        loadingView.setVisibility(View.VISIBLE);
        ModuleWebservice moduleWebservice = new ModuleWebservice(getApplicationContext());

        ModuleWebservice.ModuleWebserviceListener moduleWebserviceListener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String response, boolean isResponseCache) {
                Log.i("LOG", response);

                // A null response skips parsing but still reaches the view reset below.
                if (response != null) {
                    try {
                        // Enables the inputs that m_initDurationOfCall disabled before the fetch.
                        ratingBar.setEnabled(true);
                        etComment.setEnabled(true);
                        btnSend.setEnabled(true);

                        ArrayList<CommentModel> comments = CommentModel.from(response);
                        // Only the first comment in the response is used; an empty list leaves the
                        // form blank and editable.
                        if (comments.size() > 0) {
                            CommentModel commentModel = comments.get(0);
                            if (!commentModel.isConfirmedComment()) {
                                tvWaitingForConfirm.setVisibility(View.VISIBLE);
                                tvWaitingForConfirm.setText(mLanguage.getText("waiting_to_confirm"));
                            } else {
                                tvWaitingForConfirm.setVisibility(View.VISIBLE);
                                tvWaitingForConfirm.setText(mLanguage.getText("confirmed"));
                            }

                            int rate = commentModel.getRate();
                            mOldComment = commentModel.getComment().trim();
                            etComment.setText(mOldComment);
                            ratingBar.setRating(rate);

                            Log.i("LOG", "comment : " + mOldComment);
                            Log.i("LOG", "rate : " + rate);

                            // A non-empty old comment locks the text box and swaps send for
                            // remove, so the only way to change it is to delete it.
                            boolean isEmptyComment = (mOldComment.trim().length() == 0);
                            if (!isEmptyComment) {
                                btnSend.setVisibility(View.GONE);
                                btnRemove.setVisibility(View.VISIBLE);
                                etComment.setEnabled(false);
                            }

                            // With no comment text there is nothing awaiting confirmation, so the
                            // status line is hidden again.
                            if (mOldComment.length() == 0) {
                                tvWaitingForConfirm.setVisibility(View.GONE);
                            }
                        }

                        loadingView.setVisibility(View.GONE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure reuses the failure handler, then still falls through to
                        // the view reset below.
                        onFail(e);
                    }
                }

                // Runs after every non-exception outcome, so root view and form appear even for a
                // null response.
                findViewById(R.id.rootView).setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                lyRateAndComment.setVisibility(View.VISIBLE);

            }

            @Override
            public void onFail(Exception e) {

                Log.i("LOG", e.getMessage());
                findViewById(R.id.rootView).setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        };

        moduleWebservice.url(G.BASE_URL_MOBILE_API_v1 + "getExpertCallComments/" + userUuid + "/" + callLogId);
        moduleWebservice.setOnModuleWebserviceListener(moduleWebserviceListener);
        moduleWebservice.cacheDir(G.DIR_CACHE);
        moduleWebservice.enableCache(false);
        moduleWebservice.setMethod(ModuleWebservice.METHOD_GET);

        moduleWebservice.cacheExpireTimeInMinutes(30);
        moduleWebservice.connectionTimeout(30);
        moduleWebservice.socketTimeout(30 * 1000);
        moduleWebservice.request();
    }

    /**
     * Posts the typed comment with the current rating; on success the screen closes and a success
     * message is shown.
     */
    private void m_makeRequestForPutComment() {

        String customerUserUuid = Social.getInstance(getBaseContext()).getUserUuid();
        String expertUserUuid = mCallLogModel.getUuid();
        String commentMessage = etComment.getText().toString();
        // The cast drops the fraction, e.g. a rating of 3.5 is sent as 3.
        int commentRate = (int) ratingBar.getRating();
        String logId = mCallLogModel.getCallLogID();
        m_makeRequestForPutComment(customerUserUuid, expertUserUuid, commentMessage, logId, commentRate, new BaseWebService.BaseWebServiceListener() {
            @Override
            public void onSuccess() {
                Log.i("LOG", "insert a comment");
                finish();
                ViewManager.getInstance().showSuccessSubmit(CommentActivity.this);
            }

            @Override
            public void onFail(Exception e) {
                // Failure re-enables send and hides both loading indicators so the user can retry.
                btnSend.setEnabled(true);
                Log.i("LOG", "not send comment : " + e.getMessage());
                loadingView.setVisibility(View.GONE);
                ratingLoadingView.setVisibility(View.GONE);

                ViewManager.getInstance().showMessageErrorForTimeout(btnOK);
            }

            @Override
            public void onWebserviceError(String errorKey) {
                // Server errors are wrapped as exceptions so they share the failure handling
                // above.
                onFail(new Exception("webservice ERROR : " + errorKey));
            }
        });
    }

    private void m_makeRequestForPutRating() {

        String customerUserUuid = Social.getInstance(getBaseContext()).getUserUuid();
        String expertUserUuid = mCallLogModel.getUuid();
        // Resends the stored comment so that a rating change carries the comment text already
        // saved, not unsent text in the box.
        String commentMessage = mOldComment.trim();
        int commentRate = (int) ratingBar.getRating();
        String logId = mCallLogModel.getCallLogID();
        m_makeRequestForPutComment(customerUserUuid, expertUserUuid, commentMessage, logId, commentRate, new BaseWebService.BaseWebServiceListener() {
            @Override
            public void onSuccess() {
                ratingLoadingView.setVisibility(View.GONE);
                ViewManager.getInstance().showSnack(btnOK, "rating_success");
            }

            @Override
            public void onFail(Exception e) {
                ratingLoadingView.setVisibility(View.GONE);
                ViewManager.getInstance().showMessageErrorForTimeout(btnOK);
            }

            @Override
            public void onWebserviceError(String errorKey) {
                ratingLoadingView.setVisibility(View.GONE);
                ViewManager.getInstance().showMessageErrorForTimeout(btnOK);
            }
        });
    }

    /**
     * Shared POST for comments and ratings: the five values go into a map, Gson turns it into one
     * JSON object string, and that string is sent as the single form field "data". The "" + prefix
     * turns a null id into the text "null", while customerUserUuid and comment are put unchanged.
     */
    private void m_makeRequestForPutComment(String customerUserUuid, String expertUserUuid, String comment, String callLogID, int rate, final BaseWebService.BaseWebServiceListener baseWebServiceListener) {

        HashMap<String, String> params = new HashMap<>();
        params.put("customerUserUuid", customerUserUuid);
        params.put("expertUserUuid", "" + expertUserUuid);
        params.put("comment", comment);
        params.put("rate", "" + rate);
        params.put("callLogID", "" + callLogID);

        Gson gson = new Gson();
        String dataParam = gson.toJson(params);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        BasicNameValuePair data = new BasicNameValuePair("data", dataParam);
        nameValuePairs.add(data);

        ModuleWebservice moduleWebservice = new ModuleWebservice(getApplicationContext());

        ModuleWebservice.ModuleWebserviceListener moduleWebserviceListener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String response, boolean isResponseCache) {
                // Enabled on every response, including responses to rating posts.
                btnSend.setEnabled(true);
                try {
                    Log.i("LOG", response);
                    JSONObject jsonObject = new JSONObject(response);
                    String resultWebservice = jsonObject.getString("result");
                    // The "result" field decides: "SUCCESS" calls onSuccess, "ERROR" calls
                    // onWebserviceError with an empty key, and any other value calls neither. A
                    // missing field or invalid JSON throws JSONException and is routed to onFail.
                    if (resultWebservice.equals("SUCCESS")) {
                        baseWebServiceListener.onSuccess();
                    } else if (resultWebservice.equals("ERROR")) {
                        baseWebServiceListener.onWebserviceError("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFail(e);
                }
            }

            @Override
            public void onFail(Exception e) {
                baseWebServiceListener.onFail(e);
            }
        };

        moduleWebservice.url(G.BASE_URL_MOBILE_API_v1 + "addExpertCallComment");
        moduleWebservice.inputArguments(nameValuePairs);
        moduleWebservice.setOnModuleWebserviceListener(moduleWebserviceListener);
        moduleWebservice.cacheDir(G.DIR_CACHE);
        moduleWebservice.enableCache(false);
        moduleWebservice.cacheExpireTimeInMinutes(30);
        moduleWebservice.connectionTimeout(30);
        moduleWebservice.socketTimeout(30 * 1000);
        moduleWebservice.request();
    }

    /**
     * Deletes this user's comment on the call log through a GET on the v0 API, with both ids in
     * the path.
     */
    private void m_makeRequestForRemoveComment() {
        ModuleWebservice moduleWebservice = new ModuleWebservice(getApplicationContext());
        ModuleWebservice.ModuleWebserviceListener moduleWebserviceListener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String response, boolean isResponseCache) {

                Log.i("LOG", response);

                // The activity finishes before the response is checked, so it closes on both
                // outcomes.
                finish();
                // Success is recognised only by response text starting with "deleted".
                if (response.startsWith("deleted")) {
                    Toast.makeText(getBaseContext(), mLanguage.getText("comment_deleted"), Toast.LENGTH_LONG).show();

                } else {
                    onFail(new Exception("Sam: webservice error"));
                }
            }

            @Override
            public void onFail(Exception e) {
                // Restores the loading view and remove button and shows the timeout message
                // anchored on btnRemove.
                loadingView.setVisibility(View.GONE);
                btnRemove.setEnabled(true);
                ViewManager.getInstance().showMessageErrorForTimeout(btnRemove);
            }
        };

        Log.i("LOG", Social.getInstance(getBaseContext()).getUserUuid());
        moduleWebservice.url(G.BASE_URL_MOBILE_API_v0 + "deleteCustomerCallComment/" + Social.getInstance(getBaseContext()).getUserUuid() + "/" + mCallLogModel.getCallLogID());
        moduleWebservice.setOnModuleWebserviceListener(moduleWebserviceListener);
        moduleWebservice.cacheDir(G.DIR_CACHE);
        moduleWebservice.enableCache(false);
        moduleWebservice.cacheExpireTimeInMinutes(30);
        moduleWebservice.setMethod(ModuleWebservice.METHOD_GET);

        moduleWebservice.connectionTimeout(30);
        moduleWebservice.socketTimeout(30 * 1000);
        moduleWebservice.request();
    }


    /**
     * Builds the launch intent; the call log travels as a Serializable extra and is read back in
     * m_init_extras.
     */
    public static Intent getIntent(Context context, CallLogModel callLogModel, boolean isNewRateMode){
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra(EXTRA_USER, callLogModel);
        intent.putExtra(EXTRA_NEW_RATE_MODE, isNewRateMode);
        return intent;
    }

    public static void startActivity(Context context, CallLogModel callLogModel, boolean isNewRateMode){
        Intent intent = getIntent(context, callLogModel, isNewRateMode);
        context.startActivity(intent);
    }
    /**
     * Defaults to existing-rating mode, which fetches the saved comment for calls of 60 seconds or
     * longer.
     */
    public static void startActivity(Context context, CallLogModel callLogModel){
        startActivity(context, callLogModel, false);
    }
}
