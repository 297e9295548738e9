/*
 * Tests MedRegisterActivity: the user fills user name, passwords and real name, gets the record id
 * from Med2ScanCodeActivity or types it, picks a birth date, asks for an SMS code for an
 * eleven-digit mobile and creates the account. Success opens the main screen and leaves the new
 * patient in UserInfoManager. The form is checked on the screen in a fixed order before anything
 * is sent, and a user name is checked with the server when its field loses focus. Asking for a
 * code disables the button and mobile field and starts a countdown, which tearDown stops.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RegisterActivityTest extends AppTestBase {
	/**
	 * Kept in a field so tearDown can reach whichever screen the test built.
	 */
	private MedRegisterActivity activity;

	@After
	public void tearDown() {
		// Stops the code countdown a test may have started, so no timer from this screen keeps
		// running after the test.
		stopCountdown(activity);
	}

	@Test
	public void createAccountWithScannedRecordIdAndSmsCodeOpensMainScreen() {
		activity = Robolectric.setupActivity(MedRegisterActivity.class);
		fill("wangwu", "abcdef", "abcdef", "王五");
		scanRecordId("10000002");
		// The scanner's result lands in the record id field.
		assertEquals("10000002", text(R.id.editRecordId));

		click(activity, R.id.TextViewBirth);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's month is zero-based, so 2 shows as the third month.
		picker.updateDate(1990, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the date callback the positive button posted; the field then shows year-month-day
		// with a trailing space.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1990-03-05 ", text(R.id.TextViewBirth));

		// The code is whatever the server recorded for that mobile, so the test needs no fixed
		// code.
		String code = requestCode("13900000003");
		set(R.id.verification_code, code);
		click(activity, R.id.buttonCreateAccount);
		// Registration answers asynchronously; peek waits for the started activity without taking
		// it, so the next assertion can still read it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		assertEquals(Med2MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(activity.getString(R.string.register_succeed), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		UserInfoManager info = UserInfoManager.getInstance(activity);
		// The test expects the server to hand out patient id 3 to the new account.
		assertEquals(3, info.getPatientID());
		assertEquals("王五", info.getName());
		assertEquals("10000002", info.getBarCode());
	}

	@Test
	public void takenUserNameIsMarkedWhenTheFieldLosesFocusAndHoldsBackTheRegistration() {
		activity = Robolectric.setupActivity(MedRegisterActivity.class);
		EditText userName = (EditText) activity.findViewById(R.id.editTextUserName);
		// Giving the password field focus takes it from the user name field, which starts the
		// server check.
		userName.requestFocus();
		userName.setText("zhangsan");
		activity.findViewById(R.id.editTextPassword).requestFocus();
		waitFor(() -> userName.getError() != null);
		assertEquals(activity.getString(R.string.username_registered), userName.getError().toString());

		// Create account asks again and is refused; changing the name then sends nothing by itself.
		fill("zhangsan", "abcdef", "abcdef", "王五");
		set(R.id.editRecordId, "10000002");
		set(R.id.verification_code, "1234");
		// Cleared by hand so the wait below only passes when create account sets the error again.
		userName.setError(null);
		click(activity, R.id.buttonCreateAccount);
		waitFor(() -> userName.getError() != null);
		userName.setText("wangwu");
		activity.findViewById(R.id.editTextPassword).requestFocus();
		// Leaving the field with a free name clears the error.
		waitFor(() -> userName.getError() == null);
		// No processing dialog was ever shown, so create account never sent a registration.
		assertNull("no registration is sent", ShadowDialog.getLatestDialog());
	}

	@Test
	public void verificationCodeNeedsAnElevenDigitMobileAndCountsDown() {
		activity = Robolectric.setupActivity(MedRegisterActivity.class);
		fill("wangwu", "abcdef", "abcdef", "王五");
		set(R.id.editRecordId, "10000002");
		EditText mobile = (EditText) activity.findViewById(R.id.editMobilenNumber);
		// Ten digits fail the local check: the field is marked and no code is recorded at the
		// server for that number.
		mobile.setText("1390000000");
		click(activity, R.id.get_verification_code);
		assertEquals(activity.getString(R.string.register_username_err), mobile.getError().toString());
		assertNull(server.lastCode("1390000000"));

		mobile.setText("13900000003");
		click(activity, R.id.get_verification_code);
		TextView button = (TextView) activity.findViewById(R.id.get_verification_code);
		// Once the request starts, the button and the mobile field are disabled until the
		// countdown ends.
		assertFalse(button.isEnabled());
		assertFalse(mobile.isEnabled());
		String label = activity.getString(R.string.get_verification_code);
		// The button label becomes the normal label, a newline and the countdown value, which
		// reads 119 early in the count.
		waitFor(() -> button.getText().toString().equals(label + "\n119"));
		waitFor(() -> server.lastCode("13900000003") != null);
	}

	@Test
	public void createAccountChecksFieldsInOrderAndTheCodeLength() {
		activity = Robolectric.setupActivity(MedRegisterActivity.class);
		fill("wangwu", "abcdef", "abcdef", "");
		click(activity, R.id.buttonCreateAccount);
		// An empty real name is reported with a toast before any field is marked.
		assertEquals(activity.getString(R.string.username_password_empty), ShadowToast.getTextOfLatestToast());

		fill("wangwu", "abcdef", "abcdeg", "王五");
		set(R.id.editRecordId, "10000002");
		click(activity, R.id.buttonCreateAccount);
		EditText confirm = (EditText) activity.findViewById(R.id.editTextConfirmPassword);
		// Mismatched passwords mark the confirm field.
		assertEquals(activity.getString(R.string.password_not_match), confirm.getError().toString());

		fill("wangwu", "abcde", "abcde", "王五");
		click(activity, R.id.buttonCreateAccount);
		// The next click clears that error before the checks run again.
		assertNull(confirm.getError());
		EditText password = (EditText) activity.findViewById(R.id.editTextPassword);
		// Five characters fail the six-character minimum, which is marked on the password field.
		assertEquals(activity.getString(R.string.password_minlength_6), password.getError().toString());

		fill("wangwu", "abcdef", "abcdef", "王五");
		set(R.id.verification_code, "123");
		click(activity, R.id.buttonCreateAccount);
		assertNull(password.getError());
		// A three-digit code fails its length check, so no activity starts.
		assertEquals(activity.getString(R.string.please_input_verification_code), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void missingRecordIdOpensTheScannerAndTypingByHandKeepsTheField() {
		activity = Robolectric.setupActivity(MedRegisterActivity.class);
		fill("wangwu", "abcdef", "abcdef", "王五");
		click(activity, R.id.buttonCreateAccount);

		EditText recordId = (EditText) activity.findViewById(R.id.editRecordId);
		// With every earlier field valid, a missing record id marks the field and opens the
		// scanner tagged with requester "register".
		assertEquals(activity.getString(R.string.no_barcode), recordId.getError().toString());
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(Med2ScanCodeActivity.class.getName(), request.getComponent().getClassName());
		assertEquals("register", request.getStringExtra("requester"));

		Med2ScanCodeActivity scanner = Robolectric.buildActivity(Med2ScanCodeActivity.class, request).setup().get();
		click(scanner, R.id.manual_button);
		// The scanner's manual-input result is handed back as onActivityResult would receive it.
		shadowOf(activity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// Manual input focuses the record id field, clears its error and opens no second scanner.
		assertTrue(recordId.hasFocus());
		assertNull(recordId.getError());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Taps the scan icon, shows the scanner's camera the barcode and hands its result back. */
	private void scanRecordId(String barcode) {
		click(activity, R.id.iconScan);
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(Med2ScanCodeActivity.class.getName(), request.getComponent().getClassName());
		Med2ScanCodeActivity scanner = Robolectric.buildActivity(Med2ScanCodeActivity.class, request).setup().get();
		// The camera is reached through the private mCamera field so a frame can be fed to its
		// preview callback.
		Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
		shadowOf(camera).invokePreviewCallback(ScanCodeActivityTest.frameShowing(barcode, camera));
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// The scanner's result intent carries the barcode back to the register screen.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
	}

	/** Asks for a code for the mobile and returns the one the stand-in's SMS gateway sent. */
	private String requestCode(String mobile) {
		set(R.id.editMobilenNumber, mobile);
		click(activity, R.id.get_verification_code);
		// Waits for the sent toast, then reads the code the server recorded for that mobile.
		waitFor(() -> activity.getString(R.string.verification_code_sent).equals(ShadowToast.getTextOfLatestToast()));
		return server.lastCode(mobile);
	}

	private void fill(String userName, String password, String confirm, String name) {
		set(R.id.editTextUserName, userName);
		set(R.id.editTextPassword, password);
		set(R.id.editTextConfirmPassword, confirm);
		set(R.id.editActualName, name);
	}

	private void set(int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
