package com.bririlin.appstudio.db;

/**
 * The search result AppStudioCore keeps (getSearchResult / setSearchResult); nothing reads a member.
 */
public class SearchResult {
}
