package com.bririlin.appstudio.view;

/**
 * A native view placed on a page that is told when its page comes on and goes off screen.
 */
public interface InteractiveView {

    void notifyWillAppear();

    void notifyWillDisappear();
}
