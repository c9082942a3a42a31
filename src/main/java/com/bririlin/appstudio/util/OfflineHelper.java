/*
 * Offline means AppStudioCore reports no connection, checked afresh on each call.
 */
package com.bririlin.appstudio.util;

import com.bririlin.appstudio.AppStudioCore;

public class OfflineHelper {

    public static boolean isOffline() {
        return !AppStudioCore.getInstance().isConnected();
    }
}
