/*
 * Drives the booking flow screen by screen under Robolectric. Each test builds an activity
 * directly with the intent extras the previous screen would send, then checks either the next
 * started intent or the views filled from MedServerStub's replies. Before each test, a patient is
 * stored and the main screen loads the doctors, because the later screens look doctors up in
 * DocList. Dates are given relative to today through day(n), and slot() finds a day's button by
 * its month.day label, paging the week view as needed.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Doctor detail -> schedule -> doctor choice -> confirmation, against the server's stand-in. */
@Config(qualifiers = "h1000dp")
public class BookingTest extends AppTestBase {

	/** Loads the doctors as the main screen does at start. */
	@Before
	public void loadDoctors() {
		storePatient(1, "张三", "10000001");
		Robolectric.setupActivity(Med2MainActivity.class);
		// Three doctors are expected; the wait also makes sure the worker's reply has reached the
		// main thread before any screen that reads DocList is opened.
		waitFor(() -> DocList.getInstance().size() == 3);
	}

	@Test
	public void doctorDetailShowsTheDoctorAndOpensHisSchedule() {
		// Built straight from the extra the doctor list would send, with no screen before it.
		Activity detail = Robolectric.buildActivity(MedDocDetailActivity.class,
				new Intent().putExtra("doc_id", 1)).setup().get();

		assertEquals("王建国", text(detail, R.id.name));
		assertEquals("主任医师", text(detail, R.id.title));
		assertEquals("门诊楼二层201诊室", text(detail, R.id.address));
		assertEquals("从事内科临床工作三十年，擅长心血管疾病诊治。", text(detail, R.id.introduction));
		// No picture downloaded yet: the default portrait.
		assertEquals(R.drawable.default_doc_portrait,
				shadowOf(((ImageView) detail.findViewById(R.id.doc_image)).getDrawable()).getCreatedFromResId());

		// The calendar button passes the same doc_id on to the schedule screen.
		click(detail, R.id.doc_calendar);
		Intent schedule = shadowOf(detail).getNextStartedActivity();
		assertEquals(MedScheduleActivity.class.getName(), schedule.getComponent().getClassName());
		assertEquals(1, schedule.getIntExtra("doc_id", -1));
	}

	@Test
	public void scheduleOfOneDoctorOpensTheConfirmation() throws Exception {
		// With a doc_id, the schedule shows a single fixed doctor line and hides the doctor
		// spinner.
		Activity schedule = openSchedule(new Intent().putExtra("doc_id", 1));
		assertEquals(View.GONE, schedule.findViewById(R.id.spinner_doctor).getVisibility());
		assertEquals("主任医师 / 王建国", text(schedule, R.id.doctor));

		// Day 4 afternoon is full, day 1 has no afternoon for him; next/last week move the view.
		assertFalse(slot(schedule, day(4), R.id.button_pm).isEnabled());
		assertFalse(slot(schedule, day(1), R.id.button_pm).isEnabled());
		// Day 1 morning is open for doctor 1, so this is the button that leads straight to
		// confirmation.
		View morning = slot(schedule, day(1), R.id.button_am);
		assertTrue(morning.isEnabled());

		morning.performClick();
		Intent confirm = shadowOf(schedule).getNextStartedActivity();
		assertEquals(MedConfirmBookingActivity.class.getName(), confirm.getComponent().getClassName());
		// The confirmation receives the doctor id, the slot's midnight date, the morning flag and
		// the expert value from the schedule.
		assertEquals(1, confirm.getIntExtra("docId", 0));
		assertEquals(day(1), confirm.getSerializableExtra("date"));
		assertTrue(confirm.getBooleanExtra("isam", false));
		assertEquals(1, confirm.getIntExtra("expert", 0));
	}

