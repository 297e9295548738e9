/*
 * Checks the lab report screen against the server's reports, for a patient with a record number
 * and for one without. The first test waits for the list rows, then checks that only the newest
 * row uses the unread layout and shows its date. It taps that row, expects a VIEW intent for the
 * report's page, and sees the row switch to the read layout. It then writes the manager's list to
 * the database twice and reads it back to show that each report is stored once. The second test
 * checks that the no-report view replaces the list.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LabReportActivityTest extends AppTestBase {

	@Test
	public void listsTheReportsAndATapOpensOneAndMarksItRead() throws Exception {
		storePatient(1, "张三", "10000001");
		Activity activity = Robolectric.setupActivity(MedLabReportActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.labreportlistView);
		// The rows arrive after setup, so their count is polled rather than read at once; three is
		// the number of reports listed for patient 1.
		waitFor(() -> list.getChildCount() == 3);

		assertEquals("您有新的化验报告", heading(list, 0));
		assertEquals("我的报告", heading(list, 1));
		assertEquals("我的报告", heading(list, 2));
		// Formats the date two days back in the default locale's date style, so the check holds in
		// any locale; the ISO text from LocalDate is parsed into a java.util.Date because
		// DateFormat does not take a LocalDate.
		String newest = DateFormat.getDateInstance().format(
				new SimpleDateFormat("yyyy-MM-dd").parse(LocalDate.now().minusDays(2).toString()));
		assertEquals(newest, ((TextView) list.getChildAt(0).findViewById(R.id.date)).getText().toString());

		// The click on position 0 goes through the list's item click listener, and the next
		// started activity is then read from the shadow.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://med-server.example/files/report1.html", page.getDataString());
		// Marking the report read does not finish at once, so the test waits for the first row to
		// show the read layout's label; the count of three shows that nothing was dropped.
		waitFor(() -> "我的报告".equals(heading(list, 0)));
		assertEquals(3, list.getChildCount());

		// Written to the table twice, each listed report is stored once.
		LabReportManager.getInstance(activity).writeToDB(activity);
		LabReportManager.getInstance(activity).writeToDB(activity);
		// Clearing the static list in memory makes readFromDB the only source of the entries
		// counted below.
		LabReportManager.mLabReportList.clear();
		LabReportManager.getInstance(activity).readFromDB();
		assertEquals(3, LabReportManager.mLabReportList.size());
	}

	@Test
	public void aPatientWithoutRecordIsToldThereIsNoReport() {
		// Patient 2 has an empty record number, so the screen has nothing to list.
		storePatient(2, "李四", "");
		Activity activity = Robolectric.setupActivity(MedLabReportActivity.class);
		View none = activity.findViewById(R.id.found_no_report);
		waitFor(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.labreportlistView).getVisibility());
	}

	/** The first line of a row: the unread layout's notice or the read layout's label. */
	private static String heading(ListView list, int row) {
		View v = list.getChildAt(row);
		// Returns null while the row is not yet laid out, so waitFor conditions can call this
		// before the list has children.
		return v == null ? null : ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString();
	}
}
