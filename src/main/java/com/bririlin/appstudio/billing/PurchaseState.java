/*
 * Purchase outcomes; stored by ordinal, so reordering changes saved rows.
 */
package com.bririlin.appstudio.billing;

public enum PurchaseState {
    PURCHASED, FAILED, ALREADY_PURCHASED, INVALID_PRODUCT_ID, CANCELED, REFUNDED
}
