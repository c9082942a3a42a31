package com.bririlin.appstudio.activities;

import android.content.Intent;
import android.widget.ListView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The library: the downloaded issues (of the publication in extra EXTRA_KEY_CONFIG_ID when there
 * is one), without the subscription header.
 */
public class DownloadedActivity extends BaseFeaturedManagerActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        // Brought to the front for another publication.
        super.onNewIntent(intent);
        setIntent(intent);
        setupListView(mListView);
    }

    @Override
    protected void doSetupListView(ListView listView) {
        long configId = getIntent().getLongExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, -1);
        List<Issue> issues = new ArrayList<Issue>();
        for (Issue issue : Issue.allIssuesBySortOrder(AppStudioCore.getInstance().getReadableDatabase())) {
            if (issue.isDownloaded() && (configId == -1 || (issue.config != null && issue.config._id == configId))) {
                issues.add(issue);
            }
        }
        mFeaturedAdapter = new FeaturedManagerAdapter(this, issues);
        listView.setAdapter(mFeaturedAdapter);
    }

    @Override
    protected void setEmptyTextMessage() {
        mEmptyTextView.setText(R.string.no_downloaded_issues);
    }

    @Override
    protected boolean shouldPopulateHeaderContent() {
        return false;
    }

    @Override
    protected int getMenuIndex() {
        return 4;
    }
}
