package com.bririlin.appstudio.util;

/**
 * The default UserItemTitleProvider.
 */
public class AppStudioUserItemTitleProvider implements UserItemTitleProvider {
}
