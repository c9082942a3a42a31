package com.bririlin.appstudio.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.view.AppStudioViewPager;

/**
 * Shows the table of contents page of an issue (extra page_view_activity_extra_issue). An article
 * picked there is handed back to the page view as this activity's result (see
 * AppStudioViewPager.setActivityResult).
 */
public class TocViewActivity extends AppStudioActivity {

    private AppStudioViewPager mPager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_view_main_layout);
        mPager = (AppStudioViewPager) findViewById(R.id.page_view_pager);
        mPager.initializeWithIssue(this, getIntent().getStringExtra(PageViewActivity.EXTRA_ISSUE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPager.startInteractiveElements();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPager.stopInteractiveElements();
    }

    /**
     * Hides or shows the action bar after the delay, in place of a request still pending.
     */
    public void requestToggleActionBarDelayed(long delayMillis, final boolean hide) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    if (hide) {
                        actionBar.hide();
                    } else {
                        actionBar.show();
                    }
                }
            }
        }, delayMillis);
    }
}
