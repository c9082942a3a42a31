package com.bririlin.appstudio.util.subscription;

import android.content.Context;

/**
 * Dovetail subscription, answered by the same subscription service.
 */
public class DovetailSubscription extends MobileIQSubscription {

    public DovetailSubscription(Context context) {
        super(context);
    }
}
