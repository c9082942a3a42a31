package com.bririlin.appstudio.util;

/**
 * Names the user's own items (bookmarks, notes).
 */
public interface UserItemTitleProvider {
}
