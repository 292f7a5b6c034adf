/*
 * Stand-in for the Play Billing client library 1.x (the purchase flow's callback).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
