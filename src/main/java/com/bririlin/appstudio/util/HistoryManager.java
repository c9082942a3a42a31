package com.bririlin.appstudio.util;

import java.util.ArrayDeque;

/**
 * The stack of visited page identifiers that back navigation in the page view walks.
 */
public class HistoryManager {

    private final ArrayDeque<String> pageIds = new ArrayDeque<String>();

    /**
     * Pushes a page identifier, unless it is already on top.
     */
    public synchronized void pushPageId(String pageId) {
        if (pageId != null && !pageId.equals(pageIds.peek())) {
            pageIds.push(pageId);
        }
    }

    /**
     * Drops the top page identifier and returns the new top, or null when none is left.
     */
    public synchronized String popAndPeekPageId() {
        pageIds.poll();
        return pageIds.peek();
    }

    public synchronized void clearHistory() {
        pageIds.clear();
    }
}
