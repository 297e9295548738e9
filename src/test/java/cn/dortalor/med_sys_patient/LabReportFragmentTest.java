/*
 * Drives the lab report tab of the main screen for a patient with a record number, a guest, and a
 * patient without one. Reports come from the server after setup, so the tests wait on the report
 * list's adapter count. A patient without a barcode gets a dialog that starts the scan screen for
 * a result, with requester "labReport" and request code 1. The barcode in that result is trimmed
 * and stored in UserInfoManager, and the list then reloads. Pulling the list when nothing is new
 * offers the same scan path for changing the barcode.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dortalor.util.HttpConnectionManager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class LabReportFragmentTest extends AppTestBase {

	@Test
	public void patientSeesReportsAndTheUnreadOneIsMarkedReadOnTheServer() {
		storePatient(1, "张三", "10000001");
		Med2MainActivity activity = Robolectric.buildActivity(Med2MainActivity.class).setup().get();

		// Three rows is the number of reports patient 1 has on the server; reportRows leaves out
		// the pull-to-refresh header and footer.
		waitFor(() -> reportRows(activity) == 3);
		// findViewById returns the first match in the tree, which is the top row's WebView; it is
		// expected to have loaded report 1's page.
		WebView first = (WebView) list(activity).getRefreshableView().findViewById(R.id.report_content);
		assertEquals("http://med-server.example/files/report1.html", shadowOf(first).getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.found_no_report).getVisibility());
		// No barcode dialog appears for a patient who already has a record number.
		assertNull(ShadowDialog.getLatestDialog());
		// Reads the status back from the server itself, so the check covers the update reaching
		// the server and not only the change on screen.
		waitFor(() -> statusOnServer(1, 1) == MedConst.REPORT_READ);
		// Marking the report read neither drops nor adds rows.
		assertEquals(3, reportRows(activity));
	}

	@Test
	public void guestSeesOnlyTheGuestLine() {
		Med2MainActivity activity = Robolectric.buildActivity(Med2MainActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.guest_line).getVisibility());
		// INVISIBLE, not GONE: the list keeps its place in the layout while the guest line shows.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pull_refresh_list).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void patientWithoutBarcodeIsOfferedAScanWhoseResultIsStoredOnTheServer() {
		storePatient(2, "李四", "");
		Med2MainActivity activity = Robolectric.buildActivity(Med2MainActivity.class).setup().get();

		// The barcode dialog is shown during setup, so it is already the latest dialog without any
		// click.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shows(dialog.getWindow().getDecorView(), activity.getString(R.string.no_barcode)));
		// clickAndGetScan also checks that the OK button started the scan screen for a result,
		// with the labReport requester.
		IntentForResult scan = clickAndGetScan(activity, dialog, R.id.button_ok);
		assertFalse(dialog.isShowing());

		// The spaces around the scanned code are removed before it is stored, as the next
		// assertion shows.
		Intent result = new Intent().putExtra("requester", "labReport").putExtra("barcode", " 10000001 ");
		// receiveResult pairs the result with the pending scan intent, so it reaches
		// onActivityResult with request code 1.
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result);

		assertEquals("10000001", UserInfoManager.getInstance(activity).getBarCode());
		waitFor(() -> reportRows(activity) == 3);
	}

	@Test
	public void scanScreensManualInputStoresTheTypedBarcode() {
		storePatient(2, "李四", "");
		Med2MainActivity activity = Robolectric.buildActivity(Med2MainActivity.class).setup().get();
		IntentForResult scan = clickAndGetScan(activity, ShadowDialog.getLatestDialog(), R.id.button_ok);

		// 1 is the scan screen's "type it by hand"
		shadowOf(activity).receiveResult(scan.intent, 1, new Intent().putExtra("requester", "labReport"));
		// The manual-input result code opens a second dialog, which is now the latest one.
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.input_barcode)).setText("10000001");
		input.findViewById(R.id.button_ok).performClick();

		assertFalse(input.isShowing());
		assertEquals("10000001", UserInfoManager.getInstance(activity).getBarCode());
		waitFor(() -> reportRows(activity) == 3);
	}

	@Test
	public void cancelledDialogsAndOtherRequestersLeaveTheBarcodeUnset() {
		storePatient(2, "李四", "");
		Med2MainActivity activity = Robolectric.buildActivity(Med2MainActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancel closes the dialog and starts no scan screen.
		dialog.findViewById(R.id.button_cancel).performClick();
		assertFalse(dialog.isShowing());

		// callOnActivityResult sends results straight to the activity, with no started intent
		// needed. One comes from another requester with a valid code and one is cancelled. Neither
		// may change the stored barcode or open a new dialog.
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK,
				new Intent().putExtra("requester", "register").putExtra("barcode", "10000001"));
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("requester", "labReport"));
		assertEquals("", UserInfoManager.getInstance(activity).getBarCode());
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void pullWithNothingNewOffersToChangeTheBarcode() {
		storePatient(1, "张三", "10000001");
		Med2MainActivity activity = Robolectric.buildActivity(Med2MainActivity.class).setup().get();
		waitFor(() -> reportRows(activity) == 3);

		// The server has nothing newer than the three rows, so the pull ends without change; the
		// refresh indicator must have stopped by the time the dialog appears.
		pull(list(activity));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertFalse(list(activity).isRefreshing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("病历号10000001（张三）暂无新的化验报告。如果病历号有误，请更换。",
				((TextView) dialog.findViewById(R.id.content)).getText().toString());

		// The change button on the no-new-report dialog takes the same scan path as the first
		// barcode dialog.
		IntentForResult scan = clickAndGetScan(activity, dialog, R.id.button_change);
		assertFalse(dialog.isShowing());
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("requester", "labReport").putExtra("barcode", "10000002"));
		// Record number 10000002 has four reports on the server, so four rows show that the list
		// reloaded for the new code.
		waitFor(() -> reportRows(activity) == 4);
		assertEquals("10000002", UserInfoManager.getInstance(activity).getBarCode());
	}

	// ---------------------------------------------------------------- helpers

	private static PullToRefreshListView list(Activity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
	}

	/** Report rows the list's adapter gives, without the pull-to-refresh header and footer. */
	private static int reportRows(Activity activity) {
		// Returns 0 while no adapter is set, so it can be polled right after setup. The ListView's
		// adapter count includes the header and footer the pull-to-refresh library adds, so those
		// are subtracted.
		ListView lv = list(activity).getRefreshableView();
		if (lv.getAdapter() == null) {
			return 0;
		}
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Drags the list down past its header and lets go, as a finger pulling it does. */
	private static void pull(View v) {
		// Every event uses the same timestamp. The finger goes down at y 10 and moves to y 610 in
		// 20-pixel steps, which drags the list about 600 pixels, far enough that letting go starts
		// a refresh.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Steps of 30, 50, up to 610 give 30 move events, so the list sees a gradual drag rather
		// than one jump.
		for (int y = 30; y <= 610; y += 20) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 610, 0));
		// Idling the main looper runs the callbacks that the release and the refresh post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static IntentForResult clickAndGetScan(Activity activity, Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		// Every scan launch must name Med2ScanCodeActivity, carry requester labReport and use
		// request code 1; the tests later send their results back against that intent.
		assertEquals(Med2ScanCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals("labReport", scan.intent.getStringExtra("requester"));
		assertEquals(1, scan.requestCode);
		return scan;
	}

	private static boolean shows(View v, String text) {
		// Depth-first search of the view tree for a TextView with exactly this text; it is used on
		// the dialog's decor view, so the match does not depend on a view id.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		// The instanceof test in the loop condition ends the loop at once for a view that has no
		// children.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** The report's status as the server has it, asked as the app asks. */
	private static int statusOnServer(int patId, int reportId) {
		try {
			// Builds a get_labreport query for the patient with status -1 and scans the reply's
			// result array for the report id.
			JSONObject q = new JSONObject().put("_operation", "patient").put("sub", "get_labreport")
					.put("pat_id", patId).put("status", -1);
			JSONArray reports = HttpConnectionManager.doPostJson(q).obj.optJSONArray("result");
			for (int i = 0; reports != null && i < reports.length(); i++) {
				if (reports.getJSONObject(i).getInt("id") == reportId) {
					return reports.getJSONObject(i).getInt("status");
				}
			}
			// -1 means the report was not in the reply or the reply had no result array. Any
			// network or JSON failure is rethrown unchecked, so the waitFor lambda can call this
			// method.
			return -1;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
