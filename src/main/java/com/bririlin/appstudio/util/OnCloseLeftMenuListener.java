package com.bririlin.appstudio.util;

/**
 * Told by the left menu when it wants its drawer closed.
 */
public interface OnCloseLeftMenuListener {

    void notifyCloseLeftMenu();
}
