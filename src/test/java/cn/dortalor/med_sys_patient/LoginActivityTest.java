/*
 * Exercises the login activity: the form shown to a guest, the cover page shown before the main
 * screen, and every way out of the form. A stored patient, a successful login or a guest login
 * swaps the form for a cover page with the app icon. After two seconds of main-looper time the
 * main screen starts and the login activity finishes. For a patient, the three MedService fetches
 * also start and a repeating alarm is set. Failed logins, blank fields and the guest quick search
 * are answered with toasts or alert dialogs. Some tests post crafted replies to the activity's
 * mUiHandler to check how incomplete server answers are handled.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void launcherShowsLoginFormToAGuest() {
		Med2LoginActivity activity = Robolectric.setupActivity(Med2LoginActivity.class);
		assertNotNull(activity.findViewById(R.id.username));
		// The password field must be exactly an EditText, not a subclass.
		assertEquals(EditText.class, activity.findViewById(R.id.password).getClass());
	}

	@Test
	public void loggedInPatientSeesCoverPageThenMainScreenWithServiceAndAlarm() {
		storePatient(1, "张三", "10000001");
		Med2LoginActivity activity = Robolectric.setupActivity(Med2LoginActivity.class);
		// With a patient stored, the cover page is already up after setup, without any click.
		assertTrue(showsCoverPage(activity));

		Application app = RuntimeEnvironment.getApplication();
		// The services are started in exactly this order: report, health tip, updated order.
		for (String action : new String[] {MedService.ACTION_GET_REPORT, MedService.ACTION_GET_HEALTH_TIP,
				MedService.ACTION_GET_UPDATED_ORDER}) {
			Intent service = shadowOf(app).getNextStartedService();
			assertEquals(MedService.class.getName(), service.getComponent().getClassName());
			assertEquals(action, service.getAction());
		}
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm repeats every two hours, that is 2 * 60 * 60 * 1000 = 7,200,000 ms, and its
		// PendingIntent targets MedAlarmReceiver.
		assertEquals(2 * 60 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(MedAlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Nothing has started before the delay; idling the main looper for two seconds of its
		// clock runs the delayed start of the main screen.
		assertNull(shadowOf(activity).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertStartedMainScreen(activity);
	}

	@Test
	public void loginWithSeededPatientStoresUserInfoAndOpensMainScreen() {
		Med2LoginActivity activity = Robolectric.setupActivity(Med2LoginActivity.class);
		logIn(activity, "zhangsan", "123456");
		assertTrue(showsCoverPage(activity));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The login reply comes from the server and does not arrive at once, so the started
		// activity is polled for even after the delay.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertStartedMainScreen(activity);
		// Read back as the next start of the app does.
		ReflectionHelpers.setStaticField(UserInfoManager.class, "mUserInfoManager", null);
		UserInfoManager info = UserInfoManager.getInstance(activity);
		assertEquals(1, info.getPatientID());
		assertEquals("张三", info.getName());
		assertEquals("10000001", info.getBarCode());
		// A positive session id shows that the session from the login reply was kept.
		assertTrue(info.getSessionId() > 0);
		// A login through the form also starts the service fetches.
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void wrongPasswordToastsAndShowsTheFormAgain() throws Exception {
		Med2LoginActivity activity = Robolectric.setupActivity(Med2LoginActivity.class);
		logIn(activity, "zhangsan", "wrong");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The form is shown again after the failed reply, so the username field is polled for.
		waitFor(() -> activity.findViewById(R.id.username) != null);

		assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A failed login leaves the user a guest.
		assertTrue(UserInfoManager.getInstance(activity).isGuest());

		// A reply that says success but holds no patient fails the same way.
		ShadowToast.reset();
		// Posting the LOGIN message straight to the handler skips the server, so the reply can
		// hold success true and no patient fields.
		activity.mUiHandler.obtainMessage(MedController.LOGIN, 0, 0, new JSONObject().put("success", true)).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertNotNull(activity.findViewById(R.id.username));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void emptyNameOrPasswordToastsWithoutLeavingTheForm() {
		Med2LoginActivity activity = Robolectric.setupActivity(Med2LoginActivity.class);
		// A single space is rejected just like empty input.
		logIn(activity, "zhangsan", " ");
		assertEquals(activity.getString(R.string.emptynameorpassword), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		logIn(activity, "", "123456");
		assertEquals(activity.getString(R.string.emptynameorpassword), ShadowToast.getTextOfLatestToast());
		// Neither attempt leaves the form.
		assertNotNull(activity.findViewById(R.id.username));
	}

	@Test
	public void guestEntersMainScreenAsGuest() {
		Med2LoginActivity activity = Robolectric.setupActivity(Med2LoginActivity.class);
		// Guest login takes the same cover-page path, without any server call.
		click(activity, R.id.button_guest_login);
		assertTrue(showsCoverPage(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertStartedMainScreen(activity);
		// A guest's patient id is MedConst.INVALID_PAT_ID.
		assertEquals(MedConst.INVALID_PAT_ID, UserInfoManager.getInstance(activity).getPatientID());
	}

	@Test
	public void guestQuickSearchShowsRegisteredUnregisteredAndNotFound() throws Exception {
		Med2LoginActivity activity = Robolectric.setupActivity(Med2LoginActivity.class);

		// A registered record number is answered with the patient's user name and no offer to
		// register.
		assertEquals("找到患者张三，已注册，用户名为zhangsan。", guestSearch(activity, "10000001"));

		// The spaces around the record number are removed before the search, as the reply names
		// 10000002.
		String unregistered = guestSearch(activity, " 10000002 ");
		assertEquals("找到患者王五（病历号10000002），尚未注册。现在注册吗？", unregistered);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the offer to register opens the registration screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MedRegisterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// An unknown record number gets the not-found message with an offer to register.
		assertEquals("没有找到病历号为99999999的患者。现在注册吗？", guestSearch(activity, "99999999"));

		// A reply without the patient's fields is answered as not found.
		AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
		// A GET_GUEST_LAB_REPORT reply whose result object is empty is posted straight to the
		// handler.
		activity.mUiHandler.obtainMessage(MedController.GET_GUEST_LAB_REPORT, new JSONObject().put("success", true).put("result", new JSONObject()))
				.sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity must open a new not-found dialog rather than leave the earlier one as the
		// latest.
		assertNotSame(notFound, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("没有找到病历号为99999999的患者。现在注册吗？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void blankGuestSearchClosesTheDialogWithoutSearching() {
		Med2LoginActivity activity = Robolectric.setupActivity(Med2LoginActivity.class);
		click(activity, R.id.button_guest_quick_search);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.editUserInput)).setText("   ");
		// A blank entry dismisses the input dialog and runs no search, so no progress or result
		// dialog follows and the input stays the latest dialog.
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(input.isShowing());
		assertSame(input, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void forgottenPasswordLinkNeedsAUserNameAndPassesIt() {
		Med2LoginActivity activity = Robolectric.setupActivity(Med2LoginActivity.class);
		click(activity, R.id.button_forget_password);
		// With the user name empty, the link only shows a toast and starts nothing.
		assertEquals(activity.getString(R.string.emptyusername), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		((EditText) activity.findViewById(R.id.username)).setText(" zhangsan ");
		click(activity, R.id.button_forget_password);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MedRetrievePassword.class.getName(), started.getComponent().getClassName());
		// The spaces around the name are removed before it is passed as the username extra.
		assertEquals("zhangsan", started.getStringExtra("username"));
	}

	@Test
	public void registerLinkOpensRegistration() {
		Med2LoginActivity activity = Robolectric.setupActivity(Med2LoginActivity.class);
		click(activity, R.id.button_register);
		assertEquals(MedRegisterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static void logIn(Med2LoginActivity activity, String name, String password) {
		((EditText) activity.findViewById(R.id.username)).setText(name);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		// Sets both fields even when a value is empty, so each call replaces what the previous
		// call typed.
		click(activity, R.id.button_login);
	}

	/** Types the record id into the quick search dialog, confirms, and returns the result's message. */
	private static String guestSearch(Med2LoginActivity activity, String recordId) {
		click(activity, R.id.button_guest_quick_search);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.editUserInput)).setText(recordId);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// ProgressDialog is an AlertDialog too, so the wait skips both the input dialog and the
		// progress dialog shown during the search, and stops at the result dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != input
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(result.isShowing());
		return shadowOf(result).getMessage().toString();
	}

	/** The cover page is the screen with the app's icon in place of the form. */
	private static boolean showsCoverPage(Med2LoginActivity activity) {
		// The first child of android.R.id.content is the activity's layout root. Its own first
		// child must be an ImageView made from icon_2, and the login form must be gone.
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		View first = root.getChildAt(0);
		return activity.findViewById(R.id.username) == null && first instanceof ImageView
				&& shadowOf(((ImageView) first).getDrawable()).getCreatedFromResId() == R.drawable.icon_2;
	}

	private static void assertStartedMainScreen(Med2LoginActivity activity) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Med2MainActivity.class.getName(), started.getComponent().getClassName());
		// The login activity finishes itself once it has started the main screen.
		assertTrue(activity.isFinishing());
	}
}
