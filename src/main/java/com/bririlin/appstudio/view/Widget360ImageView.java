package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A turnable object on a page: {"type": "image360", "x", "y", "width", "height", "frames": [...]},
 * the frame images relative to the page folder. Dragging sideways turns through the frames.
 */
public class Widget360ImageView extends ImageView implements InteractiveView {

    private static final int DRAG_STEP_DP = 10;

    private final String[] mFrames;
    private final int mFrameStep;
    private final boolean mLoop;
    private final float mDragStep;
    private int mFrame;
    private float mLastX;

    /**
     * @param frameStep how many frames one drag step turns.
     * @param loop      whether turning goes round past the last frame to the first.
     */
    public Widget360ImageView(Context context, JSONObject json, String pagePath, int frameStep, boolean loop) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(WidgetImageView.layoutParams(json, density));
        setScaleType(ScaleType.FIT_XY);
        JSONArray frames = json.optJSONArray("frames");
        mFrames = new String[frames == null ? 0 : frames.length()];
        for (int i = 0; i < mFrames.length; i++) {
            mFrames[i] = WidgetImageView.resolve(frames.optString(i), pagePath);
        }
        mFrameStep = frameStep;
        mLoop = loop;
        mDragStep = DRAG_STEP_DP * density;
        showFrame(0);
    }

    public int getFrame() {
        return mFrame;
    }

    private void showFrame(int frame) {
        if (mFrames.length == 0) {
            return;
        }
        if (mLoop) {
            frame = ((frame % mFrames.length) + mFrames.length) % mFrames.length;
        } else {
            frame = Math.max(0, Math.min(frame, mFrames.length - 1));
        }
        mFrame = frame;
        setImageBitmap(BitmapFactory.decodeFile(mFrames[frame]));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int steps = (int) ((event.getX() - mLastX) / mDragStep);
                if (steps != 0) {
                    mLastX += steps * mDragStep;
                    showFrame(mFrame + steps * mFrameStep);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public void notifyWillAppear() {
        showFrame(mFrame);
    }

    @Override
    public void notifyWillDisappear() {
        // frees the frame bitmap while the page is off screen.
        setImageDrawable(null);
    }
}
