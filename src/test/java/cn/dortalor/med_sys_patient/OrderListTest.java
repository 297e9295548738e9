/*
 * Tests the order list screen and cancelling an order from it, using the orders the server returns
 * for the stored patient. Opening MedOrderListActivity fills three lists (confirmed, pending and
 * rejected), and each is expected to hold one row. A long press on a confirmed or pending row
 * opens a context menu. Its delete item starts MedConfirmCancelOrderActivity, whose submit cancels
 * the order on the server and removes it from PatientOrderList's static lists; its cancel button
 * leaves those lists alone. The static lists outlive the screens, so they are cleared before the
 * list is reopened to see only the server's fresh reply.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The order list and cancelling an order from it, for 张三 (confirmed, pending and rejected orders). */
public class OrderListTest extends AppTestBase {
	/**
	 * Expected texts are read from the app's resources, so they match whatever the screens load
	 * for the current locale.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The list is opened alone, as an order notification opens it: no doctors are loaded yet. */
	@Before
	public void patient() {
		// Runs before every test, so every screen starts with patient 1 stored and every order
		// below is fetched for that patient.
		storePatient(1, "张三", "10000001");
	}

	@Test
	public void ordersAreListedByStatusWithDateWeekdayHalfDayAndDoctor() {
		MedOrderListActivity list = openOrderList();
		// Confirmed order is two days ahead in the morning: day(2, R.string.am) builds
		// "date,weekday,morning label" the same way the row does.
		assertRow(list, R.id.confirmed_booking_list, day(2, R.string.am), "医生:王建国");
		assertRow(list, R.id.pending_booking_list, day(5, R.string.am), "医生:陈明");
		assertRow(list, R.id.rejected_booking_list, day(3, R.string.pm), "医生:刘芳");
		// After loading, the list shows a toast hinting that a long press deletes.
		assertEquals(app.getString(R.string.long_press_delete), ShadowToast.getTextOfLatestToast());
		click(list, R.id.button_cancel);
		assertTrue(list.isFinishing());
	}

	@Test
	public void longPressOnAConfirmedOrderCancelsItOnTheServer() throws Exception {
		MedOrderListActivity list = openOrderList();
		// The delete item starts the confirm screen, and the intent it carries is reused below to
		// build that screen with the same order.
		Intent delete = deleteFromContextMenu(list, R.id.confirmed_booking_list);
		assertEquals(MedConfirmCancelOrderActivity.class.getName(), delete.getComponent().getClassName());

		MedConfirmCancelOrderActivity confirm = Robolectric.buildActivity(MedConfirmCancelOrderActivity.class, delete).setup().get();
		// The confirm text gets the doctor, the date and weekday with a trailing comma (day(2) +
		// ","), and the half-day label as separate format arguments.
		assertEquals(app.getString(R.string.confirm_delete_order_content, "王建国", day(2) + ",", "上午"),
				((TextView) confirm.findViewById(R.id.confirm_delete_order_content)).getText().toString());
		// A cancel the server refuses keeps the order and the screen, and says so.
		confirm.mUiHandler.obtainMessage(MedController.CANCEL_ORDER, 0, 0, new JSONObject().put("success", false)).sendToTarget();
		// sendToTarget only queues the reply, so the main looper is idled to run the handler
		// before checking the toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.process_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(confirm.isFinishing());
		// The refused cancel leaves the order in the static confirmed list.
		assertEquals(1, PatientOrderList.mConfirmedOrderList.size());

		// Submit sends the real cancel; its reply arrives asynchronously, so the test waits for
		// the screen to finish instead of checking right after the click.
		click(confirm, R.id.button_submit);
		waitFor(() -> confirm.isFinishing());
		assertTrue(PatientOrderList.mConfirmedOrderList.isEmpty());

		// Asked again from a fresh start, the server no longer lists it as confirmed.
		PatientOrderList.clearOrderList();
		// clearOrderList ran first, so the zero count below can only come from the new fetch and
		// not from a list kept from before.
		MedOrderListActivity again = openOrderList();
		assertEquals(0, ((ListView) again.findViewById(R.id.confirmed_booking_list)).getAdapter().getCount());
	}

