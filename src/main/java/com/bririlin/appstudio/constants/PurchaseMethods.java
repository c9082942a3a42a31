/*
 * Ways a product is obtained, with integer codes for storage; purchaseMethodsForCode turns a code
 * back into its constant.
 */
package com.bririlin.appstudio.constants;

public enum PurchaseMethods {
    FREE(0), GOOGLE(1), AMAZON(2), THIRD_PARTY(3);

    private final int code;

    PurchaseMethods(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static PurchaseMethods purchaseMethodsForCode(Integer code) {
        if (code != null) {
            for (PurchaseMethods method : values()) {
                if (method.code == code) {
                    return method;
                }
            }
        }
        // Null for a null code or for one outside 0 to 3.
        return null;
    }
}
