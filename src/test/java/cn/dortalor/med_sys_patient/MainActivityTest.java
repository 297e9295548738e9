/*
 * Checks the main screen's three tabs, where a ViewPager and a TabWidget are kept in step. A tab
 * changes when the pager is swiped, a tab is clicked or Back is pressed. It also changes through a
 * fragmentIndex extra in the starting or new intent: 300 selects tab 0, and 401 opens the health
 * tip list inside tab 1. assertSelected checks both the pager's page and the tab colours, so each
 * move is checked on both widgets. Other tests cover replies reaching the main screen after an
 * activity above it closes, and a recreated screen keeping one page per tab.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {

	@Test
	public void tabsSwitchBySwipeAndByClickAndShowWhichIsSelected() {
		Med2MainActivity activity = Robolectric.buildActivity(Med2MainActivity.class).setup().get();
		assertEquals(3, tabs(activity).getChildCount());
		assertSelected(activity, 0);

		// a finger dragging the pages to the left brings the next tab
		ViewPager pager = pager(activity);
		// Ten fake drags of -20 pixels move the pages 200 pixels to the left; on release the pager
		// settles on the next page.
		pager.beginFakeDrag();
		for (int i = 0; i < 10; i++) {
			pager.fakeDragBy(-20);
		}
		pager.endFakeDrag();
		// The settling and the page change callback run on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertSelected(activity, 1);

		tabs(activity).getChildAt(2).performClick();
		assertSelected(activity, 2);
		tabs(activity).getChildAt(0).performClick();
		assertSelected(activity, 0);
	}

	@Test
	public void backGoesOneTabLeftThenMovesTheTaskBack() {
		Med2MainActivity activity = Robolectric.buildActivity(Med2MainActivity.class).setup().get();
		tabs(activity).getChildAt(2).performClick();

		// Back moves one tab to the left each time: 2, then 1, then 0.
		pressBack(activity);
		assertSelected(activity, 1);
		pressBack(activity);
		assertSelected(activity, 0);
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		// On tab 0, Back moves the task to the back instead of finishing the activity.
		pressBack(activity);
		assertSelected(activity, 0);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void notificationIntentsOpenTheirTabAndTheTipList() {
		storePatient(1, "张三", "10000001");
		ActivityController<Med2MainActivity> controller = Robolectric.buildActivity(Med2MainActivity.class).setup();
		Med2MainActivity activity = controller.get();
		tabs(activity).getChildAt(2).performClick();

		// fragmentIndex 300 switches straight from tab 2 to tab 0, without idling the looper.
		controller.newIntent(new Intent(activity, Med2MainActivity.class).putExtra("fragmentIndex", 300));
		assertSelected(activity, 0);

		controller.newIntent(new Intent(activity, Med2MainActivity.class).putExtra("fragmentIndex", 401));
		// 401 needs the looper idled, because the tip list is opened inside the tab after the
		// switch.
		shadowOf(Looper.getMainLooper()).idle();
		assertSelected(activity, 1);
		// the tip list was opened inside the tab, so Back first closes it and stays on the tab
		pressBack(activity);
		assertSelected(activity, 1);
		pressBack(activity);
		assertSelected(activity, 0);
	}

	@Test
	public void tipNotificationStartingTheMainScreenOpensTheTipsTab() {
		storePatient(1, "张三", "10000001");
		Intent tip = new Intent(RuntimeEnvironment.getApplication(), Med2MainActivity.class).putExtra("fragmentIndex", 401);
		Med2MainActivity activity = Robolectric.buildActivity(Med2MainActivity.class, tip).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertSelected(activity, 1);
	}

	@Test
	public void repliesReachTheMainScreenAgainWhenAScreenAboveItCloses() {
		storePatient(1, "张三", "10000001");
		ActivityController<Med2MainActivity> main = Robolectric.buildActivity(Med2MainActivity.class).setup();
		// an order notification opens the order list above the main screen, then it is closed
		main.pause();
		// The order list activity goes through its whole lifecycle while the main screen is
		// paused.
		Robolectric.buildActivity(MedOrderListActivity.class).setup().pause().stop().destroy();
		main.resume();

		Med2MainActivity activity = main.get();
		tabs(activity).getChildAt(2).performClick();
		// Opening personal info asks the server for the patient's details; the login name
		// appearing shows that the reply reached the resumed main screen.
		activity.findViewById(R.id.personal_info).performClick();
		waitFor(() -> {
			TextView login = (TextView) activity.findViewById(R.id.editTextUserName);
			return login != null && "zhangsan".contentEquals(login.getText());
		});
	}

	@Test
	public void aRecreatedMainScreenShowsEachTabsPageOnceAndTheTipOpenedInIt() {
		storePatient(1, "张三", "10000001");
		ActivityController<Med2MainActivity> controller = Robolectric.buildActivity(Med2MainActivity.class).setup();
		controller.newIntent(new Intent(controller.get(), Med2MainActivity.class).putExtra("fragmentIndex", 401));
		shadowOf(Looper.getMainLooper()).idle();

		// Recreation restores the fragments from saved state. The loop checks that no tab's
		// content_parent has a second page added on top of the restored one.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		Med2MainActivity activity = controller.get();
		for (Fragment container : activity.getSupportFragmentManager().getFragments()) {
			ViewGroup page = (ViewGroup) container.getView().findViewById(R.id.content_parent);
			// The fragment's class name is the failure message, so a failing assertion names the
			// tab.
			assertEquals(container.getClass().getSimpleName(), 1, page.getChildCount());
		}
		Med2BaseFragment tips = (Med2BaseFragment) activity.getSupportFragmentManager().getFragments().get(1);
		// The tip list opened before recreation is still the tab's current child, and it is the
		// same instance the child fragment manager holds in content_parent.
		assertTrue(tips.mCurrentChildFragment instanceof Med2HealthTipFragment);
		assertTrue(tips.mCurrentChildFragment == tips.getChildFragmentManager().findFragmentById(R.id.content_parent));
		// Exactly three top-level fragments, one per tab, so none was added twice.
		assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
	}

	// ---------------------------------------------------------------- helpers

	private static TabWidget tabs(Med2MainActivity activity) {
		return (TabWidget) activity.findViewById(R.id.tabWidget);
	}

	private static ViewPager pager(Med2MainActivity activity) {
		return (ViewPager) activity.findViewById(R.id.viewPager);
	}

	/** The page shown and the tab drawn as selected (blue) are both this one; the others are grey. */
	private static void assertSelected(Med2MainActivity activity, int position) {
		assertEquals(position, pager(activity).getCurrentItem());
		// The colour resources are resolved to ARGB ints so they can be compared with
		// getCurrentTextColor.
		int blue = activity.getResources().getColor(R.color.light_blue);
		int grey = activity.getResources().getColor(R.color.text_gray);
		for (int i = 0; i < tabs(activity).getChildCount(); i++) {
			TextView text = (TextView) tabs(activity).getChildAt(i).findViewById(R.id.txt);
			assertEquals("tab " + i, i == position ? blue : grey, text.getCurrentTextColor());
		}
	}

	private static void pressBack(Med2MainActivity activity) {
		// Both a down and an up event are sent, because Activity handles Back on key up by
		// default; idling the looper runs any tab change that is posted.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