	@Test
	public void pendingOrderOffersDeleteRejectedOneDoesNotAndCancelClosesWithoutCancelling() {
		MedOrderListActivity list = openOrderList();
		// A rejected row's long press returns false: no context menu handles it, so no dialog is
		// ever shown.
		assertFalse(row(list, R.id.rejected_booking_list).performLongClick());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Intent delete = deleteFromContextMenu(list, R.id.pending_booking_list);
		MedConfirmCancelOrderActivity confirm = Robolectric.buildActivity(MedConfirmCancelOrderActivity.class, delete).setup().get();
		assertEquals(app.getString(R.string.confirm_delete_order_content, "陈明", day(5) + ",", "上午"),
				((TextView) confirm.findViewById(R.id.confirm_delete_order_content)).getText().toString());
		// Cancel finishes the confirm screen without sending anything, so the pending list still
		// holds its one order.
		click(confirm, R.id.button_cancel);
		assertTrue(confirm.isFinishing());
		assertEquals(1, PatientOrderList.mPendingOrderList.size());
	}

	/** Opens the list and waits for the orders from the server (the rejected one is always there). */
	private MedOrderListActivity openOrderList() {
		// setup() runs the whole create, start and resume sequence, which starts the fetch.
		MedOrderListActivity list = Robolectric.buildActivity(MedOrderListActivity.class).setup().get();
		// The rejected list always has one order, so its count reaching 1 marks that the server's
		// reply has been applied.
		waitFor(() -> ((ListView) list.findViewById(R.id.rejected_booking_list)).getAdapter().getCount() == 1);
		// Runs whatever the reply queued on the main thread during the wait before the caller
		// checks rows or toasts.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	private static View row(MedOrderListActivity list, int listId) {
		// getChildAt(0) is the first laid-out row; it is null before any row exists, so callers
		// open the list with openOrderList first.
		return ((ListView) list.findViewById(listId)).getChildAt(0);
	}

	/** Long-presses the list's first row and picks delete in its context menu. */
	private Intent deleteFromContextMenu(MedOrderListActivity list, int listId) {
		// A long click returns true only when a context menu handled it; that menu is then the
		// latest AlertDialog.
		assertTrue(row(list, listId).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.delete), menu.getListView().getAdapter().getItem(0).toString());
		// Picking the first item must start an activity; getNextStartedActivity returns that
		// intent and removes it from the queue.
		shadowOf(menu).clickOnItem(0);
		return shadowOf(list).getNextStartedActivity();
	}

	private static void assertRow(MedOrderListActivity list, int listId, String date, String doctor) {
		View row = row(list, listId);
		// Exactly one order per list, so row 0 is the order being checked.
		assertEquals(1, ((ListView) list.findViewById(listId)).getAdapter().getCount());
		assertEquals(date, ((TextView) row.findViewById(R.id.date)).getText().toString());
		assertEquals(doctor, ((TextView) row.findViewById(R.id.doctor)).getText().toString());
	}

	/** The day this many days from today, as the screens write it: date,weekday. */
	private String day(int fromToday) {
		Calendar c = Calendar.getInstance();
		// Calendar rolls over month and year ends itself, e.g. adding 5 near the end of a month
		// gives a day in the next month.
		c.add(Calendar.DAY_OF_MONTH, fromToday);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus one indexes WeekDayArray
		// from 0; a Sunday gives index 0.
		return DateFormat.getDateInstance().format(c.getTime()) + ","
				+ app.getString(MedConst.WeekDayArray[c.get(Calendar.DAY_OF_WEEK) - 1]);
	}

	private String day(int fromToday, int halfDay) {
		// Adds the half-day label after another comma, e.g. day(3, R.string.pm) gives
		// "date,weekday,afternoon label".
		return day(fromToday) + "," + app.getString(halfDay);
	}
}
