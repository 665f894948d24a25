/*
 * Robolectric tests for the shop screens, ShopActivity, SearchActivity, ProductActivity and
 * BigImageActivity, run against a local HTTP server whose address the "shop.server" system
 * property gives. The server is started once for the class, and waitFor, idle, dialog, toast and
 * waitToast come statically from ShopTesting. Tests press buttons and list rows, then wait for
 * lists, layouts or toasts to change. Some tests point the property at other servers, so tearDown
 * releases ShopTesting's state, clears ShopActivity's static caches and points the property back
 * at the class's server after every test.
 */
package pl.lorriren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.lorriren.ShopTesting.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.ShopTesting;
import pl.lorriren.activities.adapters.ProduktListAdapter;
import pl.lorriren.covers.ImageDownloader;
import pl.lorriren.prod.Product;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.views.BackEditText;
import pl.lorriren.views.RecomendedSelector;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
	private static StandInServer server;

	@BeforeClass
	public static void up() throws Exception {
		server = startServer();
	}

	@AfterClass
	public static void down() {
		stopServer(server);
	}

	@After
	public void tearDown() {
		ShopTesting.release();
		// These static fields of ShopActivity outlive an activity, so lists loaded in one test
		// would otherwise show in the next.
		for (String cache : new String[] { "ebooki", "audiobooki", "eprasa" })
			ReflectionHelpers.setStaticField(ShopActivity.class, cache, null);
		System.setProperty("shop.server", "http://127.0.0.1:" + server.getPort());
	}

	private static ShopActivity openShop() {
		// setup runs the whole lifecycle; the shop counts as ready once its recommended section is
		// visible.
		ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
		waitFor(() -> a.findViewById(R.id.ShopLayRecomended).getVisibility() == View.VISIBLE);
		return a;
	}

	private static ProduktListAdapter products(Activity a, int list) {
		return (ProduktListAdapter) ((ListView) a.findViewById(list)).getAdapter();
	}

	private static void clickItem(Activity a, int list, int position) {
		ListView l = a.findViewById(list);
		// The row view is built with no view to reuse, and its position doubles as the item id.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
		idle();
	}

	/** The next screen the activity started, past the one-off what's-new screen. */
	private static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Skips any number of what's-new screens started before the screen wanted; gives null if
		// no other was started.
		while (i != null && i.getComponent().getClassName().endsWith("WhatsNewActivity"))
			i = shadowOf(a).getNextStartedActivity();
		return i;
	}

	/** Opens a tab of the top bar and then its first category; returns the product list. */
	private static ProduktListAdapter openCategory(ShopActivity a, int tab, String name, String count) {
		a.findViewById(tab).performClick();
		ListView kat = a.findViewById(R.id.ShopListKat);
		// Waits until categories have loaded and their layout shows, then checks the first row's
		// name and its count label, such as "( 3 )".
		waitFor(() -> kat.getAdapter().getCount() > 0 && a.findViewById(R.id.ShopLayKat).getVisibility() == View.VISIBLE);
		View row = kat.getAdapter().getView(0, null, kat);
		assertEquals(name, ((TextView) row.findViewById(R.id.TextViewElement)).getText().toString());
		assertEquals(count, ((TextView) row.findViewById(R.id.TextViewPozycji)).getText().toString());
		clickItem(a, R.id.ShopListKat, 0);
		ProduktListAdapter l = products(a, R.id.ShopListProducts);
		waitFor(() -> l.getCount() > 0 && a.findViewById(R.id.ShopLayProducts).getVisibility() == View.VISIBLE);
		return l;
	}

	private static String first(ProduktListAdapter l) {
		// Gives null for an empty list, so the equals checks inside waitFor keep waiting instead
		// of throwing.
		return l.getCount() == 0 ? null : l.getItem(0).getName();
	}

	@Test
	public void shopShowsRecommendedWithDots() {
		ShopActivity a = openShop();
		ViewPager pager = a.findViewById(R.id.RecomendedSlider);
		RecomendedSelector dots = a.findViewById(R.id.DotSelector);
		// Five recommended items give five dots; the right arrow moves the pager from item 0 to
		// item 1.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(5, dots.countElements());
		a.findViewById(R.id.ArrowRight).performClick();
		assertEquals(1, pager.getCurrentItem());
		// the recommended audiobooks, from the button below the pager
		a.findViewById(R.id.ButtonShopAudiobooki).performClick();
		waitFor(() -> products(a, R.id.ShopListProducts).getCount() == 2);
		assertEquals(a.getString(R.string.recomended_header_audiobook), ((TextView) a.findViewById(R.id.ShopProductKatNames)).getText().toString());
	}

	@Test
	public void tabsShowCategoriesWithCountsAndSortOrders() {
		ShopActivity a = openShop();
		ProduktListAdapter l = openCategory(a, R.id.ButtonAudiobook, "Słuchowiska", "( 1 )");
		assertEquals("Głos w ciemności", first(l));
		l = openCategory(a, R.id.ButtonEbook, "Powieści", "( 3 )");
		assertEquals(3, l.getCount());
		// newest first by default; then two of the eight orders from the order dialog
		a.findViewById(R.id.ShopProductOrderLay).performClick();
		((AlertDialog) dialog()).getListView().performItemClick(null, 3, 3);
		waitFor(() -> "Wiatr od morza, tom 2".equals(first(products(a, R.id.ShopListProducts))));
		assertEquals("Nazwa Z-A", ((TextView) a.findViewById(R.id.ShopProductOrder)).getText().toString());
		a.findViewById(R.id.ShopProductOrderLay).performClick();
		((AlertDialog) dialog()).getListView().performItemClick(null, 4, 4);
		waitFor(() -> "Ogród nad rzeką".equals(first(products(a, R.id.ShopListProducts))));
	}

	@Test
	public void bannersListBestsellersAndBestRated() {
		ShopActivity a = openShop();
		a.findViewById(R.id.BanerButton1).performClick();
		// The first banner lists nine products.
		waitFor(() -> products(a, R.id.ShopListProducts).getCount() == 9);
		assertEquals("Domowy budżet", first(products(a, R.id.ShopListProducts)));
		a.findViewById(R.id.BanerButton2).performClick();
		waitFor(() -> "Głos w ciemności".equals(first(products(a, R.id.ShopListProducts))));
	}

	@Test
	public void listPagesTenAtATimeAndDropsTheSpinnerOfAFailedPage() throws Exception {
		// a catalogue with eleven novels: the stand-in's data plus eight more
		File dir = Files.createTempDirectory("shop").toFile();
		File data = new File("stubs/standin/data");
		List<String> lines = Files.readAllLines(new File(data, "shop.txt").toPath(), StandardCharsets.UTF_8);
		// Takes the catalogue line of product 101 and appends eight copies with ids 301 to 308 and
		// numbered names, giving 3 + 8 = 11 novels.
		String novel = lines.stream().filter(s -> s.startsWith("product\tid=101\t")).findFirst().get();
		for (int i = 1; i <= 8; i++)
			lines.add(novel.replace("id=101", "id=" + (300 + i)).replace("name=Ogród", "name=Ogród " + i));
		Files.write(new File(dir, "shop.txt").toPath(), lines, StandardCharsets.UTF_8);
		Files.copy(new File(data, "c101.png").toPath(), new File(dir, "c101.png").toPath());
		// The server started next reads its data from this folder.
		System.setProperty("standin.data", dir.getPath());
		StandInServer big = StandInServer.start(0), again = null;
		System.setProperty("shop.server", "http://127.0.0.1:" + big.getPort());
		try {
			ShopActivity a = openShop();
			ProduktListAdapter l = openCategory(a, R.id.ButtonEbook, "Powieści", "( 11 )");
			// Only the first ten of the eleven arrive, so the list loads ten at a time.
			assertEquals(10, l.getCount());
			ListView list = a.findViewById(R.id.ShopListProducts);
			big.stop();
			// Reports the last of ten items as visible, then an idle scroll state, which asks for
			// the next page from a server that is now stopped.
			a.onScroll(list, 0, 10, 10);
			a.onScrollStateChanged(list, 0);
			waitToast(R.string.msg_cant_load_products);
			// After the failure, no loading row is left and the ten items stay as they were.
			assertFalse(l.hasLoadingElement());
			assertEquals(10, l.getCount());
			again = StandInServer.start(0);
			System.setProperty("shop.server", "http://127.0.0.1:" + again.getPort());
			// The same scroll against a new server loads the eleventh item and removes the loading
			// row.
			a.onScroll(list, 0, 10, 10);
			a.onScrollStateChanged(list, 0);
			waitFor(() -> l.getCount() == 11 && !l.hasLoadingElement());
		} finally {
			System.clearProperty("standin.data");
			big.stop();
			if (again != null)
				again.stop();
		}
	}

	@Test
	public void searchFromTheTopBarShowsLibraryAndShopMatches() throws Exception {
		// A file in the user folder whose name contains the search word, so the library side of
		// the search finds one match.
		File mine = new File(CompilationOwner.getUserFolder(), "Wiatr notatki.pdf");
		mine.getParentFile().mkdirs();
		try (PDDocument d = new PDDocument()) {
			d.addPage(new PDPage());
			d.save(mine);
		}
		ShopActivity a = openShop();
		BackEditText field = a.findViewById(R.id.SearchEditText);
		a.findViewById(R.id.ButtonSearch).performClick();
		idle();
		assertEquals(View.VISIBLE, field.getVisibility());
		// A one-letter word gives the minimum-length toast instead of a search.
		field.setText("w");
		a.findViewById(R.id.ButtonSearch).performClick();
		idle();
		assertEquals(a.getString(R.string.msg_search_word_length_2), toast());
		// Back in the field leaves search mode
		field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, field.getVisibility());

		a.findViewById(R.id.ButtonSearch).performClick();
		idle();
		field.setText("wiatr");
		a.findViewById(R.id.ButtonSearch).performClick();
		idle();
		// A valid word starts SearchActivity with the word in the SearchKey extra; the test then
		// builds that activity itself.
		Intent i = next(a);
		assertEquals("wiatr", i.getStringExtra("SearchKey"));
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
		waitFor(() -> s.findViewById(R.id.ShopProductsLay).getVisibility() == View.VISIBLE);
		// Two shop products and one library file match the word.
		assertEquals(2, products(s, R.id.ShopProducts).getCount());
		assertEquals(1, products(s, R.id.LibraryProducts).getCount());

		SearchActivity none = Robolectric.buildActivity(SearchActivity.class,
				new Intent().putExtra("SearchKey", "zzzz")).setup().get();
		waitFor(() -> none.findViewById(R.id.ShopProductsLay).getVisibility() == View.VISIBLE);
		assertEquals(0, products(none, R.id.ShopProducts).getCount());
		mine.delete();
	}

	@Test
	public void unreachableShopAsksForTheCategoriesOnce() {
		ShopActivity a = openShop();
		// Nothing is expected to listen on port 1 of the loopback address, so the category request
		// fails.
		System.setProperty("shop.server", "http://127.0.0.1:1");
		a.findViewById(R.id.ButtonEbook).performClick();
		// the failed load ends; it does not start itself again and bring the animation back
		waitFor(() -> a.findViewById(R.id.ShopLayKat).getVisibility() == View.VISIBLE
				&& a.findViewById(R.id.ProgresLayout).getVisibility() == View.GONE);
	}

	@Test
	public void aSlowerEarlierSearchLeavesTheNewerResults() throws Exception {
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		BackEditText field = s.findViewById(R.id.SearchEditText);
		// A socket on a free loopback port that accepts the first search's connection and never
		// answers; accept fails after 10 s if the search never connects.
		try (ServerSocket gate = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			gate.setSoTimeout(10000);
			System.setProperty("shop.server", "http://127.0.0.1:" + gate.getLocalPort());
			field.setText("wiatr");
			s.OnClickListener(null, 5);
			Socket held = gate.accept(); // the first search waits for its answer
			// The second search goes to the real server while the first still waits on the held
			// socket.
			System.setProperty("shop.server", "http://127.0.0.1:" + server.getPort());
			field.setText("ogród");
			s.OnClickListener(null, 5);
			waitFor(() -> "Ogród nad rzeką".equals(first(products(s, R.id.ShopProducts))));
			gate.close();
			held.close(); // now the first search fails, after the second has shown its results
		}
		// Waits up to 10 s for each thread running code of SearchActivity's nested or anonymous
		// classes, so the failed first search has finished before the final check.
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().startsWith("pl.lorriren.activities.SearchActivity$")) {
					t.join(10000);
					break;
				}
		idle();
		// The first search failing afterwards must leave the second search's results in place.
		assertEquals("Ogród nad rzeką", first(products(s, R.id.ShopProducts)));
	}

	@Test
	public void productPageShowsTheProductAndItsCover() {
		ShopActivity a = openShop();
		ProduktListAdapter l = openCategory(a, R.id.ButtonEbook, "Powieści", "( 3 )");
		// Finds which of the first three rows holds product 101 instead of assuming the list
		// order.
		int at = l.getItem(0).getId() == 101 ? 0 : l.getItem(1).getId() == 101 ? 1 : 2;
		clickItem(a, R.id.ShopListProducts, at);
		Intent i = next(a);
		// The product page is opened with the category name in the katN extra.
		assertEquals("Powieści", i.getStringExtra("katN"));
		ProductActivity p = Robolectric.buildActivity(ProductActivity.class, i).setup().get();
		waitFor(() -> p.findViewById(R.id.ProductLoading).getVisibility() == View.GONE);
		assertEquals("Ogród nad rzeką", text(p, R.id.ProductName));
		assertEquals("Halina Zielna", text(p, R.id.ProductAuthor));
		assertEquals("PDF", text(p, R.id.ProductType));
		assertEquals(View.GONE, p.findViewById(R.id.ProductLektor).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.ProductFreePlay).getVisibility());
		assertEquals(4, ((RatingBar) p.findViewById(R.id.ProductRatingBarNexto)).getProgress());
		assertEquals("Opowieść o domu nad rzeką i o \"zielonych okiennicach\".\n\nPDF, 3 strony.", text(p, R.id.ProductDescription).trim());
		// The price is formatted with %.2f in the default locale, as the screen formats it, so the
		// check holds for any decimal separator.
		assertEquals(String.format("%.2f", 19.9f) + " zł", text(p, R.id.BuyButtonPrice));
		assertNotNull(((ImageView) p.findViewById(R.id.ProductImage)).getDrawable());

		p.findViewById(R.id.ProductImage).performClick();
		Intent big = next(p);
		assertEquals(BigImageActivity.class.getName(), big.getComponent().getClassName());
		BigImageActivity b = Robolectric.buildActivity(BigImageActivity.class, big).setup().get();
		ImageView image = b.findViewById(R.id.BigImageImage);
		waitFor(() -> image.getVisibility() == View.VISIBLE);
		assertNotNull(image.getDrawable());
	}

	@Test
	public void audiobookPageShowsTheReaderAndPlaysTheFreeFragment() {
		// Every media source reports a 30000 ms duration, which the free-play progress bar must
		// take as its maximum.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		Product book = ServerAPI.getInstance().getProduktyExt(new int[] { 201 }, false)[0];
		String fragment = "http://127.0.0.1:" + server.getPort() + "/fragment.mp3";
		// Product 201 as the server lists it, rebuilt with a fragment URL on the same server so
		// the free-play button appears.
		Product withFragment = new Product(201, 0, "", 0, book.getLastMod(), 2, book.getPrice(), 5, "", "", "pl", 0,
				book.getAuthor(), book.getName(), book.getUrl(), "", fragment, book.getLektor(), 0, 0, 0, 0);
		ProductActivity p = Robolectric.buildActivity(ProductActivity.class,
				new Intent().putExtra("produkt", withFragment).putExtra("katN", "Polecane")).setup().get();
		assertEquals("Anna Lektorka", text(p, R.id.ProductLektor));
		assertEquals("MP3", text(p, R.id.ProductType));
		p.findViewById(R.id.ProductFreePlay).performClick();
		idle();
		AlertDialog d = (AlertDialog) dialog();
		assertTrue(d.isShowing());
		waitFor(() -> ((android.widget.ProgressBar) d.findViewById(R.id.FreePlayPasek)).getMax() == 30000);
		assertTrue(d.findViewById(R.id.FreePlayPausePlay).isEnabled());
		d.dismiss();
		idle();
		assertFalse(d.isShowing());
	}

	@Test
	public void anEmptyBigCoverLeftByAFailedDownloadIsFetchedAgain() throws Exception {
		Product book = ServerAPI.getInstance().getProduktyExt(new int[] { 101 }, false)[0];
		File big = ImageDownloader.getInstance().getBigImageFile(book);
		big.getParentFile().mkdirs();
		// Leaves a zero-length file where the big cover would be cached.
		new java.io.FileOutputStream(big).close();
		ProductActivity p = Robolectric.buildActivity(ProductActivity.class,
				new Intent().putExtra("produkt", book).putExtra("katN", "Polecane")).setup().get();
		waitFor(() -> p.findViewById(R.id.ProductLoading).getVisibility() == View.GONE);
		// The empty file is not taken as a cached cover: the cover is fetched again and the file
		// is no longer empty.
		assertTrue(big.length() > 0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