	@Test
	public void scheduleOfAllDoctorsOpensTheDoctorChoiceOrTheChosenDoctor() throws Exception {
		// Without a doc_id, the schedule covers all doctors; the spinner holds four entries while
		// three doctors are loaded, so one entry is not a doctor.
		Activity schedule = openSchedule(new Intent());
		Spinner spinner = (Spinner) schedule.findViewById(R.id.spinner_doctor);
		assertEquals(4, spinner.getCount());
		assertEquals(View.GONE, schedule.findViewById(R.id.doctor).getVisibility());

		// With no doctor chosen, a free slot opens the doctor choice screen instead of the
		// confirmation.
		slot(schedule, day(1), R.id.button_am).performClick();
		Intent choice = shadowOf(schedule).getNextStartedActivity();
		assertEquals(MedSelectDoctorActivity.class.getName(), choice.getComponent().getClassName());
		assertEquals(day(1), choice.getSerializableExtra("date"));
		assertTrue(choice.getBooleanExtra("isam", false));

		spinner.setSelection(2); // 刘芳
		// Choosing a doctor reloads the schedule for that doctor alone. The wait ends when five
		// slots are in ScheduleList; after that, day 1 morning is closed and the afternoon leads
		// to confirmation for doctor 2.
		waitFor(() -> ScheduleList.getInstance().size() == 5);
		assertFalse(slot(schedule, day(1), R.id.button_am).isEnabled());
		slot(schedule, day(1), R.id.button_pm).performClick();
		Intent confirm = shadowOf(schedule).getNextStartedActivity();
		assertEquals(MedConfirmBookingActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals(2, confirm.getIntExtra("docId", 0));
		assertFalse(confirm.getBooleanExtra("isam", true));
	}

	@Test
	public void doctorChoiceListsTheDoctorsWithPlacesLeft() throws Exception {
		// Day 1 morning leaves places with one doctor only; his row shows name, title, the expert
		// label and some drawable.
		Activity choice = openChoice(day(1), true);
		ListView list = (ListView) choice.findViewById(R.id.doctorlistView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("王建国", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("主任医师", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("专家门诊", ((TextView) row.findViewById(R.id.expert)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.doc_image)).getDrawable());

		// Clicking the row passes docId and expert on, just as the schedule does for a single
		// doctor.
		list.performItemClick(row, 0, 0);
		Intent confirm = shadowOf(choice).getNextStartedActivity();
		assertEquals(MedConfirmBookingActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals(1, confirm.getIntExtra("docId", 0));
		assertEquals(1, confirm.getIntExtra("expert", 0));

		// Day 4 afternoon has only doctor 1, and he is full.
		Activity full = openChoice(day(4), false);
		assertEquals(0, ((ListView) full.findViewById(R.id.doctorlistView)).getAdapter().getCount());
	}

	@Test
	public void confirmingBooksAndClosesTheScheduleScreens() throws Exception {
		// A schedule screen left earlier hears no more of it.
		Activity left = Robolectric.buildActivity(MedScheduleActivity.class).setup().pause().stop().destroy().get();
		// This run goes schedule, then doctor choice, then confirmation. Each screen is started
		// from the intent its predecessor asked for, so the screens are linked as they are in the
		// app.
		Activity schedule = openSchedule(new Intent());
		slot(schedule, day(1), R.id.button_am).performClick();
		Activity choice = follow(schedule, MedSelectDoctorActivity.class);
		// The choice list fills only after the worker's reply, so the wait is on laid-out rows and
		// not just on the adapter.
		waitFor(() -> ((ListView) choice.findViewById(R.id.doctorlistView)).getChildCount() == 1);
		ListView list = (ListView) choice.findViewById(R.id.doctorlistView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity confirm = follow(choice, MedConfirmBookingActivity.class);

		// WeekDayArray is indexed from 0, while DAY_OF_WEEK runs from 1 for Sunday, hence the
		// minus one; for example, a Monday (2) uses entry 1.
		String weekday = confirm.getResources().getString(
				MedConst.WeekDayArray[calendar(day(1)).get(Calendar.DAY_OF_WEEK) - 1]);
		// The message argument shows the actual date text when the check fails.
		assertTrue(text(confirm, R.id.date), text(confirm, R.id.date).contains(weekday + ",上午"));
		assertEquals("医生：王建国", text(confirm, R.id.doctor));
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.expert).getVisibility());
		assertEquals("从事内科临床工作三十年，擅长心血管疾病诊治。", text(confirm, R.id.introduction));
		assertEquals(View.GONE, confirm.findViewById(R.id.order_existed).getVisibility());

		// Submitting books through the worker thread, and on success the confirmation finishes
		// itself, which is what the wait watches for.
		click(confirm, R.id.button_submit);
		waitFor(confirm::isFinishing);
		// peek leaves the intent queued, so follow can still take it below.
		Intent orders = shadowOf(confirm).peekNextStartedActivity();
		assertEquals(MedOrderListActivity.class.getName(), orders.getComponent().getClassName());
		assertTrue(orders.getBooleanExtra("update", false));
		// Both screens of this booking finish, but the one destroyed before it started does not,
		// so the close reaches only screens that are still alive.
		assertTrue(schedule.isFinishing());
		assertTrue(choice.isFinishing());
		assertFalse(left.isFinishing());
		// The order list shows the new order, pending beside the seeded one.
		follow(confirm, MedOrderListActivity.class);
		waitFor(() -> PatientOrderList.mPendingOrderList.size() == 2);
	}

	@Test
	public void aFullSlotIsRefusedAndTheConfirmationStays() throws Exception {
		// Day 4 afternoon is the full slot. The wait ends when the latest dialog is dismissed
		// after the reply, and the screen must still be open.
		Activity confirm = openConfirm(1, day(4), false);
		click(confirm, R.id.button_submit);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(confirm.isFinishing());
		assertNull(shadowOf(confirm).getNextStartedActivity());
	}

	@Test
	public void anExistingOrderIsWarnedOfAndCannotBeSubmitted() throws Exception {
		// The order list's reply fills PatientOrderList.
		Robolectric.setupActivity(MedOrderListActivity.class);
		// The wait makes sure the order list's reply has been applied before the confirmations
		// compare against it.
		waitFor(() -> PatientOrderList.mPendingOrderList.size() == 1);

		// Each doctor and date matches a seeded order in a different way, and each case expects
		// its own warning. Every warning also hides the usual hint and disables submitting.
		assertWarning(openConfirm(1, day(2), true), R.string.confirmed_order_existed);
		assertWarning(openConfirm(3, day(5), true), R.string.pending_order_existed);
		assertWarning(openConfirm(2, day(5), true), R.string.dup_order_on_date_existed);
		// A rejected order does not count.
		Activity rejected = openConfirm(2, day(3), false);
		assertEquals(View.GONE, rejected.findViewById(R.id.order_existed).getVisibility());
		assertTrue(rejected.findViewById(R.id.button_submit).isEnabled());
	}

	private void assertWarning(Activity confirm, int warning) {
		assertEquals(confirm.getString(warning), text(confirm, R.id.order_existed));
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.order_existed).getVisibility());
		assertEquals(View.GONE, confirm.findViewById(R.id.confirm_booking_hint).getVisibility());
		assertFalse(confirm.findViewById(R.id.button_submit).isEnabled());
	}

	private Activity openSchedule(Intent intent) {
		Activity schedule = Robolectric.buildActivity(MedScheduleActivity.class, intent).setup().get();
		ListView week = (ListView) schedule.findViewById(R.id.schedule_list);
		// Seven rows, one per day of the shown week, appear once the schedule reply is in; the
		// class's 1000dp screen height lets all of them be laid out at once.
		waitFor(() -> week.getChildCount() == 7);
		return schedule;
	}

	private Activity openChoice(Date date, boolean am) {
		Activity choice = Robolectric.buildActivity(MedSelectDoctorActivity.class,
				new Intent().putExtra("date", date).putExtra("isam", am)).setup().get();
		// The adapter is set when the reply arrives, and the extra idle lets the list lay out its
		// rows so that getChildAt returns them.
		waitFor(() -> ((ListView) choice.findViewById(R.id.doctorlistView)).getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idle();
		return choice;
	}

	private Activity openConfirm(int docId, Date date, boolean am) {
		// Opened straight from extras, skipping schedule and choice, so the existing-order check
		// uses whatever PatientOrderList holds at that moment.
		return Robolectric.buildActivity(MedConfirmBookingActivity.class, new Intent()
				.putExtra("docId", docId).putExtra("date", date).putExtra("isam", am)).setup().get();
	}

	/** Starts the activity the given one asked for, as the system would. */
	private static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent from the queue, so each started screen can be
		// followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The week view's button for that day: two weeks back, then a week on until the day is shown. */
	private static View slot(Activity schedule, Date date, int buttonId) {
		Calendar cal = calendar(date);
		// Rows end in " / month.day", and Calendar.MONTH counts from 0, so the fifth day of the
		// third month gives " / 3.5".
		String label = " / " + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.DATE);
		ListView week = (ListView) schedule.findViewById(R.id.schedule_list);
		// Going back two weeks and then checking up to six pages, with a next click after each,
		// covers two weeks before through three weeks after the week the screen opened on.
		click(schedule, R.id.last_week);
		click(schedule, R.id.last_week);
		for (int i = 0; i < 6; i++) {
			for (int row = 0; row < week.getChildCount(); row++) {
				View v = week.getChildAt(row);
				if (((TextView) v.findViewById(R.id.date)).getText().toString().endsWith(label)) {
					return v.findViewById(buttonId);
				}
			}
			click(schedule, R.id.next_week);
		}
		// fail throws, so the return below only completes the method.
		fail("no row for " + label);
		return null;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Calendar calendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/** Midnight of today + n days, as the app parses the server's dates. */
	private static Date day(int n) throws ParseException {
		// LocalDate.toString is already yyyy-MM-dd, and parsing it in the default time zone yields
		// local midnight, so day(1) is tomorrow at 00:00 and equals the dates the app parses from
		// the server.
		return new SimpleDateFormat("yyyy-MM-dd").parse(LocalDate.now().plusDays(n).toString());
	}
}
