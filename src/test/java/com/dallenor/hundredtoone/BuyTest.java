/*
 * Robolectric tests of BuyExtensionsActivity's subscription flow against the GameServer. They
 * cover the list of subscriptions, a buy that cannot complete, store-owned purchases that are
 * confirmed and consumed when the screen opens, and a retry after the server refuses a
 * confirmation. `setUp` empties the owned purchases with `TestSupport.setOwnedPurchases()` and
 * registers a fresh user whose login keys `server.users`; `tearDown` empties the purchases again
 * so none carry into the next test. Helpers read the latest alert's message, query IabHelper's
 * inventory, and read the user's expiry date per subscription id.
 */
package com.dallenor.hundredtoone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dallenor.hundredtoone.data.Game;
import com.dallenor.purchasing.IabHelper;
import com.dallenor.purchasing.Inventory;
import com.dallenor.purchasing.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {

	private GameServer server;
	private String login;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		TestSupport.setOwnedPurchases();
		login = TestSupport.register();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.setOwnedPurchases();
	}

	private static Purchase purchase(String sku, String order) throws Exception {
		// Builds the purchase JSON with an order id, a product SKU and a token of `t-` plus the
		// order. The signature string is passed as it stands.
		return new Purchase("{\"orderId\":\"" + order + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + order + "\"}", "c2lnbmF0dXJl");
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog exists or the latest one is dismissed, so a `waitFor` on
		// `equals` keeps polling until the expected dialog is up.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	private static Inventory inventory() {
		// A one-element array lets the lambda store the result.
		Inventory[] inv = new Inventory[1];
		IabHelper h = new IabHelper(RuntimeEnvironment.getApplication(), "k");
		h.startSetup(r -> {});
		h.queryInventoryAsync((r, i) -> inv[0] = i);
		// `inv[0]` is read right after the call, so this relies on `queryInventoryAsync` calling
		// back before it returns; otherwise the result is null.
		return inv[0];
	}

	private LocalDate expiry(int subsId) {
		// Expiry dates are keyed by subscription id. Here 1 is the no-ads subscription and 2 the
		// hints one, as the assertions below use them.
		return server.users.get(login).expiry.get(subsId);
	}

	private BuyExtensionsActivity openBuy() throws Exception {
		BuyExtensionsActivity act = Robolectric.buildActivity(BuyExtensionsActivity.class).setup().get();
		TestSupport.waitFor(() -> act.getItems().size() > 0);
		return act;
	}

	@Test
	public void listsVisibleSubscriptionsAndAnUnpaidPurchaseChangesNothing() throws Exception {
		// The confirmed-order count and the no-ads expiry are recorded so the test can show that
		// the failed buy changed neither.
		int confirmed = server.confirmedOrders.size();
		LocalDate noAds = expiry(1);
		BuyExtensionsActivity act = openBuy();
		ListView list = act.getListView();
		// Only two rows are shown: Без рекламы first and Подсказки second.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Без рекламы", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		// The second line of a row is `fmt_sku_description` filled with the description and the
		// price.
		assertEquals(act.getString(R.string.fmt_sku_description, "Игра без рекламных баннеров", "99 руб. в месяц"),
			((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		assertEquals("Подсказки", ((Map<?, ?>) list.getAdapter().getItem(1)).get("title"));

		list.performItemClick(row, 0, 0);
		// a new user has 2 days of Без рекламы left, so one more month runs to 32 days from today
		assertEquals(act.getString(R.string.confirm_buy_subs, LocalDate.now().plusDays(32).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
			"Без рекламы"), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
		// The log line must name the SKU and, in any case, say "billing unavailable".
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("subs.noads.monthly")
			&& l.msg.toLowerCase().contains("billing unavailable")));
		// Nothing was confirmed, the expiry is unchanged, the list is intact and the screen stays
		// open.
		assertEquals(confirmed, server.confirmedOrders.size());
		assertEquals(noAds, expiry(1));
		assertEquals(2, act.getItems().size());
		assertFalse(act.isFinishing());
	}

	@Test
	public void ownedPurchasesAreConfirmedAndConsumedInTurnWhenTheScreenOpens() throws Exception {
		// The nanoTime tag keeps these order ids apart from any order ids already in
		// `server.confirmedOrders`.
		String tag = "o" + System.nanoTime();
		TestSupport.setOwnedPurchases(purchase("subs.noads.monthly", tag + "a"),
			purchase("subs.hints.monthly", tag + "b"), purchase("subs.archive.monthly", tag + "c"));
		// Subscription ids 1, 2 and 3 are marked as skipped for the expiry reminder. After the
		// restore only "3" remains (checked below), so each restored id is removed.
		RuntimeEnvironment.getApplication().getSharedPreferences(ExtensionsNotifier.SKIP_GROUP, 0).edit()
			.putString(ExtensionsNotifier.SUBS, "1,2,3").commit();
		// The games' cache is filled before the screen opens.
		BaseNetworkActivity holder = Robolectric.buildActivity(BaseNetworkActivity.class).create().get();
		boolean[] requested = new boolean[1];
		Game[][] loaded = new Game[1][];
		GamesCache.LoadGamesListener gl = new GamesCache.LoadGamesListener() {
			public void onRequestStarts() { requested[0] = true; }
			public void onGamesLoaded(Game[] games) { loaded[0] = games; }
			public void onGamesError(int error) { }
		};
		GamesCache.loadGames(holder, gl);
		TestSupport.waitFor(() -> loaded[0] != null);

		BuyExtensionsActivity act = openBuy();
		// Waits for the success dialog, which comes after all owned purchases have been handled.
		TestSupport.waitFor(() -> act.getString(R.string.info_success_sku).equals(dialogMessage()));
		assertTrue(server.confirmedOrders.contains(tag + "a"));
		assertTrue(server.confirmedOrders.contains(tag + "b"));
		// The archive purchase is neither confirmed nor consumed.
		assertFalse("a hidden subscription is not restored", server.confirmedOrders.contains(tag + "c"));
		// No-ads had 2 days left, plus 30 is 32 from today. Hints had no time left, so its 30 days
		// count from today.
		assertEquals(LocalDate.now().plusDays(32), expiry(1));
		assertEquals(LocalDate.now().plusDays(30), expiry(2));
		Inventory inv = inventory();
		// Consumed purchases leave the store's inventory, while the archive one is still owned.
		assertNull(inv.getPurchase("subs.noads.monthly"));
		assertNull(inv.getPurchase("subs.hints.monthly"));
		assertNotNull(inv.getPurchase("subs.archive.monthly"));
		assertEquals("3", RuntimeEnvironment.getApplication().getSharedPreferences(ExtensionsNotifier.SKIP_GROUP, 0)
			.getString(ExtensionsNotifier.SUBS, null));
		assertTrue(ShadowLog.getLogsForTag("BuyExtensionsActivity").stream()
			.anyMatch(l -> l.msg.equals("subs.noads.monthly: Signature INVALID")));
		// Reset so the next `loadGames` shows whether it had to start a request, that is, whether
		// the screen cleared the games' cache.
		requested[0] = false;
		GamesCache.loadGames(holder, gl);
		assertTrue("games' cache cleared", requested[0]);

		assertFalse(act.isFinishing());
		// Confirming the success dialog finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(act::isFinishing);
	}

	@Test
	public void aRefusedConfirmationKeepsThePurchaseAndRepeatTriesAgain() throws Exception {
		String order = "dup" + System.nanoTime();
		// The order is already in `confirmedOrders`, so the server refuses it.
		server.confirmedOrders.add(order);
		TestSupport.setOwnedPurchases(purchase("subs.noads.monthly", order));
		LocalDate noAds = expiry(1);
		BuyExtensionsActivity act = openBuy();
		TestSupport.waitFor(() -> act.getString(R.string.info_error_sku).equals(dialogMessage()));
		assertEquals(act.getString(R.string.error_invalid_sku_confirmation), ShadowToast.getTextOfLatestToast());
		// The refused purchase is kept, not consumed, and the expiry does not move.
		assertNotNull(inventory().getPurchase("subs.noads.monthly"));
		assertEquals(noAds, expiry(1));

		// With the order gone from the server's set, the repeat is accepted.
		server.confirmedOrders.remove(order);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.button_repeat), failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> act.getString(R.string.info_success_sku).equals(dialogMessage()));
		assertTrue(server.confirmedOrders.contains(order));
		assertNull(inventory().getPurchase("subs.noads.monthly"));
		// The 30 days are added to the expiry that was already there, not counted from today.
		assertEquals(noAds.plusDays(30), expiry(1));
	}
}
