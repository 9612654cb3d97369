/*
 * Shows the calendar of one expert taken from the launching intent: onCreate reads the expert,
 * sets the layout and toolbar and hosts a CalendarFragment built from that expert, and onResume
 * sets the translated title.
 */
package com.talmetec.teleyare.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.calendar.CalendarFragment;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.UserModel;

public class CalendarActivity extends BaseActivity {

    public static final String EXTRA_SLIDE_MODE = "EXTRA_SLIDE_MODE";
    private static final String EXTRA_EXPERT = "EXTRA_EXPERT";
    /**
     * Shadows BaseActivity's field of the same name; both are filled from
     * Language.getInstance(this).
     */
    private Language mLanguage;
    private CalendarFragment mCalendarFragment;
    private UserModel mExpert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the intent has no expert extra, and CalendarFragment.newInstance then receives
        // null.
        mExpert = (UserModel) getIntent().getSerializableExtra(EXTRA_EXPERT);
        setContentView(R.layout.activity_calendar);

        mLanguage = Language.getInstance(this);
        initActionBar();
        // Must run after setContentView, because the fragment is placed into frameCalendar of that
        // layout.
        m_init_frameLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume, which translates the layout's texts, so this title is the
        // last one set.
        m_init_language();
    }

    private void m_init_frameLayout() {
        // After a re-creation the fragment manager may already hold the tagged fragment, and
        // reusing it avoids adding a second calendar.
        mCalendarFragment = (CalendarFragment) getSupportFragmentManager().findFragmentByTag("calendar_tag");
        if (mCalendarFragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            mCalendarFragment = CalendarFragment.newInstance(mExpert);
            ft.replace(R.id.frameCalendar, mCalendarFragment, "calendar_tag");
            ft.commit();
        }
    }

    /**
     * Needs a tvTitle view in activity_calendar, since the cast result is used without a null
     * check.
     */
    private void m_init_language() {
        ((TextView) findViewById(R.id.tvTitle)).setText(mLanguage.getText("calendar"));
    }

    public static void startActivity(Context context, UserModel expert) {
        Intent intent = new Intent(context, CalendarActivity.class);
        intent.putExtra(EXTRA_EXPERT, expert);
        intent.putExtra(EXTRA_SLIDE_MODE, true);
        context.startActivity(intent);
    }
}
