/*
 * Drives the settings tab of a Robolectric-built main screen by clicking real views and running
 * the main looper by hand, then checks toasts, field errors, dialogs, started intents and the
 * download manager. openSettings must run first in every test, because it sets activity and
 * settings and puts a recording handler in front of the activity's own, so a test can wait for a
 * reply code to appear in replies. Every view lookup goes through the container fragment's current
 * view, so the same helpers keep working after the container switches to another screen. Tests
 * that need a logged-in patient call storePatient before openSettings; the guest test skips it.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings tab of the main screen (pager position 2) and the screens its container switches
 * to, against the server's stand-in.
 */
public class SettingsTest extends AppTestBase {
	/**
	 * Set by openSettings; a test that reads it before then gets null.
	 */
	private Med2MainActivity activity;
	private Med2SettingFragmentContainer settings;
	/** The codes of the replies the controller has handed to the main screen. */
	private final List<Integer> replies = new CopyOnWriteArrayList<>();

	/** Builds the main screen, records the replies passing to it and opens the settings tab. */
	private void openSettings() {
		// setup() takes the activity through create, start and resume, so its views and tab widget
		// exist before they are looked up.
		activity = Robolectric.buildActivity(Med2MainActivity.class).setup().get();
		// The activity's own handler is kept before the controller's is replaced, so the wrapper
		// below can still pass every message on to the screen.
		final Handler ui = activity.getUiHandler();
		// The wrapper is bound to the main looper, so a reply is recorded and handled only when
		// that looper is run, as idle() does.
		MedController.getInstance(activity).setUIHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(msg.what);
				// dispatchMessage calls the screen's handler at once, in the same turn, so the
				// reply is recorded and acted on together and the screen never sees it late.
				ui.dispatchMessage(msg);
			}
		});
		ViewGroup tabs = activity.findViewById(R.id.tabWidget);
		assertTrue(tabs.getChildAt(2).performClick());
		// The tab click only queues the fragment switch; idling runs it, so the container is
		// attached before the fragments are searched.
		idle();
		// If no fragment matches, settings stays null and the first view() call fails with a
		// NullPointerException; with several matches the last one wins.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof Med2SettingFragmentContainer) {
				settings = (Med2SettingFragmentContainer) f;
			}
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T view(int id) {
		// The lookup returns null for an id that the current screen lacks, which
		// aboutUsOpensItsPage relies on to show the list has been replaced.
		return settings.getView().findViewById(id);
	}

	private void tap(int id) {
		// performClick returns true only when a click listener ran, so this also proves the view
		// is wired, and idle() then runs whatever the click posted.
		assertTrue(view(id).performClick());
		idle();
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	private static String string(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	private static String toast() {
		// Null when no toast has been shown in this test, which emptyAdviceIsRefused checks.
		return ShadowToast.getTextOfLatestToast();
	}

	private static void tapInDialog(Dialog dialog, int id) {
		assertTrue(dialog.findViewById(id).performClick());
		idle();
	}

	/** In edit mode: a new name and ID, then save with this password in the dialog. */
	private Dialog saveProfileWithPassword(String password) {
		type(R.id.editTextName, "张三丰");
		type(R.id.editID, "110101199001011234");
		// In edit mode the right button is the finish button, and tapping it opens the password
		// dialog instead of saving at once.
		tap(R.id.navigation_right_button);
		// Taken right after the tap, so it is the dialog that tap opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		tapInDialog(dialog, R.id.button_ok);
		return dialog;
	}

	private void openPersonalInfo() {
		storePatient(1, "张三", "10000001");
		openSettings();
		tap(R.id.personal_info);
		// The name field is filled only when the profile query answers, so the test waits for it
		// before reading the other fields.
		waitFor(() -> "张三".equals(((EditText) view(R.id.editTextName)).getText().toString()));
	}

	// ------------------------------------------------------------------ personal info

	@Test
	public void personalInfoLoadsEditsAndSavesWithPassword() {
		openPersonalInfo();
		assertEquals("zhangsan", ((EditText) view(R.id.editTextUserName)).getText().toString());
		assertEquals("10000001", ((EditText) view(R.id.editRecordId)).getText().toString());
		// The form is read-only until the right button switches it to edit mode.
		assertFalse(view(R.id.editTextName).isEnabled());

		tap(R.id.navigation_right_button);
		assertTrue(view(R.id.editTextName).isEnabled());
		assertEquals(string(R.string.finish), ((TextView) view(R.id.navigation_right_button)).getText().toString());
		Dialog dialog = saveProfileWithPassword("123456");
		// The dialog closes and the form returns to read-only as soon as OK is tapped, before the
		// server answers.
		assertFalse(dialog.isShowing());
		assertFalse(view(R.id.editTextName).isEnabled());
		waitFor(() -> string(R.string.update_profile_success).equals(toast()));
		// The locally stored name changes only after the success reply, which the toast above
		// confirms.
		assertEquals("张三丰", UserInfoManager.getInstance(activity).getName());

		// Back to the settings list and in again: the server holds the saved profile.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Runs the back navigation so the settings list is showing again before personal_info is
		// tapped.
		idle();
		tap(R.id.personal_info);
		waitFor(() -> "张三丰".equals(((EditText) view(R.id.editTextName)).getText().toString()));
		assertEquals("110101199001011234", ((EditText) view(R.id.editID)).getText().toString());
	}

	@Test
	public void personalInfoRefusesAnIdUnder15Characters() {
		openPersonalInfo();
		tap(R.id.navigation_right_button);
		// Fourteen characters, one short of 15, so the ID check rejects it before any password
		// dialog is built.
		type(R.id.editID, "11010119900101");
		Dialog before = ShadowDialog.getLatestDialog();
		tap(R.id.navigation_right_button);

		assertEquals(string(R.string.please_input_correct_id), toast());
		// The latest dialog is still the one from before, which proves no new dialog opened.
		assertEquals(before, ShadowDialog.getLatestDialog());
		// The form stays in edit mode, so the user can correct the ID.
		assertTrue(view(R.id.editTextName).isEnabled());
	}

	@Test
	public void personalInfoWithAWrongPasswordFailsAndReloads() {
		openPersonalInfo();
		tap(R.id.navigation_right_button);
		// The server rejects the wrong password, so the screen shows process_failed and reloads
		// the stored profile.
		saveProfileWithPassword("wrong");

		waitFor(() -> string(R.string.process_failed).equals(toast()));
		waitFor(() -> "张三".equals(((EditText) view(R.id.editTextName)).getText().toString()));
		// The ID field goes back to the stored value, not the one typed during editing.
		assertEquals("110108198506150011", ((EditText) view(R.id.editID)).getText().toString());
		// The local name is untouched because no save succeeded.
		assertEquals("张三", UserInfoManager.getInstance(activity).getName());
	}

	@Test
	public void personalInfoScanFillsTheRecordField() {
		openPersonalInfo();
		tap(R.id.navigation_right_button);
		tap(R.id.iconScan);

		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals(Med2ScanCodeActivity.class.getName(), scan.getComponent().getClassName());
		// The requester extra is what routes the scan result back to this form, so the result must
		// carry the same value.
		assertEquals("personalInfo", scan.getStringExtra("requester"));
		// The barcode has spaces around it; the form trims them, so " 10000002 " becomes
		// "10000002".
		Intent result = new Intent().putExtra("barcode", " 10000002 ").putExtra("requester", "personalInfo");
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
		idle();

		assertEquals("10000002", ((EditText) view(R.id.editRecordId)).getText().toString());
		// Focus moves to the record field so the scanned value can be checked or edited.
		assertTrue(view(R.id.editRecordId).hasFocus());
	}

	// ------------------------------------------------------------------ about us, share

	@Test
	public void aboutUsOpensItsPage() {
		storePatient(1, "张三", "10000001");
		openSettings();
		tap(R.id.about_us);

		assertEquals(string(R.string.about_us), ((TextView) view(R.id.navigation_title)).getText().toString());
		// personal_info belongs to the settings list, so finding no such view shows the about page
		// has replaced the list.
		assertNull(view(R.id.personal_info));
	}

	@Test
	public void shareOpensTheSystemShareSheet() {
		storePatient(1, "张三", "10000001");
		openSettings();
		tap(R.id.share);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The share text reaches the system chooser wrapped in a single ACTION_SEND intent, which
		// is checked below.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("蘑菇医生 http://share.example/app/", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// ------------------------------------------------------------------ change password

	private void openUpdatePassword() {
		storePatient(1, "张三", "10000001");
		openSettings();
		tap(R.id.updatePassword);
	}

	/** Submits the three fields and gives the errors they then show (old, new, confirmed). */
	private List<CharSequence> submitPasswords(String old, String neu, String confirmed) {
		int[] fields = {R.id.editOldPassword, R.id.editNewPassword, R.id.editConfirmedPassowrd};
		String[] texts = {old, neu, confirmed};
		for (int i = 0; i < 3; i++) {
			type(fields[i], texts[i]);
			((EditText) view(fields[i])).setError(null);
		}
		tap(R.id.button_ok);
		List<CharSequence> errors = new ArrayList<>();
		for (int field : fields) {
			errors.add(((EditText) view(field)).getError());
		}
		return errors;
	}

	@Test
	public void changePasswordTellsTheServersAnswer() {
		openUpdatePassword();
		submitPasswords("123456", "abcdef", "abcdef");
		waitFor(() -> string(R.string.password_changed).equals(toast()));
	}

	@Test
	public void changePasswordChecksInOrder() {
		openUpdatePassword();
		// Checks stop at the first failure: here the blank old password is flagged even though the
		// new one is short and does not match.
		assertEquals(Arrays.asList(string(R.string.pin_code_err), null, null), submitPasswords(" ", "abc", "abd"));
		// Same old and new password is caught before the mismatch with the confirmed one.
		assertEquals(Arrays.asList(null, string(R.string.password_no_change), null),
				submitPasswords("123456", "123456", "abd"));
		// The mismatch is caught before the length check, since "abc" is also too short.
		assertEquals(Arrays.asList(null, null, string(R.string.password_not_match)),
				submitPasswords("123456", "abc", "abd"));
		// With new and confirmed both "abc", only the minimum-length rule, six characters, is left
		// to fail.
		assertEquals(Arrays.asList(null, string(R.string.password_minlength_6), null),
				submitPasswords("123456", "abc", "abc"));
		// None of the four rejected submits reached the server, so no UPDATE_PASSWORD reply was
		// recorded.
		assertFalse(replies.contains(MedController.UPDATE_PASSWORD));
	}

	@Test
	public void changePasswordWithAWrongOldPasswordFails() {
		openUpdatePassword();
		submitPasswords("wrong1", "abcdef", "abcdef");
		waitFor(() -> string(R.string.process_failed).equals(toast()));
	}

	// ------------------------------------------------------------------ update check

	/** Checks for an update and clicks the download button of the update dialog it opens. */
	private void checkForUpdateAndDownload(Fragment previous) {
		tap(R.id.upgrade_check);
		// Waiting for a fragment other than previous keeps the dialog left over from an earlier
		// check from being taken for the new one.
		waitFor(() -> updateDialog() != null && updateDialog() != previous);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) updateDialog()).getDialog();
		assertTrue(dialog.isShowing());
		// The positive button queues a download, reports one in progress, or starts the installer,
		// depending on the status the download manager gives for the stored download id.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Fragment updateDialog() {
		// The update dialog lives in the container's child fragment manager under the tag
		// "app-update".
		return settings.getChildFragmentManager().findFragmentByTag("app-update");
	}

	@Test
	public void updateCheckOffersTheNewerVersionAndDownloadsIt() {
		storePatient(1, "张三", "10000001");
		openSettings();
		checkForUpdateAndDownload(null);

		ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, dm.getRequestCount());
		// The download id saved in preferences must name the request that was queued.
		DownloadManager.Request request = dm.getRequest(PreferenceWrapper.getInstance().getAppDownloadId(activity));
		assertEquals("http://med-server.example/files/patient-2.apk", shadowOf(request).getUri().toString());

		// While it downloads, the button says so and queues nothing more.
		shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
		checkForUpdateAndDownload(updateDialog());
		// While the status is running, the button only shows a toast and leaves the queue as it
		// is.
		assertEquals("正在下载", toast());
		assertEquals(1, dm.getRequestCount());

		// Once the apk is downloaded, the same button offers to install it.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		checkForUpdateAndDownload(updateDialog());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer opens the file the download manager wrote, and no new request is added.
		assertEquals(shadowOf(request).getDestination(), install.getData());
		assertEquals(1, dm.getRequestCount());

		// A download that failed is asked for again, with no installer on a missing file.
		shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
		checkForUpdateAndDownload(updateDialog());
		// For a failed download no installer starts; the request is queued again, making two in
		// all.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(2, dm.getRequestCount());
	}

	@Test
	public void updateCheckWithNothingNewerSaysSo() {
		storePatient(1, "张三", "10000001");
		openSettings();
		// Raising the installed versionCode leaves the server with nothing newer, so it answers
		// failure and the screen says no update is available.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
		tap(R.id.upgrade_check);
		waitFor(() -> string(R.string.no_update_available).equals(toast()));
		// No update dialog is created in this case.
		assertNull(updateDialog());
	}

	// ------------------------------------------------------------------ advice

	@Test
	public void adviceIsSentThankedAndCleared() {
		storePatient(1, "张三", "10000001");
		openSettings();
		tap(R.id.user_advice);
		type(R.id.editAdvice, "挂号很方便");
		type(R.id.editEmail, "a@b.c");
		tap(R.id.button_ok);

		// The thank-you toast and the cleared fields appear right away, before the server has
		// answered.
		assertEquals(string(R.string.favor_finished), toast());
		assertEquals("", ((EditText) view(R.id.editAdvice)).getText().toString());
		assertEquals("", ((EditText) view(R.id.editEmail)).getText().toString());
		waitFor(() -> replies.contains(MedController.SUBMIT_USER_ADVICE));
		// After the SUBMIT_USER_ADVICE reply arrives, the latest toast is still the thank-you one.
		assertEquals(string(R.string.favor_finished), toast());
	}

	@Test
	public void emptyAdviceIsRefused() {
		storePatient(1, "张三", "10000001");
		openSettings();
		tap(R.id.user_advice);
		type(R.id.editAdvice, "  ");
		tap(R.id.button_ok);

		// Whitespace-only advice counts as empty, so it is refused with a field error and no
		// toast.
		assertEquals(string(R.string.user_advice_empty), ((EditText) view(R.id.editAdvice)).getError());
		assertNull(toast());
	}

	// ------------------------------------------------------------------ logout, guest

	@Test
	public void logoutClearsThePatientAndClosesEveryScreen() {
		storePatient(1, "张三", "10000001");
		// A second activity opened before logout shows that logout finishes every open screen, not
		// only the main one.
		Activity other = Robolectric.buildActivity(MedPasswordChangeActivity.class).setup().get();
		openSettings();
		tap(R.id.logout);
		tapInDialog(ShadowDialog.getLatestDialog(), R.id.button_ok);

		// The stored pat_id becomes 0; the -1 default would show up only if the key were missing
		// altogether.
		assertEquals(0, activity.getSharedPreferences("pocket_doctor", Context.MODE_PRIVATE).getInt("pat_id", -1));
		assertTrue(activity.isFinishing());
		assertTrue(other.isFinishing());
		// Opening the app again finds no patient: the login form.
		assertNotNull(Robolectric.setupActivity(Med2LoginActivity.class).findViewById(R.id.username));
	}

	@Test
	public void guestCannotOpenPatientRowsAndMayRegister() {
		// No patient was stored, so the tab opens in guest mode.
		openSettings();
		assertFalse(view(R.id.personal_info).isClickable());
		assertFalse(view(R.id.updatePassword).isClickable());
		assertFalse(view(R.id.user_advice).isClickable());
		assertEquals(View.VISIBLE, view(R.id.guest_register).getVisibility());

		tap(R.id.guest_register);
		Intent register = shadowOf(activity).getNextStartedActivity();
		assertEquals(MedRegisterActivity.class.getName(), register.getComponent().getClassName());
		// Registering starts the register screen and finishes the main one.
		assertTrue(activity.isFinishing());
	}
}
