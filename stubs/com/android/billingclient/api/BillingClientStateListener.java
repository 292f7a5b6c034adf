/*
 * Stand-in for the Play Billing client library 1.x (the client's connection callback).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
