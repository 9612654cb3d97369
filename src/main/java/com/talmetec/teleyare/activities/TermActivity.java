/*
 * Shows terms and returns RESULT_AGREE or RESULT_DISAGREE to the activity that started it for a
 * result, then finishes. The terms HTML comes from the raw resource named in the intent extra and
 * is loaded synchronously in onCreate, so both buttons are usable at once. A retry button fetches
 * the terms from a web service: on success it replaces the text, and on failure it disables both
 * buttons and shows retry again. A web view setup with a JavaScript interface shares the
 * mIsInternalError flag with the load callbacks, which then show retry instead of enabling the
 * buttons.
 */
package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.module.ModuleWebservice;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TermActivity extends BaseActivity {

    /**
     * Intent extra holding the raw resource id of the terms; when absent, R.raw.terms is used.
     */
    private static final String EXTRA_TERMS_RES_ID = "EXTRA_TERMS_RES_ID";
    /**
     * Result codes that the caller's onActivityResult compares against; SplashActivity treats
     * anything other than RESULT_AGREE as refusal.
     */
    public static int RESULT_AGREE = 567;
    public static int RESULT_DISAGREE = 568;

    private Button btnAgree;
    private Button btnDisAgree;
    private View loadingView;

    /**
     * Set by processHTML when the page content looks empty or says "not found"; both load
     * callbacks read it to decide between showing retry and enabling the buttons.
     */
    private boolean mIsInternalError;
    private TextView tvTermContent;
    private WebView webView;
    private Button btnDisagree;
    private View btnRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term);

        btnAgree = (Button) findViewById(R.id.btnAgree);
        btnDisAgree = (Button) findViewById(R.id.btndDisagree);
        loadingView = findViewById(R.id.loadingView);
        // Disabled until content is present; m_init_tvTermContent enables it again later in this
        // same onCreate.
        btnAgree.setEnabled(false);
        initActionBar(false, false);

        m_init_btnRetry();
        init_btnAgree();
        // Must run before m_init_tvTermContent, which calls setEnabled on btnDisagree, a field
        // assigned only here.
        init_btnDisagree();
        m_init_tvTermContent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkForUpdate();
    }

    @Override
    public boolean checkForInternetAccess() {
        return true;
    }

    private void m_init_tvTermContent() {
        // Local content needs no loading state, so the spinner is hidden and both choices are
        // enabled straight away.
        loadingView.setVisibility(View.GONE);
        btnAgree.setEnabled(true);
        btnDisagree.setEnabled(true);

        tvTermContent = (TextView) findViewById(R.id.tvTermContent);
        String htmlTermContent = m_getTermsFromRawResource();

        // Html.fromHtml renders the resource's tags as styled text; an empty string from a failed
        // read leaves the view blank.
        tvTermContent.setText(Html.fromHtml(htmlTermContent));
    }

    private void init_btnAgree() {
        btnAgree.setText(mLanguage.getText("agree"));

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is set before finish() so the caller receives it.
                setResult(RESULT_AGREE);
                finish();
            }
        });
    }

    private void init_btnDisagree() {
        // Uses the same view id as btnDisAgree, so both fields refer to one button.
        btnDisagree = (Button) findViewById(R.id.btndDisagree);
        btnDisagree.setText(mLanguage.getText("disagree") + "");

        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_DISAGREE);
                finish();
            }
        });
    }

    private String m_getTermsFromRawResource() {
        String rawString = "";

        try {
            Resources res = getResources();
            InputStream inputStream = res.openRawResource(m_getRawResId());

            // Sizes the buffer from available() and fills it with a single read; the bytes are
            // decoded with the platform default charset. Any exception leaves the empty string as
            // the result.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);

            rawString = new String(buffer);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rawString;
    }

    private int m_getRawResId() {
        return getIntent().getIntExtra(EXTRA_TERMS_RES_ID, R.raw.terms);
    }

    private void m_init_btnRetry() {

        btnRetry = findViewById(R.id.btnRetry);

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the spinner and hides retry while the request is in flight; the callbacks
                // later restore one or the other.
                loadingView.setVisibility(View.VISIBLE);
                btnRetry.setVisibility(View.GONE);
                m_makeRequestForTerms();
            }
        });
    }

    private void m_init_webView() {
        webView = (WebView) findViewById(R.id.term_wbv_term);
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript

        // Exposes processHTML to scripts on the loaded page under the name HTMLOUT.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Skips the update when retry is already showing, so an error that was already
                // reported stays on screen.
                if (btnRetry.getVisibility() != View.VISIBLE) {
                    if (mIsInternalError) {
                        btnRetry.setVisibility(View.VISIBLE);
                    } else {
                        loadingView.setVisibility(View.GONE);
                        btnAgree.setEnabled(true);
                        btnDisAgree.setEnabled(true);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadingView.setVisibility(View.GONE);
                btnAgree.setEnabled(false);
                btnDisAgree.setEnabled(false);
                btnRetry.setVisibility(View.VISIBLE);
            }

        });
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.loadUrl("http://app.example/core/plainTextLaws");
    }

    private void m_makeRequestForTerms() {

        ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
        // The request carries one argument, "params", with the literal text "null".
        param.add(new BasicNameValuePair("params", "null"));

        ModuleWebservice module = new ModuleWebservice(getApplicationContext());
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean isFromCache) {
                try {
                    if (btnRetry.getVisibility() != View.VISIBLE) {
                        if (mIsInternalError) {
                            btnRetry.setVisibility(View.VISIBLE);
                        } else {
                            loadingView.setVisibility(View.GONE);
                            btnAgree.setEnabled(true);
                            btnDisAgree.setEnabled(true);
                        }
                    }

                    // Runs even when retry is showing, so fetched text is shown whatever state the
                    // buttons are in; a failure here switches to the error state.
                    tvTermContent.setText(Html.fromHtml(data));

                } catch (Exception e) {
                    e.printStackTrace();
                    m_errorUIInit();
                }
            }

            @Override
            public void onFail(Exception e) {
                m_errorUIInit();
            }
        };

        // Caching is turned off for this request, and the socket timeout is 1000 * 30 = 30000.
        module
                .url("http://app.example/terms.html")
                .setOnModuleWebserviceListener(listener)
                .inputArguments(param)
                .cacheDir(G.DIR_CACHE)
                .enableCache(false)
                .cacheExpireTimeInMinutes(30L).connectionTimeout(30)
                .socketTimeout(1000 * 30)
                .setMethod(ModuleWebservice.METHOD_GET)
                .request();
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            // For example, content of "abc" (3 characters, fewer than 5) or any text containing
            // "not found" marks an error. The flag is only ever set here, never cleared.
            if (html.length() < 5 || html.contains("not found"))
                mIsInternalError = true;
        }

    }

    /**
     * Error state: no spinner, both choices disabled and retry visible, so the user cannot agree
     * to terms that failed to load.
     */
    private void m_errorUIInit() {
        loadingView.setVisibility(View.GONE);
        btnAgree.setEnabled(false);
        btnDisAgree.setEnabled(false);
        btnRetry.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the screen for a result with the given terms resource; the choice comes back under
     * requestCode.
     */
    public static void startActivityForResult(BaseActivity activity, int requestCode, int termsResId) {

        Intent intent = new Intent(activity, TermActivity.class);
        intent.putExtra(EXTRA_TERMS_RES_ID, termsResId);

        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(BaseActivity activity, int requestCode) {
        startActivityForResult(activity, requestCode, R.raw.terms);
    }

    /**
     * true selects the experts' terms resource; false falls back to the default terms.
     */
    public static void startActivityForResult(BaseActivity activity, int requestCode, boolean isExpertTerms) {
        if (isExpertTerms)
            startActivityForResult(activity, requestCode, R.raw.terms_experts);
        else
            startActivityForResult(activity, requestCode);
    }
}
