/*
 * Stand-in for the Play Billing client library 1.x (the product details query's parameters).
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private List<String> skusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        // Only in-app products are sold here, so the type changes nothing.
        public Builder setType(String type) {
            // The library keeps this type for getSkuType; here it is dropped and there is no
            // getSkuType.
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
