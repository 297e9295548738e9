/*
 * A shared Robolectric base class. Before each test it starts MedServerStub, routes plain HTTP
 * through it and resets the app's static state; after each test it stops the server and restores
 * the crash handler. It also provides helpers that drive the main looper. Requests finish on the
 * controllers' worker threads and reach the UI only as main-looper messages, which Robolectric
 * runs only when told to idle, so tests wait with waitFor instead of asserting at once.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import medserver.MedServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the hospital server's stand-in for each test and points the app's requests at it through
 * the JVM's proxy setting. The app keeps its state in static singletons, which a real process
 * loses on restart; they are cleared here so each test starts like a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected MedServerStub server;
	private Thread.UncaughtExceptionHandler defaultHandler;

	@Before
	public void startServer() throws Exception {
		// The handler is saved before the app can replace it, so stopServer can put the original
		// back for the next test.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		server = MedServerStub.start(0);
		// As the JVM's HTTP proxy, the server receives every plain http request the app makes,
		// whatever host SERVER_URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Reported as mounted, so code that checks the external storage state runs on as it would
		// on a device.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every static field whose type is its own class holds that class's single instance;
		// nulling it keeps the previous test's instance from being reused.
		for (Class<?> c : new Class<?>[] {MedController.class, UserInfoManager.class, LabReportManager.class,
				HealthTipManager.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// The database handle and the static lists below also outlive a test within one JVM, so
		// they are emptied here too.
		MedUtil.db = null;
		LabReportManager.mLabReportList.clear();
		HealthTipManager.mHealthTipList.clear();
		DocList.mDocList.clear();
		MedDoctorTitle.mDocTitleArray.clear();
		PatientOrderList.clearOrderList();
		ScheduleList.mSchList.clear();
	}

	@After
	public void stopServer() {
		server.stop();
		// ACRA makes itself the JVM's crash handler when the app starts.
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	/** Runs the main looper until the condition holds, as replies arrive from the worker thread. */
	protected static void waitFor(BooleanSupplier condition) {
		// Gives up after 10 seconds with an assertion failure instead of hanging the run.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs the UI messages already posted, and the short sleep gives the worker
			// threads time to post more before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Stores a logged-in patient as the login reply would. */
	protected static void storePatient(int patId, String name, String barcode) {
		UserInfoManager info = UserInfoManager.getInstance(RuntimeEnvironment.getApplication());
		info.setPatientID(patId);
		info.setSessionId(1);
		info.setName(name);
		info.setBarCode(barcode);
	}

	/** Cancels the SMS countdown's timer, which would run on its own thread for two minutes. */
	protected static void stopCountdown(Activity activity) {
		// Reads the private mTimer field by reflection; a null activity or a null timer is
		// skipped.
		Timer timer = activity == null ? null : ReflectionHelpers.getField(activity, "mTimer");
		if (timer != null) {
			timer.cancel();
		}
	}

	protected static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		// Fails the test when the view has no click listener, then runs whatever the click posted
		// to the main looper.
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
