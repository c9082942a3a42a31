package com.bririlin.appstudio.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A native player standing in for a page's HTML5 video. Its definition, from play_video.js or an
 * html5Video:// notification, is JSON: "src" (relative to the page folder or an URL), "width",
 * "height", "x", "y" (page pixels), "autoplay", "fullscreen", "action". It sits in an
 * HTML5ReplacementVideoViewContainer on the web view, which it shows while it plays.
 */
public class HTML5ReplacementVideoView extends WidgetInlineVideoView {

    public interface OnHTML5ReplacementVideoListener {
        void onVideoCompletion();

        void onAutoPlay();

        void onVideoStart(String url);
    }

    private OnHTML5ReplacementVideoListener mListener;

    public HTML5ReplacementVideoView(Context context, AppStudioWebView webView, String json, int x, int y, String pagePath) {
        super(context, parse(json, x, y), pagePath);
    }

    public HTML5ReplacementVideoView(Context context, AppStudioWebView webView, String json, String pagePath) {
        super(context, parse(json, null, null), pagePath);
    }

    private static JSONObject parse(String json, Integer x, Integer y) {
        try {
            JSONObject object = new JSONObject(json);
            if (x != null) {
                object.put("x", x).put("y", y);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad video definition: " + json, e);
        }
    }

    public void setOnVideoCompletionListener(OnHTML5ReplacementVideoListener listener) {
        mListener = listener;
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mListener.onVideoCompletion();
            }
        });
    }

    /**
     * The video element's place on the page, as the page reports it when the video is played.
     */
    public void setBounds(int left, int top, int width, int height) {
        try {
            mJson.put("x", left).put("y", top).put("width", width).put("height", height);
        } catch (JSONException e) {
            // puts of numbers under non-null names do not fail.
        }
    }

    @SuppressWarnings("deprecation")
    public AbsoluteLayout.LayoutParams getContainerLayoutParams() {
        return WidgetImageView.layoutParams(mJson, getResources().getDisplayMetrics().density);
    }

    public FrameLayout.LayoutParams getVideoViewLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public boolean isFullscreen() {
        return mJson.optBoolean("fullscreen");
    }

    public int getConfiguredWidth() {
        return mJson.optInt("width");
    }

    public int getConfiguredHeight() {
        return mJson.optInt("height");
    }

    public String getUnresolvedSrc() {
        return mJson.optString("src");
    }

    /**
     * Plays the video and shows its container.
     */
    public void notifyPlay() {
        play();
        if (getParent() instanceof InteractiveView) {
            ((InteractiveView) getParent()).notifyWillAppear();
        }
        if (mListener != null) {
            mListener.onVideoStart(mSrc);
        }
    }

    @Override
    public void notifyWillAppear() {
        if (autoplay()) {
            notifyPlay();
            if (mListener != null) {
                mListener.onAutoPlay();
            }
        }
    }

    @Override
    public void notifyWillDisappear() {
        super.notifyWillDisappear();
        if (mListener != null) {
            mListener.onVideoCompletion();
        }
    }
}
