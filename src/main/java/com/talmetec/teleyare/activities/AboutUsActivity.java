/*
 * Shows the about screen: onCreate loads the layout, sets up the action bar and attaches click
 * handlers to the phone, email and site labels, which hand off to the dialer, a mail chooser and
 * the browser. The label texts are filled in onResume rather than onCreate, so each return to the
 * foreground re-reads them through Language. The home button finishes the activity.
 */
package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.UpdateController;
import com.talmetec.teleyare.language.Language;

public class AboutUsActivity extends BaseActivity {
    private static final String TELEYARE_EMAIL = "info@app.example";
    private static final String TELEYARE_SITE = "www.app.example";
    private static final String TELEYARE_TELEPHONE = "55501234";
    private static final String URL_OF_ABOUT_US = "http://app.example/aboutUs";
    private Language mLanguage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        mLanguage = Language.getInstance(this) ;
        initActionBar ();
        m_init_tvTel();
        m_init_tvEmail();
        m_init_tvSite();
    }
    @Override
    protected void onResume() {
        super.onResume();
        m_init_language();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:{
                finish();
                break;
            }
        }
        // The home case still falls through to the superclass after finish().
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each visible text is looked up by key in mLanguage, and that result is passed through
     * Language.getText a second time. The phone label looks up the format "(%03d) %d" and fills it
     * with 21 and the parsed TELEYARE_TELEPHONE, giving "(021) 55501234" when the format comes
     * back unchanged. The email and site labels are set as-is, without translation.
     */
    private void m_init_language () {
        ((TextView) findViewById(R.id.tvTitle)).setText(Language.getInstance(this).getText(mLanguage.getText("about_us")));
        ((TextView) findViewById(R.id.tvVersion)).setText(Language.getInstance(this).getText(mLanguage.getText("version") + " " +
                new UpdateController(this).getCurrentVersionName()));
        ((TextView) findViewById(R.id.tvTeleyareExplain)).setText(Language.getInstance(this).getText(mLanguage.getText("experts_social_media")));
        ((TextView) findViewById(R.id.tvMoreExplain)).setText(Language.getInstance(this).getText(mLanguage.getText("explain_about_teleyare")));
        ((TextView) findViewById(R.id.tvTel)).setText(Language.getInstance(this).getText(String.format(mLanguage.getText("(%03d) %d"), 21,Long.parseLong(TELEYARE_TELEPHONE))));
        ((TextView) findViewById(R.id.tvEmail)).setText(TELEYARE_EMAIL);
        ((TextView) findViewById(R.id.tvSite)).setText(TELEYARE_SITE);
    }

    private void m_init_tvSite () {
        findViewById(R.id.tvSite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.app.example";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    private void m_init_tvEmail () {
        findViewById(R.id.tvEmail).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent selectorIntent = new Intent(Intent.ACTION_SEND);
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail
                // addresses, with TELEYARE_EMAIL prefilled as the recipient.
                final Intent emailIntent =
                        new Intent(
                                Intent.ACTION_SENDTO ,
                                Uri.fromParts( "mailto" , TELEYARE_EMAIL , null)
                        );

                startActivity(Intent.createChooser(emailIntent , "Send email..."));
            }
        });
    }

    private void m_init_tvTel () {
        findViewById(R.id.tvTel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+982155501234"));
                startActivity(intent);
            }
        });
    }
}
