package com.bririlin.appstudio.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;

import java.util.List;

/**
 * The store, the issue manager: the issues of the publication in extra EXTRA_KEY_CONFIG_ID, or
 * every issue when there is none.
 */
public class StoreActivity extends BaseFeaturedManagerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordLastVisitedPublication();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Brought to the front for another publication.
        super.onNewIntent(intent);
        setIntent(intent);
        recordLastVisitedPublication();
        setupListView(mListView);
    }

    private void recordLastVisitedPublication() {
        Long configId = getApplicationConfigId();
        if (configId != null) {
            getAppConfigManager().setLastViewedPublication(configId);
        }
    }

    /**
     * @return the publication shown, null for all.
     */
    public Long getApplicationConfigId() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID)) {
            return intent.getLongExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, 0);
        }
        return null;
    }

    @Override
    protected void doSetupListView(ListView listView) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Long configId = getApplicationConfigId();
        List<Issue> issues;
        if (configId != null) {
            ApplicationConfig config = new ApplicationConfig();
            config._id = configId;
            issues = Issue.allIssuesForPublication(db, config);
        } else {
            issues = Issue.allIssuesBySortOrder(db);
        }
        mFeaturedAdapter = new FeaturedManagerAdapter(this, issues);
        listView.setAdapter(mFeaturedAdapter);
    }

    @Override
    protected void setEmptyTextMessage() {
        mEmptyTextView.setText(R.string.no_store_issues);
    }

    @Override
    protected int getMenuIndex() {
        return 1;
    }
}
