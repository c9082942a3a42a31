/*
 * Turns a list of issues supplied by the caller into rows inflated from featured_item. Each row
 * has a title, a cover downloaded from the portrait and landscape thumbnail URLs, and one button
 * whose label and click depend on the issue state. While a list observes the adapter, it listens
 * for ISSUE_SAVED and ISSUE_PURCHASED and answers each by refreshing every issue from the database
 * and redrawing. The read and purchase buttons send events for others to handle, while the
 * download button requests the install directly.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Log;
import com.bririlin.mobileiq.common.event.Event;
import com.bririlin.mobileiq.common.event.EventCentre;
import com.bririlin.mobileiq.common.event.EventListener;

import java.util.List;

/**
 * A row per issue: its cover, its title and one action by its state.
 */
public class FeaturedManagerAdapter extends BaseAdapter {

    private static final String TAG = "FeaturedManagerAdapter";

    private final Context mContext;

    private final List<Issue> mIssues;

    /**
     * One listener instance serves both events, so unregistering by the same reference removes
     * what was registered.
     */
    private final EventListener mIssueChangedListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            refresh();
        }
    };

    public FeaturedManagerAdapter(Context context, List<Issue> issues) {
        mContext = context;
        // The list is kept, not copied: its size and order drive getCount and getItem, so the
        // caller's changes show on the next redraw.
        mIssues = issues;
    }

    /**
     * Listens for issue changes while a list shows this adapter.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Event listening is tied to observer registration, so the adapter hears issue changes
        // only while a list is attached.
        super.registerDataSetObserver(observer);
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        eventCentre.registerEventListener(mIssueChangedListener, "ISSUE_SAVED");
        eventCentre.registerEventListener(mIssueChangedListener, "ISSUE_PURCHASED");
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Runs when a list detaches and removes the listener from both events.
        super.unregisterDataSetObserver(observer);
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        eventCentre.unregisterEventListener("ISSUE_SAVED", mIssueChangedListener);
        eventCentre.unregisterEventListener("ISSUE_PURCHASED", mIssueChangedListener);
    }

    /**
     * Reloads the issues from the database and redraws the rows.
     */
    public void refresh() {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        for (Issue issue : mIssues) {
            // A failed refresh is logged and skipped, so the other issues still refresh and the
            // rows are still redrawn.
            try {
                issue.refresh(db);
            } catch (Exception e) {
                Log.w(TAG, "Failed to refresh issue " + issue.getIdentifier(), e);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mIssues.size();
    }

    @Override
    public Issue getItem(int position) {
        return mIssues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an issue when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Recycled rows are reused as they are; the title, cover and button are all set again
        // below, so nothing from the previous issue stays.
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.featured_item, parent, false);
        }
        final Issue issue = getItem(position);
        ((TextView) row.findViewById(R.id.issue_title)).setText(issue.getTitle());
        AppStudioCore.getInstance().getImageDownloader().download((FeaturedItemImageView) row.findViewById(R.id.issue_cover),
                new String[] { issue.getPortraitThumbnailImageUrl(), issue.getLandscapeThumbnailImageUrl() });
        bindAction((Button) row.findViewById(R.id.issue_action), issue);
        return row;
    }

    private void bindAction(Button action, final Issue issue) {
        int state = issue.getIssueState();
        // Re-enabled here because a recycled row may carry a button that a progress state
        // disabled.
        action.setEnabled(true);
        switch (state) {
            case Issue.STATE_INSTALLED:
                action.setText(R.string.read);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putString("ISSUE_ID", issue.getIdentifier());
                        AppStudioCore.getEventCentre().send("ISSUE_VIEW_REQUEST", args);
                    }
                });
                break;
            case Issue.STATE_DOWNLOADABLE:
                action.setText(R.string.download);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The redraw lets the row show any state that requestInstall has already
                        // set on the issue.
                        AppStudioCore.getInstance().requestInstall(issue.getIdentifier());
                        notifyDataSetChanged();
                    }
                });
                break;
            case Issue.STATE_PURCHASABLE:
                String price = issue.getDisplayPrice();
                // A null display price falls back to the generic buy label.
                action.setText(price != null ? price : mContext.getString(R.string.buy));
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putString("ISSUE_PURCHASE_ID", issue.getPurchaseId());
                        AppStudioCore.getEventCentre().send("ISSUE_PURCHASE_REQUEST", args);
                    }
                });
                break;
            default:
                // Downloading, unzipping, parsing or updating: a progress label.
                action.setText(progressLabel(state));
                // While the issue is busy the button has no listener and is disabled, so a
                // recycled row cannot fire another issue's action.
                action.setOnClickListener(null);
                action.setEnabled(false);
        }
    }

    private int progressLabel(int state) {
        switch (state) {
            case Issue.STATE_UNZIPPING:
                return R.string.unzipping;
            case Issue.STATE_PARSING:
                return R.string.parsing;
            case Issue.STATE_UPDATING:
                return R.string.updating;
            default:
                // Any state not listed above, including downloading, shows the downloading label.
                return R.string.downloading;
        }
    }
}
