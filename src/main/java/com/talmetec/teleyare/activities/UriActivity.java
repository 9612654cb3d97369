/*
 * Shows the outcome of a link that opened the app, in a simple screen with a title and a message.
 * onCreate binds the two text views and two buttons first, and both buttons just close the screen.
 * It then reads the launching intent, and for a view action the link's authority picks the
 * message. A payment callback sets the title and a success or error text, and the expert-number
 * authority shows a no-experts text. Any other action or authority leaves the layout's own text in
 * place.
 */
package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talmetec.teleyare.R;

public class UriActivity extends BaseActivity {
    private static final String ONLINE_PAYMENT = "payment_callback";
    private static final String EXPERT_NUMBER = "expert_number";
    private TextView tvTitle;
    private TextView tvMessage;
    private View btnOK;
    private View btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //region View
        setContentView(R.layout.activity_uri);
        // The views must be bound before m_init_uriRequest runs, because it writes into tvTitle
        // and tvMessage.
        m_init_tvTitle();
        m_init_tvMessage();
        m_init_btnCancel();
        m_init_btnOK();
        //endregion

        m_init_uriRequest();
    }

    //region layout
    private void m_init_tvMessage() {
        tvMessage = (TextView) findViewById(R.id.tvMessage);
    }

    private void m_init_btnOK() {
        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void m_init_btnCancel() {
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void m_init_tvTitle() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
    }

    //endregion

    private void m_init_uriRequest() {
        Intent intent = getIntent();
        // Shows the incoming action name as a short toast before any matching is done.
        Toast.makeText(this, intent.getAction(), Toast.LENGTH_SHORT).show();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            String authority = uri.getAuthority();
            // The whole link (scheme, authority, path and query) is passed on, not only the query,
            // so the payment check searches all of it.
            String uriQueryString = uri.toString();

            if (authority.equals(ONLINE_PAYMENT))
                m_authority_onlinePayment(uriQueryString);
            else if (authority.equals(EXPERT_NUMBER))
                tvMessage.setText(mLanguage.getText("not_any_experts"));


        }
    }

    private void m_authority_onlinePayment(String uriQueryString) {
        tvTitle.setText(mLanguage.getText("online_payment") + " (" + mLanguage.getText("teleyare") + ")");
        // Example: for a link with result=Success in its query, lowering gives result=success, so
        // the success text is shown. A link without that word anywhere gets the error text.
        if (uriQueryString.toLowerCase().contains("success"))
            tvMessage.setText(mLanguage.getText("message_success_online_payment"));
        else
            tvMessage.setText(mLanguage.getText("message_error_online_payment"));
    }
}
