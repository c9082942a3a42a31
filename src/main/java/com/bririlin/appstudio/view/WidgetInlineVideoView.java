package com.bririlin.appstudio.view;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.tracking.AppStudioGATracker;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video played in place on a page: {"type": "video", "x", "y", "width", "height", "src",
 * "poster", "autoplay"}, sources relative to the page folder. An autoplay video plays when its page
 * appears; any video pauses when its page goes. The poster covers the video until tapped.
 */
public class WidgetInlineVideoView extends VideoView implements InteractiveView {

    protected final JSONObject mJson;
    private final String mPagePath;
    protected final String mSrc;
    private Issue mIssue;
    private String mPageId;
    private int mPageNumber;
    private long mStartTime;

    public WidgetInlineVideoView(Context context, JSONObject json, String pagePath) {
        super(context);
        mJson = json;
        mPagePath = pagePath;
        setLayoutParams(WidgetImageView.layoutParams(json, context.getResources().getDisplayMetrics().density));
        mSrc = WidgetImageView.resolve(json.optString("src"), pagePath);
        setVideoURI(mSrc.startsWith("/") ? Uri.fromFile(new File(mSrc)) : Uri.parse(mSrc));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPlaying()) {
                    pauseAndTrack();
                } else {
                    play();
                }
            }
        });
    }

    public boolean autoplay() {
        return mJson.optBoolean("autoplay");
    }

    /**
     * An image of the poster at the video's place, that starts the video and goes when tapped;
     * null when the widget has no poster.
     */
    public WidgetImageView getPosterImageView() {
        String poster = mJson.optString("poster", null);
        if (poster == null) {
            return null;
        }
        try {
            JSONObject posterJson = new JSONObject(mJson.toString()).put("src", poster);
            final WidgetImageView posterView = new WidgetImageView(getContext(), posterJson, mPagePath);
            posterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    posterView.setVisibility(View.GONE);
                    play();
                }
            });
            return posterView;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public void setPageId(String pageId) {
        mPageId = pageId;
    }

    public void setPageNumber(int pageNumber) {
        mPageNumber = pageNumber;
    }

    protected void play() {
        mStartTime = System.currentTimeMillis();
        start();
    }

    /**
     * Pauses a playing video and reports how long it played.
     */
    private void pauseAndTrack() {
        if (isPlaying()) {
            pause();
            if (AppStudioGATracker.isGAEnabled()) {
                AppStudioCore.getInstance().getGATracker().trackPlayVideoEvent(mIssue, mSrc, mPageId, mPageNumber,
                        (int) (System.currentTimeMillis() - mStartTime));
            }
        }
    }

    @Override
    public void notifyWillAppear() {
        if (autoplay()) {
            play();
        }
    }

    @Override
    public void notifyWillDisappear() {
        pauseAndTrack();
    }
}
