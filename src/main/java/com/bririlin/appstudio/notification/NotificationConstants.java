/*
 * Holds three static string constants, each naming a push notification provider by a lowercase
 * key.
 */
package com.bririlin.appstudio.notification;

public class NotificationConstants {

    public static final String NOTIFICATION_PROVIDER_LOCALYTICS = "localytics";
    public static final String NOTIFICATION_PROVIDER_APPBOY = "appboy";
    public static final String NOTIFICATION_PROVIDER_URBAN_AIRSHIP = "urbanairship";
}
