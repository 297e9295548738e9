/*
 * Checks the app's crash handling through ACRA. It clears ACRA's static fields by reflection so
 * that the application's onCreate sets ACRA up again, then hands an exception straight to the
 * error reporter. It then waits for the crash toast and for exactly one .stacktrace file in the
 * app's files directory containing the exception's message.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CrashReportTest extends AppTestBase {

	@Test
	public void aCrashShowsTheToastAndKeepsTheReportToSend() throws Exception {
		// ACRA is initialised once a process; this test's app starts it afresh as a new process would.
		for (String name : new String[] {"mApplication", "errorReporterSingleton"}) {
			Field f = ACRA.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		Application app = RuntimeEnvironment.getApplication();
		app.onCreate();

		// The exception goes to the reporter directly rather than being thrown, so no thread
		// actually dies.
		ACRA.getErrorReporter().handleException(new IllegalStateException("crash for the report"));

		String toast = app.getString(R.string.crash_toast_text);
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// The crash report server cannot be reached from here, so the report stays for a later send.
		waitFor(() -> {
			File[] reports = app.getFilesDir().listFiles((dir, n) -> n.endsWith(".stacktrace"));
			return reports != null && reports.length == 1 && read(reports[0]).contains("crash for the report");
		});
	}

	/**
	 * Any read error returns an empty string, so the surrounding wait simply tries again on its
	 * next pass.
	 */
	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
