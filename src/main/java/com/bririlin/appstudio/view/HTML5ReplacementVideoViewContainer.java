package com.bririlin.appstudio.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds an HTML5ReplacementVideoView on the web view: hidden until its video plays.
 */
public class HTML5ReplacementVideoViewContainer extends FrameLayout implements InteractiveView {

    public HTML5ReplacementVideoViewContainer(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    @Override
    public void notifyWillAppear() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void notifyWillDisappear() {
        setVisibility(View.GONE);
    }
}
