/*
 * The main screen after setup. It reuses MainActivity's drawer flow with its own layout and
 * attaches RecentActionsFragment into the content frame. It also shows a search bar that opens
 * TotalSearchActivity, hides the title and runs checkForUpdate on every resume. Back closes the
 * drawer if it is open, and otherwise requires a second press within a timer window to exit.
 */
package com.talmetec.teleyare.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.RecentActionsFragment;

import java.util.Timer;
import java.util.TimerTask;

public class RecentActionsActivity extends MainActivity {
    /**
     * Holds 0 or 1; volatile because the timer thread resets it. count holds the number of timer
     * ticks since the last first press.
     */
    protected volatile int mBackPressCount = 0;
    private View lySearch;
    private volatile int count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the activity_recent_actions layout is already inflated.
        m_init_lySearch();
        findViewById(R.id.tvTitle).setVisibility(View.GONE);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_recent_actions;
    }

    private void m_init_lySearch() {
        lySearch = findViewById(R.id.lySearch);
        lySearch.setVisibility(View.VISIBLE);
        lySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TotalSearchActivity.startActivity(RecentActionsActivity.this);
            }
        });
    }

    @Override
    protected void m_init_contentFragment(int resId) {
        // resId is the frameContent id passed in by MainActivity.onCreate.
        RecentActionsFragment.attach(getSupportFragmentManager(), resId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate.
        checkForUpdate();
    }

    @Override
    public void onBackPressed() {
        // An open drawer is only closed (MainActivity). Otherwise back needs two presses: the first
        // shows the exit toast and arms the flag, and the second exits.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            super.onBackPressed();
        } else if (mBackPressCount == 1) {
            mBackPressCount = 0;
            finish();
            // Back reaches MainActivity's handler, which, with the drawer closed, falls through to
            // the default back behaviour.
            super.onBackPressed();
        } else {

            // reset the exit confirmation after 5 seconds
            count = 0;
            // Each first press starts a new Timer that ticks after 1 ms and then every 1000 ms.
            // The fifth tick, about 4 s after the press, clears mBackPressCount and cancels that
            // timer.
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    count += 1;
                    if (count == 5) {
                        mBackPressCount = 0;
                        timer.cancel();
                    }

                }
            }, 1, 1000);

            Toast.makeText(getApplicationContext(), mLanguage.getText("exit_alert"), Toast.LENGTH_SHORT).show();
            mBackPressCount += 1;
        }
    }

    /**
     * Starts the screen from any Context without extra data.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, RecentActionsActivity.class);
        context.startActivity(intent);
    }
}
