/*
 * Stand-in for the Play store behind the billing client: one in-memory catalogue of products and
 * the purchases owned, shared by all clients. Both are empty until a test's own call adds to them;
 * a purchase flow is paid only when a test's call has paid for that product.
 */
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BillingStore {
    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static int setupResponse = BillingClient.BillingResponse.OK;

    private BillingStore() {
    }

    /** A test's call: empties the store and lets connections succeed again. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        paid.clear();
        setupResponse = BillingClient.BillingResponse.OK;
    }

    /** A test's call: the answer that the next connections get. */
    public static void setSetupResponse(int responseCode) {
        setupResponse = responseCode;
    }

    /** A test's call: adds a product, given as its details' JSON text with a "productId". */
    public static void addProduct(String skuDetailsJson) throws JSONException {
        catalogue.put(new JSONObject(skuDetailsJson).getString("productId"), skuDetailsJson);
    }

    /** A test's call: the next purchase flow for this product is paid. */
    public static void pay(String sku) {
        paid.add(sku);
    }

    static int getSetupResponse() {
        return setupResponse;
    }

    static List<SkuDetails> getDetails(List<String> skus) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                try {
                    details.add(new SkuDetails(catalogue.get(sku)));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return details;
    }

    static boolean isOwned(String sku) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    static boolean takePayment(String sku) {
        // One pay() covers one purchase flow: taking the payment removes the SKU, so the next flow
        // needs another pay().
        return paid.remove(sku);
    }

    /**
     * Records a new owned purchase of the product, with a fresh token, and returns it as a list. The
     * signature is a digest of the JSON text, as no store key can be had here.
     */
    static List<Purchase> buy(String sku) {
        try {
            String json = new JSONObject()
                    .put("productId", sku)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis())
                    .toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
            owned.put(purchase.getPurchaseToken(), purchase);
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            return bought;
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }

    static List<Purchase> getOwned() {
        return new ArrayList<>(owned.values());
    }
}
