package com.bririlin.appstudio.tracking;

/**
 * Helper for Google Analytics tracking.
 */
public class AppStudioGAHelper {
}
