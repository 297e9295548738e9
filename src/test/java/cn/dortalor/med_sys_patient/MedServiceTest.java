/*
 * Tests MedService, which fetches lab reports, health tips, changed orders and doctor pictures,
 * stores what is new and posts notifications. Fetches started by the activities and the alarm are
 * checked by draining Robolectric's queue of started services. fetch instead creates one service
 * and calls onStartCommand on it directly. reply injects a result through the service's
 * medController, so its shape can be chosen exactly. notification finds a posted notification by
 * its ticker text, and assertOpens checks which screen and tab its content intent opens.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The background fetches: started at the app's start, after login and by the alarm; each stores and notifies. */
public class MedServiceTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	/**
	 * The order in which the three fetch actions are expected each time they start.
	 */
	private static final List<String> FETCHES = Arrays.asList(MedService.ACTION_GET_REPORT,
			MedService.ACTION_GET_HEALTH_TIP, MedService.ACTION_GET_UPDATED_ORDER);
	/**
	 * fetch creates it on first use and keeps it for the rest of the test, so later replies reach
	 * the same service and its controller.
	 */
	private MedService service;

	@Test
	public void patientsStartRunsTheFetchesAndTheTwoHourAlarmRunsThemAgain() {
		storePatient(1, "张三", "10000001");
		Robolectric.setupActivity(Med2LoginActivity.class);
		// startedServices drains the queue here, so the next comparison sees only what the alarm
		// started.
		assertEquals(FETCHES, startedServices());

		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(2 * 60 * 60 * 1000, alarm.getIntervalMs());
		// Firing the alarm delivers its PendingIntent; once the looper runs, the fetches have been
		// started again.
		shadowOf(am).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FETCHES, startedServices());
	}

	@Test
	public void loginRunsTheFetchesAndSetsTheAlarm() {
		Med2LoginActivity login = Robolectric.setupActivity(Med2LoginActivity.class);
		((EditText) login.findViewById(R.id.username)).setText("zhangsan");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		click(login, R.id.button_login);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The activity finishes after it starts the main screen, which waits for the server's
		// login reply.
		waitFor(() -> login.isFinishing());
		assertEquals(FETCHES, startedServices());
		assertNotNull(shadowOf(am).peekNextScheduledAlarm());
	}

	@Test
	public void newReportAndTipsAreStoredAndEachNotificationOpensItsTab() {
		storePatient(1, "张三", "10000001");
		// Asked in this order, as at the app's start.
		fetch(MedService.ACTION_GET_REPORT);
		fetch(MedService.ACTION_GET_HEALTH_TIP);
		waitFor(() -> notification(R.string.new_lab_report) != null && notification(R.string.new_health_tip) != null);
		// Report 1 is stored by this fetch and report 2 is not.
		assertTrue(LabReportManager.getInstance(app).isExist(app, "http://med-server.example/files/report1.html"));
		assertFalse(LabReportManager.getInstance(app).isExist(app, "http://med-server.example/files/report2.html"));
		assertEquals(4, HealthTipManager.mHealthTipList.size());
		assertTrue(HealthTipManager.getInstance(app).isExist("http://med-server.example/files/tip4.html"));
		// The report notification opens the main screen with fragmentIndex 300, and the tip
		// notification with 401.
		assertOpens(notification(R.string.new_lab_report), Med2MainActivity.class, 300);
		assertOpens(notification(R.string.new_health_tip), Med2MainActivity.class, 401);
	}

	@Test
	public void approvedAndRejectedOrdersAreStoredAndTheirNotificationsOpenTheOrderList() {
		storePatient(1, "张三", "10000001");
		fetch(MedService.ACTION_GET_UPDATED_ORDER);
		waitFor(() -> notification(R.string.new_approved_order) != null && notification(R.string.cancelled_order) != null);
		assertTrue(PatientOrderList.isExist(app, 1));
		assertTrue(PatientOrderList.isExist(app, 2));
		// Order 3 changed three days ago, outside the two hours asked for.
		assertFalse(PatientOrderList.isExist(app, 3));
		// Order notifications open the order list with no fragmentIndex, which the default of -1
		// matches.
		assertOpens(notification(R.string.new_approved_order), MedOrderListActivity.class, -1);
		assertOpens(notification(R.string.cancelled_order), MedOrderListActivity.class, -1);
	}

	@Test
	public void aReportOrTipAlreadyStoredRaisesNoSecondNotification() throws Exception {
		storePatient(1, "张三", "10000001");
		fetch(MedService.ACTION_GET_REPORT);
		fetch(MedService.ACTION_GET_HEALTH_TIP);
		// One notification for the report and one for the tips.
		waitFor(() -> shadowOf(nm).size() == 2);
		// Cancelling them means the later checks see only notifications raised from here on.
		nm.cancelAll();

		// The unread report comes again. The service's requests are answered in order, so once
		// the changed orders asked for after it have notified, the report's reply is handled.
		fetch(MedService.ACTION_GET_REPORT);
		fetch(MedService.ACTION_GET_UPDATED_ORDER);
		waitFor(() -> notification(R.string.new_approved_order) != null);
		// No second notification is raised for the report that is already stored.
		assertNull(notification(R.string.new_lab_report));

		// The stand-in sends only tips newer than the stored ones, so a stored tip is given as a reply.
		HealthTip stored = HealthTipManager.mHealthTipList.get(0);
		JSONObject tip = new JSONObject().put("id", stored.getId()).put("title", stored.getTitle())
				.put("pic_url", stored.getPic_url()).put("content", stored.getContent()).put("url", stored.getUrl())
				.put("date", MedUtil.formatDateToString(stored.getDate(), "yyyy-MM-dd HH:mm:ss"));
		// The tip is rebuilt from the stored one, with the same fields and date format. It must
		// count as already stored, so no notification is raised and the list stays at four.
		reply(MedController.GET_ALL_HEALTH_TIP, new JSONArray().put(tip));
		assertNull(notification(R.string.new_health_tip));
		assertEquals(4, HealthTipManager.mHealthTipList.size());
	}

	@Test
	public void changedOrderInObjectFormIsStoredAndNotified() throws Exception {
		storePatient(2, "李四", "");
		fetch(MedService.ACTION_GET_UPDATED_ORDER);
		// The GET_UPDATED_ORDERS result is given as a single object instead of an array; with
		// arrange_status 6 it raises the cancelled-order notification and order 9 is stored.
		reply(MedController.GET_UPDATED_ORDERS, new JSONObject().put("order_id", 9).put("arrange_status", 6));
		assertNotNull(notification(R.string.cancelled_order));
		assertTrue(PatientOrderList.isExist(app, 9));
	}

	@Test
	public void mainScreenLoadsTheDoctorsAndTheServiceDownloadsTheirPictures() throws Exception {
		storePatient(1, "张三", "10000001");
		Med2LoginActivity login = Robolectric.setupActivity(Med2LoginActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The main screen is built from the intent the login activity started after its cover
		// page.
		Robolectric.buildActivity(Med2MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		waitFor(() -> DocList.getInstance().size() == 3);
		assertEquals("王建国", DocList.getItem(1).getName());
		assertEquals("副主任医师", DocList.getRole(2));

		List<String> started = startedServices();
		// Loading the doctors starts the picture download last.
		assertEquals(MedService.ACTION_GET_DOCPIC, started.get(started.size() - 1));
		fetch(MedService.ACTION_GET_DOCPIC);
		for (int i = 1; i <= 3; i++) {
			// Each saved picture must match the server's file byte for byte; the length is polled
			// first because the download runs in the background.
			byte[] served = Files.readAllBytes(new File("stubs/server/medserver/files/doctor" + i + ".png").toPath());
			File saved = new File(MedUtil.saveDoctorPicDir, "doctor" + i + ".png");
			waitFor(() -> saved.length() == served.length);
			assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
		}
	}

	/** Starts the service once, then hands it the action, as startService does. */
	private void fetch(String action) {
		if (service == null) {
			// buildService().create() runs onCreate once; later calls reuse the service, as
			// repeated startService calls do on a running service.
			service = Robolectric.buildService(MedService.class).create().get();
		}
		// Every call uses flags 0 and startId 1.
		service.onStartCommand(new Intent(app, MedService.class).setAction(action), 0, 1);
	}

	/** A server reply with this result, delivered to the service as its controller delivers one. */
	private void reply(int what, Object result) throws Exception {
		// Wraps the result in a success envelope and sends it through sendMessageToUI; idling the
		// main looper delivers it to the service before the caller asserts.
		service.medController.sendMessageToUI(what, 0, 0, new JSONObject().put("success", true).put("result", result));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> startedServices() {
		List<String> actions = new ArrayList<String>();
		Intent i;
		// Each getNextStartedService call removes the intent it returns, so a later call sees only
		// newer starts.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(MedService.class.getName(), i.getComponent().getClassName());
			actions.add(i.getAction());
		}
		return actions;
	}

	private Notification notification(int textId) {
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// String.valueOf turns a null ticker into the text "null" instead of throwing.
			if (app.getString(textId).equals(String.valueOf(n.tickerText))) {
				return n;
			}
		}
		return null;
	}

	private void assertOpens(Notification n, Class<?> activity, int fragmentIndex) {
		// Every notification uses icon_2; reading fragmentIndex with a default of -1 lets an
		// intent without the extra match -1.
		assertEquals(R.drawable.icon_2, n.icon);
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(activity.getName(), i.getComponent().getClassName());
		assertEquals(fragmentIndex, i.getIntExtra("fragmentIndex", -1));
	}
}
