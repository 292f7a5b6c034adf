/*
 * Connects the Play Billing library's BillingClient to a Unity scene and reports every outcome as
 * a UnityPlayer.UnitySendMessage call to the "GooglePlayNativeStore" game object. Each operation
 * is wrapped in a BillingRunnable: it runs at once when the client is ready, or waits until a
 * connection attempt finishes, whose result decides between run() and onConnectionError(). When an
 * outcome carries data, the data goes into eventArgs under a random UUID key and only that key is
 * sent, so the receiver fetches it with getEventArgs. Product details build up in skus and owned
 * purchases in purchases, read back as list copies. initialize must run first because it builds
 * the billingClient that the other methods use.
 */
package com.calvolia.sdk.googleplaystore;

import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * A single shared instance holds the billing client, the caches and the queue of pending requests,
 * and the inner listeners below write their results into these fields.
 */
public final class GooglePlayNativeStore
{
    private static final String TAG = "GooglePlayNativeStore";

    /**
     * Every message goes to this Unity object, and each constant below is the method name it
     * invokes there.
     */
    private static final String UNITY_GAME_OBJECT = "GooglePlayNativeStore";
    private static final String UNITY_ON_INITIALIZE_FAILED = "OnInitializeFailed";
    private static final String UNITY_ON_INITIALIZE_SUCCEEDED = "OnInitializeSucceeded";
    private static final String UNITY_ON_QUERY_INVENTORY_FAILED = "OnQueryInventoryFailed";
    private static final String UNITY_ON_QUERY_INVENTORY_SUCCEEDED = "OnQueryInventorySucceeded";
    private static final String UNITY_ON_PURCHASE_CANCELLED = "OnPurchaseCancelled";
    private static final String UNITY_ON_PURCHASE_FAILED = "OnPurchaseFailed";
    private static final String UNITY_ON_PURCHASE_OWNED = "OnPurchaseOwned";
    private static final String UNITY_ON_PURCHASE_SUCCEEDED = "OnPurchaseSucceeded";
    private static final String UNITY_ON_CONSUME_SUCCEEDED = "OnConsumeSucceeded";
    private static final String UNITY_ON_CONSUME_FAILED = "OnConsumeFailed";
    private static final String UNITY_ON_QUERY_PURCHASES_STARTED = "OnQueryPurchasesStarted";
    private static final String UNITY_ON_QUERY_PURCHASES_SUCCEEDED = "OnQueryPurchasesSucceeded";
    private static final String UNITY_ON_QUERY_PURCHASES_FAILED = "OnQueryPurchasesFailed";
    private static final String UNITY_ON_INITIAL_QUERY_STARTED = "OnInitialQueryPurchasesStarted";
    private static final String UNITY_ON_INITIAL_QUERY_PURCHASES_SUCCEEDED = "OnInitialQueryPurchasesSucceeded";
    private static final String UNITY_ON_INITIAL_QUERY_PURCHASES_FAILED = "OnInitialQueryPurchasesFailed";

    /**
     * Created lazily by getInstance and cleared by destroy, so the next getInstance builds a fresh
     * object with empty maps.
     */
    private static GooglePlayNativeStore instance = null;
    private BillingClient billingClient;
    /**
     * True from startConnection until the setup-finished or disconnected callback; while it is
     * set, new requests are queued instead of starting a second connection.
     */
    private boolean billingClientConnecting;

    /**
     * Keyed by sku id and filled by mSkuDetailsListener; a repeated query replaces the entry for
     * the same sku rather than adding a second one.
     */
    private final Map<String, ProductInfo> skus = new HashMap<String, ProductInfo>();
    /**
     * Keyed by purchase token, so two purchases of one sku with different tokens are kept as
     * separate entries.
     */
    private final Map<String, PurchaseSucceededEventArgs> purchases = new HashMap<String, PurchaseSucceededEventArgs>();
    /**
     * Message payloads keyed by the random UUID string that is passed as the message argument.
     */
    private final Map<String, EventArgs> eventArgs = new HashMap<String, EventArgs>();

    /**
     * Requests that arrived while a connection attempt was under way; the connection listener
     * drains them in arrival order.
     */
    private final Queue<BillingRunnable> runnablesQueue = new LinkedList<BillingRunnable>();

