/*
 * Each test except the guest one starts the app as a logged-in patient through the login screen,
 * opens the main screen's tips tab, and waits until four tips are listed. Rows are checked as they
 * are laid out. After any change that redraws the list, the tests idle the looper and request a
 * new layout before reading a row's title. bold() accepts either a bold typeface or fake bold
 * paint, since either can draw a bold title.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class HealthTipFragmentTest extends AppTestBase {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tipsAreListedNewestFirstUnreadInBoldWithTheirPictures() {
		Med2MainActivity activity = startAppOnTipsTab().get();

		waitFor(() -> tips(activity).getCount() == 4);
		// The first row's image becomes a BitmapDrawable only after its picture has been
		// downloaded and decoded.
		waitFor(() -> ((ImageView) row(activity, 0).findViewById(R.id.health_image)).getDrawable() instanceof BitmapDrawable);
		// The two newest tips come first and are both still unread.
		assertEquals("春季预防感冒", title(activity, 0).getText().toString());
		assertEquals("科学饮水", title(activity, 1).getText().toString());
		assertTrue(bold(title(activity, 0)));
		assertTrue(bold(title(activity, 1)));
		// The downloaded picture is also kept as a file under MedUtil.saveHealthTipPicDir.
		assertTrue(new File(MedUtil.saveHealthTipPicDir, "tip1.png").isFile());
	}

	@Test
	public void searchBoxFiltersTitlesAndAnEmptyQueryShowsAllAgain() {
		Med2MainActivity activity = startAppOnTipsTab().get();
		waitFor(() -> tips(activity).getCount() == 4);
		SearchView search = (SearchView) activity.findViewById(R.id.search_healthtip);

		// setQuery without submitting still filters, so the list follows the text as it is typed.
		search.setQuery("饮水", false);
		layout(activity);
		assertEquals(1, tips(activity).getCount());
		assertEquals("科学饮水", title(activity, 0).getText().toString());

		// A query of only spaces counts as empty and brings back all four tips.
		search.setQuery("  ", false);
		layout(activity);
		assertEquals(4, tips(activity).getCount());
	}

	@Test
	public void searchIntentFiltersTheTips() {
		ActivityController<Med2MainActivity> controller = startAppOnTipsTab();
		Med2MainActivity activity = controller.get();
		waitFor(() -> tips(activity).getCount() == 4);

		// A search intent delivered to the running activity filters the list the same way the box
		// does.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "膳食"));
		layout(activity);
		assertEquals(1, tips(activity).getCount());
		assertEquals("合理膳食", title(activity, 0).getText().toString());
	}

	@Test
	public void tappingATipMarksItReadAndOpensItsPage() {
		Med2MainActivity activity = startAppOnTipsTab().get();
		waitFor(() -> tips(activity).getCount() == 4);

		// Position 1 is the second newest tip; the click marks it read and opens its page in a
		// fragment inside the same activity.
		tips(activity).performItemClick(row(activity, 1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		WebView page = (WebView) activity.findViewById(R.id.webview);
		assertEquals("http://med-server.example/files/tip2.html", shadowOf(page).getLastLoadedUrl());

		// A back key press, down then up, returns from the page to the list.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		layout(activity);
		// Only the tapped tip lost its bold title, and the other row keeps its unread style.
		assertTrue(bold(title(activity, 0)));
		assertFalse(bold(title(activity, 1)));

		// the read tip, found, is drawn in the row that showed an unread one
		((SearchView) activity.findViewById(R.id.search_healthtip)).setQuery("饮水", false);
		layout(activity);
		assertEquals("科学饮水", title(activity, 0).getText().toString());
		assertFalse(bold(title(activity, 0)));
	}

	@Test
	public void guestSeesOnlyTheGuestLine() {
		// No patient is stored, so the app runs as a guest: the guest line replaces both the list
		// and the search box.
		Med2MainActivity activity = Robolectric.buildActivity(Med2MainActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.guest_health_tip).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.health_tip_list_view).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.search_healthtip).getVisibility());
	}

	// ---------------------------------------------------------------- helpers

	/** A logged-in patient opens the app: cover page, then the main screen, where the tips tab is clicked. */
	private static ActivityController<Med2MainActivity> startAppOnTipsTab() {
		storePatient(1, "张三", "10000001");
		Med2LoginActivity login = Robolectric.buildActivity(Med2LoginActivity.class).setup().get();
		// Two seconds of looper time let the login screen's delayed start of the main screen run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent main = shadowOf(login).getNextStartedActivity();
		// The main screen is built from the login screen's intent, as the system would build it,
		// and the click on the second tab opens the tips.
		ActivityController<Med2MainActivity> controller = Robolectric.buildActivity(Med2MainActivity.class, main).setup();
		((TabWidget) controller.get().findViewById(R.id.tabWidget)).getChildAt(1).performClick();
		return controller;
	}

	private static ListView tips(Med2MainActivity activity) {
		return (ListView) activity.findViewById(R.id.health_tip_list_view);
	}

	private static View row(Med2MainActivity activity, int position) {
		// getChildAt counts from the first visible row, so the adapter position is offset by it;
		// for example, with row 3 first visible, position 4 is child 1.
		return tips(activity).getChildAt(position - tips(activity).getFirstVisiblePosition());
	}

	private static TextView title(Med2MainActivity activity, int position) {
		return (TextView) row(activity, position).findViewById(R.id.title);
	}

	/** Drawn in bold: a bold typeface, or the paint's bold stroke where the font has none. */
	private static boolean bold(TextView text) {
		Typeface face = text.getTypeface();
		// The typeface style is a bit mask, so BOLD_ITALIC also counts as bold.
		return (face != null && (face.getStyle() & Typeface.BOLD) != 0) || text.getPaint().isFakeBoldText();
	}

	/** Lets the list lay out its rows anew, as the next frame does. */
	private static void layout(Med2MainActivity activity) {
		// The first idle runs pending updates, then the requested layout rebinds the rows, and the
		// second idle runs that pass.
		shadowOf(Looper.getMainLooper()).idle();
		tips(activity).requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
