/*
 * Drives GooglePlayNativeStore through its private methods, as the game scripts would, against the
 * in-memory BillingClient, and checks which messages reached the game and what event args they
 * carried. Each test starts from a cleared BillingStore, a nulled singleton and a freshly set-up
 * MainActivity, then fetches a new store. Every billing answer is posted to the main looper, so
 * nothing completes until idle() runs it; the tests use that gap to see what the store sends at
 * once and what it sends only after the client answers.
 */
package com.calvolia.sdk.googleplaystore;

import static com.lannozo.GameScripts.call;
import static com.lannozo.GameScripts.field;
import static com.lannozo.GameScripts.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.lannozo.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayNativeStoreTest {
    private static final String SKU = "lesson_pack";
    private static final String SKU_JSON = "{\"productId\":\"lesson_pack\",\"type\":\"inapp\",\"price\":\"$0.99\","
            + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}";

    private GooglePlayNativeStore store;

    @Before
    public void setUp() throws Exception {
        // Clears the shared billing state, since every BillingClient reads the one static
        // BillingStore and products, payments or owned purchases from an earlier test would
        // otherwise leak in.
        BillingStore.reset();
        // Nulls the private static instance, so getInstance below builds a new store instead of
        // returning one left connected or holding purchases.
        Field instance = GooglePlayNativeStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // AsyncTask work goes to a paused executor that these tests never run, so idle() only runs
        // what was posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        Robolectric.buildActivity(MainActivity.class).setup();
        store = GooglePlayNativeStore.getInstance();
    }

    /**
     * Runs every task posted to the main looper, which is where the BillingClient here delivers
     * connection, query, purchase and consume answers.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() throws Exception {
        call(store, "initialize");
        idle();
    }

    /** The names of the methods that the game was sent, oldest first. */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (String message : sent()) {
            // Cuts the prefix and everything from the first parenthesis, so
            // "GooglePlayNativeStore.OnInitializeSucceeded()" becomes "OnInitializeSucceeded"; a
            // message without '(' would make substring throw.
            events.add(message.substring("GooglePlayNativeStore.".length(), message.indexOf('(')));
        }
        return events;
    }

    private static String last() {
        List<String> messages = sent();
        // Throws IndexOutOfBoundsException when nothing was sent, since the index would be -1.
        return messages.get(messages.size() - 1);
    }

    /** The event args whose key the last message carried, after checking that message's name. */
    private Object lastArgs(String method) throws Exception {
        String message = last();
        String prefix = "GooglePlayNativeStore." + method + "(";
        assertTrue(message, message.startsWith(prefix));
        // The text between the parentheses is the key; for
        // "GooglePlayNativeStore.OnPurchaseCancelled(k)" that is "k", which getEventArgs turns
        // back into the args object.
        return call(store, "getEventArgs", message.substring(prefix.length(), message.length() - 1));
    }

    /**
     * Pays for SKU in BillingStore before buying; lastArgs fails the test if the last message is
     * anything but OnPurchaseSucceeded.
     */
    private String buyPaid() throws Exception {
        BillingStore.pay(SKU);
        call(store, "purchase", SKU);
        idle();
        return (String) field(lastArgs("OnPurchaseSucceeded"), "purchaseToken");
    }

    @Test
    public void initializeConnects() throws Exception {
        connect();

        assertEquals(Arrays.asList("GooglePlayNativeStore.OnInitializeSucceeded()"), sent());
        assertFalse((Boolean) call(store, "isOperationInProgress"));
    }

    @Test
    public void requestsWhileConnectingWaitForTheConnection() throws Exception {
        BillingStore.addProduct(SKU_JSON);
        call(store, "initialize");
        call(store, "queryInventory", (Object) new String[] {SKU});
        call(store, "queryPurchases");
        // Before idle only queryPurchases has announced itself; the inventory query and both
        // results wait for the connection.
        assertEquals(Arrays.asList("OnQueryPurchasesStarted"), events());

        idle();
        // Once connected, the queued requests finish with the purchases result ahead of the
        // inventory result, though inventory was asked for first.
        assertEquals(Arrays.asList("OnQueryPurchasesStarted", "OnInitializeSucceeded", "OnQueryPurchasesSucceeded",
                "OnQueryInventorySucceeded"), events());
    }

    @Test
    public void failedConnectionFailsEveryPendingRequest() throws Exception {
        // Setup answers BILLING_UNAVAILABLE, which leaves the client not ready; every request
        // below is made before that answer is delivered.
        BillingStore.setSetupResponse(BillingClient.BillingResponse.BILLING_UNAVAILABLE);
        call(store, "initialize");
        call(store, "queryInventory", (Object) new String[] {SKU});
        call(store, "purchase", SKU);
        call(store, "consume", SKU, "token");
        call(store, "consume", SKU, "");
        call(store, "queryPurchases");
        call(store, "initialQueryPurchases");
        idle();

        // Both Started events go out at once; after OnInitializeFailed each pending request fails
        // in the order it was made, including both consumes, with and without a token.
        assertEquals(Arrays.asList("OnQueryPurchasesStarted", "OnInitialQueryPurchasesStarted",
                "OnInitializeFailed", "OnQueryInventoryFailed", "OnPurchaseFailed", "OnConsumeFailed", "OnConsumeFailed",
                "OnQueryPurchasesFailed", "OnInitialQueryPurchasesFailed"), events());
    }

    @Test
    public void inventoryListsEachProductFound() throws Exception {
        BillingStore.addProduct(SKU_JSON);
        connect();
        call(store, "queryInventory", (Object) new String[] {SKU, "unknown"});
        idle();

        assertEquals("GooglePlayNativeStore.OnQueryInventorySucceeded()", last());
        List<?> inventory = (List<?>) call(store, "getInventory");
        assertEquals(1, inventory.size());
        Object product = inventory.get(0);
        assertEquals(SKU, field(product, "productId"));
        assertEquals("inapp", field(product, "type"));
        assertEquals("$0.99", field(product, "price"));
        // priceAmount is price_amount_micros over one million: 990000 / 1000000 = 0.99, compared
        // as a double with a small delta.
        assertEquals(0.99, (Double) field(product, "priceAmount"), 1e-9);
        assertEquals("USD", field(product, "currencyCode"));
        assertEquals(SKU_JSON, field(product, "originalJson"));
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        connect();
        call(store, "purchase", SKU);
        // The purchase counts as in progress from the call until its posted answer is delivered.
        assertTrue((Boolean) call(store, "isOperationInProgress"));

        idle();
        assertEquals(SKU, field(lastArgs("OnPurchaseCancelled"), "productId"));
        assertFalse((Boolean) call(store, "isOperationInProgress"));
    }

    @Test
    public void paidPurchaseSucceedsThenIsOwned() throws Exception {
        connect();
        String token = buyPaid();
        Object args = lastArgs("OnPurchaseSucceeded");
        JSONObject json = new JSONObject((String) field(args, "originalJson"));
        assertEquals(SKU, json.getString("productId"));
        assertEquals(token, json.getString("purchaseToken"));
        assertFalse(((String) field(args, "signature")).isEmpty());

        // SKU is now owned, so the BillingClient here answers ITEM_ALREADY_OWNED, which the store
        // is expected to report as OnPurchaseOwned.
        call(store, "purchase", SKU);
        idle();
        assertEquals(SKU, field(lastArgs("OnPurchaseOwned"), "productId"));
    }

    @Test
    public void consumeByTokenSucceedsOnceOnly() throws Exception {
        connect();
        String token = buyPaid();

        call(store, "consume", SKU, token);
        idle();
        assertEquals(token, field(lastArgs("OnConsumeSucceeded"), "purchaseToken"));

        // The token was already consumed, so the client answers ITEM_NOT_OWNED; the failure still
        // carries the token.
        call(store, "consume", SKU, token);
        idle();
        assertEquals(token, field(lastArgs("OnConsumeFailed"), "purchaseToken"));
    }

    @Test
    public void consumeWithoutTokenLooksItUpInTheHistory() throws Exception {
        connect();
        String token = buyPaid();

        // With an empty token the store is expected to find the purchase by product; the success
        // args carry the token from buyPaid.
        call(store, "consume", SKU, "");
        idle();
        assertEquals(token, field(lastArgs("OnConsumeSucceeded"), "purchaseToken"));

        // With the purchase consumed there is nothing left to find, so the failure names the
        // product and keeps the empty token.
        call(store, "consume", SKU, "");
        idle();
        Object failed = lastArgs("OnConsumeFailed");
        assertEquals(SKU, field(failed, "productId"));
        assertEquals("", field(failed, "purchaseToken"));
    }

    @Test
    public void purchaseQueriesListOwnedPurchasesByToken() throws Exception {
        connect();
        String token = buyPaid();

        call(store, "queryPurchases");
        call(store, "initialQueryPurchases");
        idle();

        List<String> events = events();
        assertEquals(Arrays.asList("OnQueryPurchasesStarted", "OnQueryPurchasesSucceeded", "OnInitialQueryPurchasesStarted",
                "OnInitialQueryPurchasesSucceeded"), events.subList(events.size() - 4, events.size()));
        Map<?, ?> purchases = (Map<?, ?>) field(store, "purchases");
        // Both queries saw the same purchase, but the map is keyed by token, so it holds one
        // entry.
        assertEquals(1, purchases.size());
        assertEquals(token, field(purchases.get(token), "purchaseToken"));
        assertEquals(1, ((List<?>) call(store, "getPurchases")).size());
    }

    @Test
    public void destroyEndsTheConnectionAndGivesAFreshStore() throws Exception {
        connect();
        BillingClient client = (BillingClient) field(store, "billingClient");

        call(store, "destroy");

        assertFalse(client.isReady());
        // getInstance builds a new store, so destroy also cleared the static instance.
        assertNotSame(store, GooglePlayNativeStore.getInstance());
    }
}