    /**
     * Set by purchase just before the billing flow launches and cleared at the end of
     * onPurchasesUpdated; while it is non-null, isOperationInProgress returns true.
     */
    private String currentlyProcessedSku;

    private GooglePlayNativeStore()
    {
    }

    /**
     * Synchronized so that two threads making the first call at the same moment still share one
     * instance.
     */
    public synchronized static GooglePlayNativeStore getInstance()
    {
        if (instance == null)
        {
            instance = new GooglePlayNativeStore();
        }

        return instance;
    }

    /*
     * /  network abstraction
     * /-----------------------------------------------------------------------
     */

    private void initialize()
    {
        Log.d(TAG, "initialize");

        // An already connected client is kept, along with its listener, and success is reported
        // without reconnecting.
        if (this.billingClient != null && this.billingClient.isReady())
        {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_SUCCEEDED, "");
            return;
        }

        // The builder registers mPurchasesUpdatedListener, which is where the results of
        // launchBillingFlow arrive; this replaces any earlier client that was not ready.
        this.billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity).setListener(this.mPurchasesUpdatedListener).build();

        // Goes straight to startBillingServiceConnection because the new client cannot be ready
        // yet; the runnable only reports which way the connection went.
        this.startBillingServiceConnection(new BillingRunnable() {
            @Override
            public void run()
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_SUCCEEDED, "");
            }

            @Override
            public void onConnectionError()
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_FAILED, "");
            }
        });
    }

    private void destroy()
    {
        Log.d(TAG, "destroy");

        // Requires initialize to have run, because billingClient is used here without a null
        // check.
        this.billingClient.endConnection();
        instance = null;
    }

    /**
     * The answer comes back asynchronously in mSkuDetailsListener, which stores the details and
     * sends the succeeded or failed message; only in-app (INAPP) products are requested.
     */
    private void queryInventory(final String[] skus)
    {
        Log.d(TAG, "querySkuDetails");

        this.executeBillingRequest(new BillingRunnable() {
            @Override
            public void run()
            {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                                                                  .setType(BillingClient.SkuType.INAPP)
                                                                  .setSkusList(Arrays.asList(skus));

                billingClient.querySkuDetailsAsync(params.build(), mSkuDetailsListener);
            }

            @Override
            public void onConnectionError()
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_INVENTORY_FAILED, "");
            }
        });
    }

    private void purchase(final String productId)
    {
        Log.d(TAG, "purchase");

        this.executeBillingRequest(new BillingRunnable() {
            @Override
            public void run()
            {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(productId).setType(BillingClient.SkuType.INAPP).build();

                // Recorded before the launch because the outcome arrives later in
                // mPurchasesUpdatedListener, which uses this sku when the update carries no
                // purchase list.
                currentlyProcessedSku = productId;
                billingClient.launchBillingFlow(UnityPlayer.currentActivity, params);
            }

            @Override
            public void onConnectionError()
            {
                // A connection failure is reported with the requested product id, stored under a
                // fresh key that becomes the message argument.
                String key = UUID.randomUUID().toString();
                eventArgs.put(key, new PurchaseFailedEventArgs(productId));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_FAILED, key);
            }
        });
    }

    private void consume(final String productId, final String purchaseToken)
    {
        Log.d(TAG, "consume");

        // we don't have a token - refresh info for this sku
        if (purchaseToken == null || purchaseToken.isEmpty())
        {
            // The history lookup calls consume again only with a non-empty token, so this branch
            // cannot loop.
            this.fetchTokenAndConsume(productId);

            return;
        }

        this.executeBillingRequest(new BillingRunnable() {
            @Override
            public void run()
            {
                // ConsumeListener carries the product id because the consume callback hands back
                // only the token.
                billingClient.consumeAsync(purchaseToken, new ConsumeListener(productId));
            }

            @Override
            public void onConnectionError()
            {
                String key = UUID.randomUUID().toString();

                // restored is copied from the cached purchase when this token came from an earlier
                // purchase query, and otherwise stays false.
                boolean restored = false;

                if (purchases.containsKey(purchaseToken))
                {
                    PurchaseSucceededEventArgs purchase = purchases.get(purchaseToken);
                    restored = purchase.restored;
                }

                eventArgs.put(key, new ConsumeEventArgs(productId, purchaseToken, restored));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, key);
            }
        });
    }

    private void fetchTokenAndConsume(final String productId)
    {
        Log.d(TAG, "fetchTokenAndConsume");

        this.executeBillingRequest(new BillingRunnable() {
            @Override
            public void run()
            {
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                                                        new FetchTokenAndConsumePurchaseHistoryListener(productId));
            }

            @Override
            public void onConnectionError()
            {
                String key = UUID.randomUUID().toString();

                // The one-argument ConsumeEventArgs constructor sets the token to an empty string,
                // since none is known here.
                eventArgs.put(key, new ConsumeEventArgs(productId));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, key);
            }
        });
    }

    private void queryPurchases()
    {
        Log.d(TAG, "queryPurchases");

        // Started is sent before the connection check, and every path after it ends in either
        // Succeeded or Failed.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_STARTED, "");

        this.executeBillingRequest(new BillingRunnable() {
            @Override
            public void run()
            {
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                // The synchronous result is passed to a non-initial
                // PurchaseHistoryResponseListener, so this query and the history query share one
                // handler and differ only in which message pair they send.
                new PurchaseHistoryResponseListener().onPurchaseHistoryResponse(purchasesResult.getResponseCode(), purchasesResult.getPurchasesList());
            }

            @Override
            public void onConnectionError()
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_FAILED, "");
            }
        });
    }

    private void initialQueryPurchases()
    {
        Log.d(TAG, "initialQueryPurchases");

        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIAL_QUERY_STARTED, "");

        this.executeBillingRequest(new BillingRunnable() {
            @Override
            public void run()
            {
                // The listener's initial flag selects the OnInitialQueryPurchases messages instead
                // of the OnQueryPurchases ones.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener(true));
            }

            @Override
            public void onConnectionError()
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIAL_QUERY_PURCHASES_FAILED, "");
            }
        });
    }

    private void startBillingServiceConnection(final BillingRunnable runnable)
    {
        Log.d(TAG, "startBillingServiceConnection");

        // A connection attempt is already running, so this request waits in the queue and its
        // callback follows the outcome of that attempt. For example, with requests A then B, A
        // starts the connection, B is queued, and on OK A runs before B.
        if (this.billingClientConnecting)
        {
            this.runnablesQueue.add(runnable);

            return;
        }

        // Set before startConnection so that requests made before the callback arrives are queued.
        this.billingClientConnecting = true;

        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode)
            {
                Log.d(TAG, "BillingClientStateListener::onBillingSetupFinished billingResponseCode: " + getBillingResponse(responseCode));

                // The runnable that started the attempt is handled first, then the queue is
                // emptied with the same outcome for each entry.
                if (responseCode == BillingClient.BillingResponse.OK)
                {
                    if (runnable != null)
                    {
                        runnable.run();
                    }

                    while (runnablesQueue.peek() != null)
                    {
                        BillingRunnable queuedRunnable = runnablesQueue.remove();
                        queuedRunnable.run();
                    }
                }
                else
                {
                    // On any non-OK setup code, every waiting request gets onConnectionError, and
                    // nothing is left queued.
                    if (runnable != null)
                    {
                        runnable.onConnectionError();
                    }

                    while (runnablesQueue.peek() != null)
                    {
                        BillingRunnable queuedRunnable = runnablesQueue.remove();
                        queuedRunnable.onConnectionError();
                    }
                }

                // Cleared only after the queue is empty, so the next request that finds the client
                // not ready starts a new attempt.
                billingClientConnecting = false;
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                Log.d(TAG, "BillingClientStateListener::onBillingServiceDisconnected");

                // Clearing the flag lets the next not-ready request reconnect through the same
                // client; runnables already queued stay until a setup callback drains them.
                billingClientConnecting = false;
            }
        });
    }

    private void executeBillingRequest(BillingRunnable runnable)
    {
        Log.d(TAG, "executeBillingRequest");

        // Every request except initialize passes through this gate, so one code path covers both
        // ready and reconnect cases.
        if (this.billingClient != null && this.billingClient.isReady())
        {
            runnable.run();
        }
        else
        {
            this.startBillingServiceConnection(runnable);
        }
    }

    /*
     * /  api
     * /-----------------------------------------------------------------------
     */

    private List<ProductInfo> getInventory()
    {
        // Returns a new list, so later changes to skus do not alter it, though the ProductInfo
        // objects inside are shared.
        return new ArrayList<ProductInfo>(this.skus.values());
    }

    private List<PurchaseSucceededEventArgs> getPurchases()
    {
        // Same copying as getInventory, over the cached purchases.
        return new ArrayList<PurchaseSucceededEventArgs>(this.purchases.values());
    }

    private EventArgs getEventArgs(String key)
    {
        EventArgs args = null;

        try
        {
            // An unknown key gives null, and reading does not remove the entry, so the same key
            // can be read more than once.
            args = this.eventArgs.get(key);
        }
        catch (Exception e)
        {
        }

        return args;
    }

    private boolean isOperationInProgress()
    {
        Log.d(TAG, "isOperationInProgress");

        // A launched billing flow counts as in progress until its purchases-updated callback
        // clears the sku.
        if (this.currentlyProcessedSku != null)
        {
            return true;
        }

        // A client that is not ready, including one still connecting, also counts as busy;
        // billingClient must already have been built.
        if (!this.billingClient.isReady())
        {
            return true;
        }

        return false;
    }

    /*
     * /  event args
     * /-----------------------------------------------------------------------
     */

    private class EventArgs
    {
        /**
         * Every payload carries the product id it concerns.
         */
        String productId;
    }

    /**
     * Also used for cancelled and already-owned results, not only for failures.
     */
    private final class PurchaseFailedEventArgs extends EventArgs
    {
        PurchaseFailedEventArgs(String productId)
        {
            this.productId = productId;
        }
    }

    /**
     * Serves as both a purchase-succeeded payload and the cache entry stored in purchases.
     */
    private final class PurchaseSucceededEventArgs extends EventArgs
    {
        @SuppressWarnings("unused")
        private String originalJson;

        @SuppressWarnings("unused")
        private String signature;

        String purchaseToken;
        /**
         * Set to false by the constructor below.
         */
        boolean restored;

        PurchaseSucceededEventArgs(Purchase purchase)
        {
            this.productId = purchase.getSku();
            this.purchaseToken = purchase.getPurchaseToken();
            this.originalJson = purchase.getOriginalJson();
            this.signature = purchase.getSignature();
            this.restored = false;
        }
    }

    /**
     * Payload for both consume outcomes; constructors that omit restored leave it at false.
     */
    private final class ConsumeEventArgs extends EventArgs
    {
        String purchaseToken;
        boolean restored;

        /**
         * Used when no token is known, so the token is an empty string and never null.
         */
        ConsumeEventArgs(String productId)
        {
            this.productId = productId;
            this.purchaseToken = "";
        }

        ConsumeEventArgs(String productId, String purchaseToken)
        {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
        }

        ConsumeEventArgs(String productId, String purchaseToken, boolean restored)
        {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.restored = restored;
        }

        /**
         * Copies the token and restored flag from a cached purchase.
         */
        ConsumeEventArgs(PurchaseSucceededEventArgs args)
        {
            this.productId = args.productId;
            this.purchaseToken = args.purchaseToken;
            this.restored = args.restored;
        }
    }

    /*
     * /  data
     * /-----------------------------------------------------------------------
     */

    private final class ProductInfo
    {
        @SuppressWarnings("unused")
        private String originalJson;

        private String productId;
        private String type;
        private String price;
        /**
         * Price as a decimal amount, from the micros value divided by one million in double
         * arithmetic, e.g. 990000 micros gives 0.99.
         */
        private double priceAmount;
        private String currencyCode;

        ProductInfo(SkuDetails skuDetails)
        {
            this.productId = skuDetails.getSku();
            this.type = skuDetails.getType();
            this.price = skuDetails.getPrice();
            this.priceAmount = skuDetails.getPriceAmountMicros() / 1000000.0d;
            this.currencyCode = skuDetails.getPriceCurrencyCode();

            try
            {
                // get 'mOriginalJson' field using reflection
                Field field = skuDetails.getClass().getDeclaredField("mOriginalJson");
                // Needed because the field is private and get would otherwise throw.
                field.setAccessible(true);

                this.originalJson = (String)field.get(skuDetails);
            }
            catch (Exception ignored)
            {
                // Any reflection failure, such as a missing field or denied access, leaves an
                // empty string so the field is never null.
                this.originalJson = "";
            }
        }
    }

    /*
     * /  runnables
     * /-----------------------------------------------------------------------
     */

    private interface BillingRunnable extends Runnable
    {
        /**
         * run is called once the client is ready, and this method is called when connection setup
         * returns a non-OK code.
         */
        void onConnectionError();
    }

    /*
     * /  listeners
     * /-----------------------------------------------------------------------
     */

    private final PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        // Receives the result of every launchBillingFlow made through this client.
        @Override
        public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases)
        {
            Log.d(TAG, "PurchasesUpdatedListener::onPurchasesUpdated responseCode: " + getBillingResponse(responseCode) + " purchases: " +
                       (purchases != null ? purchases.size() : 0));

            // When purchases are present, each one gets its own key and message, and the response
            // code picks which message is sent.
            if (purchases != null && purchases.size() > 0)
            {
                String key;

                switch (responseCode)
                {
                    case BillingClient.BillingResponse.OK:
                        for (Purchase purchase : purchases)
                        {
                            if (Log.isLoggable(TAG, Log.VERBOSE))
                            {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            key = UUID.randomUUID().toString();
                            eventArgs.put(key, new PurchaseSucceededEventArgs(purchase));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_SUCCEEDED, key);
                        }
                        break;
                    case BillingClient.BillingResponse.USER_CANCELED:
                        for (Purchase purchase : purchases)
                        {
                            if (Log.isLoggable(TAG, Log.VERBOSE))
                            {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            key = UUID.randomUUID().toString();
                            eventArgs.put(key, new PurchaseFailedEventArgs(purchase.getSku()));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_CANCELLED, key);
                        }
                        break;
                    case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                        for (Purchase purchase : purchases)
                        {
                            if (Log.isLoggable(TAG, Log.VERBOSE))
                            {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            key = UUID.randomUUID().toString();
                            eventArgs.put(key, new PurchaseFailedEventArgs(purchase.getSku()));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_OWNED, key);
                        }
                        break;
                    default:
                        for (Purchase purchase : purchases)
                        {
                            if (Log.isLoggable(TAG, Log.VERBOSE))
                            {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            key = UUID.randomUUID().toString();
                            eventArgs.put(key, new PurchaseFailedEventArgs(purchase.getSku()));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_FAILED, key);
                        }
                        break;
                }
            }
            else
            {
                // no purchases in the response - report the sku being processed
                String key = UUID.randomUUID().toString();
                eventArgs.put(key, new PurchaseFailedEventArgs(currentlyProcessedSku));

                // The code alone picks the message here; an OK or other code with an empty or null
                // list falls to the default and is reported as OnPurchaseFailed.
                switch (responseCode)
                {
                    case BillingClient.BillingResponse.USER_CANCELED:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_CANCELLED, key);
                        break;
                    case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_OWNED, key);
                        break;
                    default:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_FAILED, key);
                        break;
                }
            }

            // Cleared on every path so isOperationInProgress can go false and the next purchase
            // can record its sku.
            currentlyProcessedSku = null;
        }
    };

    private final SkuDetailsResponseListener mSkuDetailsListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList)
        {
            Log.d(TAG, "SkuDetailsResponseListener::onSkuDetailsResponse responseCode: " + getBillingResponse(responseCode));

            // On failure the cache is left untouched.
            if (responseCode != BillingClient.BillingResponse.OK)
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_INVENTORY_FAILED, "");
                return;
            }

            // Entries are keyed by sku, so querying the same sku again replaces its ProductInfo.
            for (SkuDetails details : skuDetailsList)
            {
                skus.put(details.getSku(), new ProductInfo(details));
            }

            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_INVENTORY_SUCCEEDED, "");
        }
    };

    /**
     * Looks up a purchase token for one sku in the purchase history, then hands it to consume.
     */
    private class FetchTokenAndConsumePurchaseHistoryListener
            implements com.android.billingclient.api.PurchaseHistoryResponseListener
    {
        private final String sku;

        FetchTokenAndConsumePurchaseHistoryListener(String sku)
        {
            this.sku = sku;
        }

        @Override
        public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList)
        {
            Log.d(TAG, String.format("FetchTokenAndConsumePurchaseHistoryListener::onPurchaseHistoryResponse responseCode: %s sku: %s", getBillingResponse(responseCode), this.sku));

            // An error code, a null list and an empty list all end in OnConsumeFailed with an
            // empty token.
            if (responseCode == BillingClient.BillingResponse.OK && purchasesList != null && !purchasesList.isEmpty())
            {
                for (Purchase purchase : purchasesList)
                {
                    // Only the first history entry whose sku matches is used; the return after it
                    // skips any later matches.
                    if (purchase.getSku().equals(this.sku))
                    {
                        String purchaseToken = purchase.getPurchaseToken();
                        if (purchaseToken == null || purchaseToken.isEmpty())
                        {
                            String key = UUID.randomUUID().toString();

                            eventArgs.put(key, new ConsumeEventArgs(this.sku));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, key);
                        }
                        else
                        {
                            // With a non-empty token this call goes straight to consumeAsync.
                            consume(this.sku, purchaseToken);
                        }

                        return;
                    }
                }

                // No entry in the history matched the sku.
                String key = UUID.randomUUID().toString();

                eventArgs.put(key, new ConsumeEventArgs(this.sku));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, key);
            }
            else
            {
                String key = UUID.randomUUID().toString();

                eventArgs.put(key, new ConsumeEventArgs(this.sku));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, key);
            }
        }
    }

    private class ConsumeListener implements ConsumeResponseListener
    {
        private final String sku;

        ConsumeListener(String sku)
        {
            this.sku = sku;
        }

        @Override
        public void onConsumeResponse(int responseCode, String purchaseToken)
        {
            Log.d(TAG, String.format("ConsumeListener::onConsumeResponse responseCode: %s sku: %s", getBillingResponse(responseCode), this.sku));

            // The key is made before the branch so both outcomes share one payload with the token
            // the library returned.
            String key = UUID.randomUUID().toString();
            eventArgs.put(key, new ConsumeEventArgs(this.sku, purchaseToken));

            if (responseCode == BillingClient.BillingResponse.OK)
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_SUCCEEDED, key);
            }
            else
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, key);
            }
        }
    }

    /**
     * Stores owned purchases in the purchases cache and reports either the initial or the regular
     * query result.
     */
    private final class PurchaseHistoryResponseListener implements com.android.billingclient.api.PurchaseHistoryResponseListener
    {
        /**
         * Set only by initialQueryPurchases; it chooses between the two message pairs.
         */
        private boolean initial = false;

        PurchaseHistoryResponseListener()
        {
        }

        PurchaseHistoryResponseListener(boolean initial)
        {
            this.initial = initial;
        }

        @Override
        public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList)
        {
            Log.d(TAG, "PurchaseHistoryResponseListener::onPurchaseHistoryResponse [async] responseCode: " + getBillingResponse(responseCode));

            // Any code other than OK sends the matching Failed message and leaves the cache as it
            // is.
            switch (responseCode)
            {
                case BillingClient.BillingResponse.OK:
                    break;
                default:
                    if (this.initial)
                    {
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIAL_QUERY_PURCHASES_FAILED, "");
                    }
                    else
                    {
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_FAILED, "");
                    }
                    return;
            }

            // An empty list still counts as success, with nothing added to the cache.
            if (purchasesList.isEmpty())
            {
                if (this.initial)
                {
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIAL_QUERY_PURCHASES_SUCCEEDED, "");
                }
                else
                {
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_SUCCEEDED, "");
                }

                return;
            }

            for (Purchase purchase : purchasesList)
            {
                if (Log.isLoggable(TAG, Log.DEBUG))
                {
                    Log.d(TAG, purchase.getOriginalJson());
                }

                // Keyed by token, so repeated queries replace the same entries, and entries from
                // earlier queries that are missing now are not removed.
                purchases.put(purchase.getPurchaseToken(), new PurchaseSucceededEventArgs(purchase));
            }

            if (this.initial)
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIAL_QUERY_PURCHASES_SUCCEEDED, "");
            }
            else
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_SUCCEEDED, "");
            }
        }
    }

    /*
     * /  helpers
     * /-----------------------------------------------------------------------
     */

    private String getBillingResponse(int code)
    {
        // Turns a response code into its constant name for log lines.
        switch (code)
        {
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponse.ERROR:
                return "ERROR";
            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponse.OK:
                return "OK";
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponse.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponse.USER_CANCELED:
                return "USER_CANCELED";
            default:
                // Codes not listed keep their number, e.g. 42 becomes "UNKNOWN(42)".
                return String.format("UNKNOWN(%d)", code);
        }
    }
}
