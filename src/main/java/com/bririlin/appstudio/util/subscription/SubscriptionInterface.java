package com.bririlin.appstudio.util.subscription;

/**
 * A subscription service that tells which issues the user may read.
 */
public interface SubscriptionInterface {

    /**
     * Marks the issues the logged-in user may read as purchased, then sends event
     * AUTHORISE_ISSUES_END.
     */
    void handleLatestIssuesAvailability();
}
