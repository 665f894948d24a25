/*
 * Tests buying products and redeeming voucher codes against a StandInServer. Vouchers are typed
 * into LibraryActivity's voucher input; purchases start from a ProductActivity page, a
 * SearchActivity row or a BuyButton. The helpers stack up: page builds a product page from the
 * server's product data, buy taps the buy button and confirms, and pay takes the payment list buy
 * leaves and picks a row by index (0 card, 1 points, 2 PayPal, as the tests use them). owns reads
 * the user's server product list, so ownership checks are wrapped in waitFor while synchronisation
 * catches up. tearDown releases the app's singletons between tests.
 */
package pl.lorriren.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.lorriren.ShopTesting.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import com.paypal.android.MEP.PayPalActivity;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.ShopTesting;
import pl.lorriren.activities.LibraryActivity;
import pl.lorriren.activities.ProductActivity;
import pl.lorriren.activities.SearchActivity;
import pl.lorriren.activities.ShopActivity;
import pl.lorriren.downloadmgr.DownloadElement;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.prod.SimpleProduktInfo;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.views.BuyButton;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BuyAndVoucherTest {
	/**
	 * Started once for the class. The test that needs a differently configured server points
	 * shop.server back at this one's port when it ends.
	 */
	private static StandInServer server;

	@BeforeClass
	public static void up() throws Exception {
		server = startServer();
	}

	@AfterClass
	public static void down() {
		stopServer(server);
	}

	@Before
	public void setUp() {
		// Gives the external storage directory 256000 total, free and available blocks, so code
		// that checks space there sees room. It is registered before each test because Robolectric
		// resets shadow state between tests.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256000, 256000, 256000);
	}

	@After
	public void tearDown() {
		ShopTesting.release();
	}

	private static ServerAPI.SerwerSynchro synchro() {
		return ServerAPI.getInstance().getSynchroManager();
	}

	/**
	 * Both extras are set to true. enter then calls Voucher on the result to show the code input.
	 */
	private static LibraryActivity voucherScreen() {
		return Robolectric.buildActivity(LibraryActivity.class,
				new Intent().putExtra("GoToUndownloaded", true).putExtra("enterCode", true)).setup().get();
	}

	/**
	 * The code goes to the server after the OK click. The idle only runs what is posted at once,
	 * so callers still wait for the answering alert with waitAlert.
	 */
	private static void enter(LibraryActivity a, String code) {
		a.Voucher();
		((EditText) a.findViewById(R.id.VoucherInput)).setText(code);
		a.findViewById(R.id.VoucherOKButton).performClick();
		idle();
	}

	/**
	 * A null list, as before any synchronisation, counts as not owned, the same as an id absent
	 * from the list.
	 */
	private static boolean owns(int id) {
		SimpleProduktInfo[] mine = synchro().getSerwerProducts();
		for (int i = 0; mine != null && i < mine.length; i++)
			if (mine[i].getId() == id)
				return true;
		return false;
	}

	/** The product page of a product, as the shop opens it. */
	private static ProductActivity page(int id) {
		// getProduktyExt asks the server for just this id, and [0] is its only entry. katN and
		// tabN are the extras the shop's product list passes.
		Intent i = new Intent().putExtra("produkt", ServerAPI.getInstance().getProduktyExt(new int[] { id }, false)[0])
				.putExtra("katN", "Poradniki").putExtra("tabN", "E-booki");
		return Robolectric.buildActivity(ProductActivity.class, i).setup().get();
	}

	/** Taps a buy button and confirms; returns the payment list for a priced product. */
	private static AlertDialog buy(View root) {
		// For a free product the confirmation leads to no payment list, so the dialog returned is
		// whatever came next. The free-product test ignores it and waits for its own alert.
		root.findViewById(R.id.ProductBuyButton).performClick();
		click(waitAlert(R.string.msg_buy_confirm), OK);
		return (AlertDialog) dialog();
	}

	private static void pay(View root, int method) {
		AlertDialog list = buy(root);
		// Each priced product offers exactly three payment rows. The assertion guards the index
		// arithmetic in pay's callers.
		assertEquals(3, list.getListView().getAdapter().getCount());
		// No row view is needed: position and id are both the method index, which is all the
		// list's item listener receives here.
		list.getListView().performItemClick(null, method, method);
		idle();
	}

	/**
	 * Accepting the code queues the product's download as the last element of the download queue
	 * right away. Ownership only shows after synchronisation, hence the waitFor on owns. A second
	 * use of the same code is answered as already used.
	 */
	@Test
	public void productVoucherAddsTheProductAndOffersItsDownload() {
		synchro().TryLogIn("test@example.com", "haslo123");
		LibraryActivity a = voucherScreen();
		enter(a, "KSIAZKA-105");
		click(waitAlert("Kod przyjęty: dodano książkę do biblioteki."), OK);
		DownloadElement[] queue = DownloadManager.getInastnce().getKolejka();
		assertEquals(105, queue[queue.length - 1].getId());
		waitFor(() -> owns(105));

		enter(a, "KSIAZKA-105");
		click(waitAlert(R.string.dialog_voucher_used), OK);
	}

	@Test
	public void productVoucherForAProductTheShopNoLongerListsQueuesNothingOnDownloadNow() throws Exception {
		// a shop whose voucher grants a product it no longer lists
		File dir = Files.createTempDirectory("shop").toFile();
		// The data directory gets a copy of the shipped shop.txt plus one voucher line that grants
		// product 999, which the shop does not list.
		List<String> lines = Files.readAllLines(new File("stubs/standin/data/shop.txt").toPath(), StandardCharsets.UTF_8);
		lines.add("voucher\tcode=WYCOFANA-999\ttype=1\tproduct=999\tpoints=0\texpires=31.12.2099\tmsg=Kod przyjęty: książka wycofana.");
		Files.write(new File(dir, "shop.txt").toPath(), lines, StandardCharsets.UTF_8);
		// Must be set before startServer so the new server reads this directory. startServer also
		// repoints shop.server at the new server.
		System.setProperty("standin.data", dir.getPath());
		StandInServer other = startServer();
		try {
			synchro().TryLogIn("test@example.com", "haslo123");
			LibraryActivity a = voucherScreen();
			enter(a, "WYCOFANA-999");
			click(waitAlert("Kod przyjęty: książka wycofana."), OK);
			// The voucher is accepted, but a product the shop does not list gets no download queue
			// entry.
			assertFalse(DownloadManager.getInastnce().ContainsId(999));
		} finally {
			// stopServer clears shop.server, so the class server's address is restored only after
			// it. Otherwise later tests would have no server address.
			System.clearProperty("standin.data");
			stopServer(other);
			System.setProperty("shop.server", "http://127.0.0.1:" + server.getPort());
		}
	}

	/**
	 * A points voucher is accepted and the OK then opens the shop. Malformed and expired codes
	 * each get their own alert from the server. An empty code is refused locally with a toast,
	 * which is read without waiting.
	 */
	@Test
	public void pointsVoucherSaysSoAndBadCodesAreTold() {
		synchro().TryLogIn("test@example.com", "haslo123");
		LibraryActivity a = voucherScreen();
		enter(a, "PUNKTY-50");
		click(waitAlert("Kod przyjęty: dodano punkty."), OK);
		assertEquals(ShopActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		enter(a, "LATO 907");
		click(waitAlert(R.string.dialog_voucher_bad), OK);
		enter(a, "STARY-KOD");
		click(waitAlert(R.string.dialog_voucher_expired), OK);
		enter(a, "");
		assertEquals(a.getString(R.string.dialog_voucher_empty), toast());
	}

	/**
	 * Product 104 costs nothing, so the confirmation goes straight to the purchase. Then the
	 * dialog asking what to do with the not-yet-downloaded book appears, and the product joins the
	 * user's list.
	 */
	@Test
	public void freeProductBecomesTheUsersAndItsDownloadIsOffered() {
		synchro().TryLogIn("test@example.com", "haslo123");
		ProductActivity p = page(104);
		buy(p.getWindow().getDecorView());
		waitAlert(R.string.dialog_not_downloaded_what_to_do);
		waitFor(() -> owns(104));
	}

	/**
	 * Product 107 is priced. The card ends in the card-problem alert and the points in the
	 * too-little-money alert. The forced synchronisation is awaited until done, both
	 * isSynchronized and no longer running, so that the ownership check reads a settled list.
	 */
	@Test
	public void cardAndPointsEndUnpaid() {
		synchro().TryLogIn("test@example.com", "haslo123");
		ProductActivity p = page(107);
		pay(p.getWindow().getDecorView(), 0);
		click(waitAlert(R.string.msg_buy_cc_problem), OK);
		pay(p.getWindow().getDecorView(), 1);
		click(waitAlert(R.string.msg_buy_low_money), OK);
		synchro().SynchronizeAsync();
		waitFor(() -> synchro().isSynchronized() && !synchro().isSynchroNow());
		assertTrue(!owns(107));
	}

	/**
	 * The first round runs the checkout intent in PayPalActivity, which finishes at once. Its
	 * result code is handed back to the product page as the activity result. The second round
	 * skips PayPalActivity and hands back RESULT_OK with a pay key directly.
	 */
	@Test
	public void payPalEndsUnpaidEvenWhenItAnswersPaid() {
		synchro().TryLogIn("test@example.com", "haslo123");
		ProductActivity p = page(107);
		pay(p.getWindow().getDecorView(), 2);
		waitFor(() -> shadowOf(p).peekNextStartedActivityForResult() != null);
		Intent checkout = shadowOf(p).getNextStartedActivityForResult().intent;
		Activity payPal = Robolectric.buildActivity(PayPalActivity.class, checkout).setup().get();
		assertTrue(payPal.isFinishing());
		shadowOf(p).receiveResult(checkout, shadowOf(payPal).getResultCode(), null);
		click(waitAlert(R.string.msg_buy_er), OK);

		// a test may have PayPal answer paid: the shop still refuses the payment
		pay(p.getWindow().getDecorView(), 2);
		waitFor(() -> shadowOf(p).peekNextStartedActivityForResult() != null);
		checkout = shadowOf(p).getNextStartedActivityForResult().intent;
		shadowOf(p).receiveResult(checkout, Activity.RESULT_OK, new Intent().putExtra("com.paypal.android.PAY_KEY", "AP-1"));
		click(waitAlert(R.string.msg_buy_er), OK);
	}

	/**
	 * The search for "kuchnia" finds one product. Its row view holds the buy button, and the
	 * PayPal result is delivered to the SearchActivity that started the checkout.
	 */
	@Test
	public void payPalAnswerReachesABuyStartedFromSearch() {
		synchro().TryLogIn("test@example.com", "haslo123");
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("SearchKey", "kuchnia")).setup().get();
		ListView found = s.findViewById(R.id.ShopProducts);
		waitFor(() -> found.getAdapter().getCount() == 1);
		pay(found.getAdapter().getView(0, null, found), 2);
		waitFor(() -> shadowOf(s).peekNextStartedActivityForResult() != null);
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, PayPalActivity.RESULT_FAILURE, null);
		click(waitAlert(R.string.msg_buy_er), OK);
	}

	/**
	 * A logged-out points payment first shows the log-in dialog. After logging in there, the
	 * purchase carries on to the server's too-little-money answer without being started again.
	 */
	@Test
	public void buyingLoggedOutAsksToLogInThenGoesOn() {
		ProductActivity p = page(107);
		pay(p.getWindow().getDecorView(), 1);
		waitFor(() -> dialog() != null && dialog().findViewById(R.id.InputLoginLogin) != null);
		AlertDialog login = (AlertDialog) dialog();
		((EditText) login.findViewById(R.id.InputLoginLogin)).setText("test@example.com");
		((EditText) login.findViewById(R.id.InputLoginHaslo)).setText("haslo123");
		click(login, OK);
		click(waitAlert(R.string.msg_buy_low_money), OK);
	}

	/**
	 * The stored password no longer matches, so the silent log-in fails and the user is asked to
	 * log in again.
	 */
	@Test
	public void buyingWithARememberedPasswordThatNoLongerWorksAsksToLogIn() {
		synchro().SaveLogPass("test@example.com", "stare-haslo");
		ProductActivity p = page(107);
		pay(p.getWindow().getDecorView(), 1);
		waitFor(() -> dialog() != null && dialog().findViewById(R.id.InputLoginLogin) != null);
	}

	@Test
	public void aProductClearedFromTheCacheStillOpensItsPageToBuy() {
		// The intent is built before the cache is cleared, so the page gets a product that is no
		// longer in ProductManager's records. There is no tabN extra either, and the buy button
		// still reaches the confirmation.
		Intent i = new Intent().putExtra("produkt", ServerAPI.getInstance().getProduktyExt(new int[] { 107 }, false)[0])
				.putExtra("katN", "Poradniki");
		ProductManager.getInstance().DeleteProductsRecords(); // as the settings' clear cache does
		ProductActivity p = Robolectric.buildActivity(ProductActivity.class, i).setup().get();
		p.findViewById(R.id.ProductBuyButton).performClick();
		waitAlert(R.string.msg_buy_confirm);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void aListsBuyButtonPriceKeepsItsSizeOnADenseScreen() {
		// A bare Activity gives the BuyButton a context and a window.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		BuyButton b = new BuyButton(a);
		b.Initlize(ServerAPI.getInstance().getProduktyExt(new int[] { 107 }, false)[0], a, true, "Poradniki");
		// Under xhdpi the price's text size in pixels must equal the dimension resource's pixel
		// value, within half a pixel.
		assertEquals(a.getResources().getDimension(R.dimen.product_buy_button_text_size),
				((TextView) b.findViewById(R.id.BuyButtonPrice)).getTextSize(), 0.5f);
	}
}
