/*
 * Stand-in for the Play Billing client library 1.x (the consume callback).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
