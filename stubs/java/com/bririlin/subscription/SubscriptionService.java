// Stand-in for the subscription sign-in service, which is not here: it refuses every login.
package com.bririlin.subscription;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription sign-in service: checks a subscriber's email and password and tells which
 * issues a subscriber may read.
 */
public class SubscriptionService {

    /**
     * @return true when the service accepts the subscriber; this stand-in accepts none.
     */
    public static boolean login(String email, String password) {
        return false;
    }

    /**
     * @return the identifiers of the issues the subscriber may read; none, as no one is signed in
     * with this stand-in.
     */
    public static List<String> authorisedIssues(String email) {
        return new ArrayList<String>();
    }
}
