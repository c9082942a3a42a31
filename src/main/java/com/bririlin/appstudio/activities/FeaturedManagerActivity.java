package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;

/**
 * The featured screen: every issue, in the user's sort order. In multi-pub a row opens the store
 * of its publication.
 */
public class FeaturedManagerActivity extends BaseFeaturedManagerActivity {

    @Override
    protected void doSetupListView(ListView listView) {
        mFeaturedAdapter = new FeaturedManagerAdapter(this,
                Issue.allIssuesBySortOrder(AppStudioCore.getInstance().getReadableDatabase()));
        listView.setAdapter(mFeaturedAdapter);
        if (AppStudioCore.getInstance().enabledMultiPub()) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Object item = parent.getItemAtPosition(position);
                    if (item instanceof Issue && ((Issue) item).config != null) {
                        Bundle args = new Bundle();
                        args.putLong("CONFIG_ID", ((Issue) item).config._id);
                        AppStudioCore.getEventCentre().send("STORE_VIEW_REQUEST", args);
                    }
                }
            });
        }
    }

    @Override
    protected void setEmptyTextMessage() {
        mEmptyTextView.setText(R.string.no_featured_issues);
    }

    @Override
    protected int getMenuIndex() {
        return 5;
    }
}
