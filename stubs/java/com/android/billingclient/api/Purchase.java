// Stand-in for Google Play Billing's Purchase (the Play service is not here): read from the purchase JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return mJson.optBoolean("acknowledged", false);
    }

    /** This purchase as the store holds it once acknowledged. */
    Purchase acknowledged() {
        try {
            return new Purchase(new JSONObject(mOriginalJson).put("acknowledged", true).toString(), mSignature);
        } catch (JSONException e) {
            return this;
        }
    }
}
