/*
 * Tests MedRetrievePassword. The login screen's forget-password button passes the typed user name,
 * and the screen asks the server for an SMS code for the mobile it holds for that user. Two
 * matching new passwords and the right code reset the password and return to login. Local checks
 * on matching, length and code length answer with toasts and open no processing dialog, while a
 * wrong code is refused by the server.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RetrievePasswordTest extends AppTestBase {
	/**
	 * Kept in a field so tearDown can stop the countdown of the screen under test.
	 */
	private MedRetrievePassword activity;

	@After
	public void tearDown() {
		stopCountdown(activity);
	}

	@Test
	public void resetWithSmsCodeGoesBackToLogin() {
		Med2LoginActivity login = Robolectric.setupActivity(Med2LoginActivity.class);
		((EditText) login.findViewById(R.id.username)).setText("zhangsan");
		click(login, R.id.button_forget_password);
		// Built from the intent the login screen started, so it carries the user name extra.
		activity = Robolectric.buildActivity(MedRetrievePassword.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
		assertEquals("zhangsan", ((TextView) activity.findViewById(R.id.username)).getText().toString());

		// No mobile is typed: the code goes to the number the server holds for the user, which the
		// test reads back below.
		click(activity, R.id.get_verification_code);
		assertFalse(activity.findViewById(R.id.get_verification_code).isEnabled());
		waitFor(() -> activity.getString(R.string.verification_code_sent).equals(ShadowToast.getTextOfLatestToast()));
		set(R.id.verification_code, server.lastCode("13800000001"));
		set(R.id.editTextPassword, "abcdefg");
		set(R.id.editTextConfirmPassword, "abcdefg");
		click(activity, R.id.submit_new_password);
		// The reset answers asynchronously, so the test waits for the login screen to be started.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Med2LoginActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(activity.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void submitChecksPasswordsMatchLengthAndCodeLength() {
		// Supplies the same username extra the login screen passes.
		Intent intent = new Intent().putExtra("username", "zhangsan");
		activity = Robolectric.buildActivity(MedRetrievePassword.class, intent).setup().get();
		set(R.id.verification_code, "1234");

		set(R.id.editTextPassword, "abcdefg");
		set(R.id.editTextConfirmPassword, "abcdefh");
		click(activity, R.id.submit_new_password);
		// Mismatched passwords are caught first, even with a valid-length code.
		assertEquals(activity.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());

		set(R.id.editTextPassword, "abcde");
		set(R.id.editTextConfirmPassword, "abcde");
		click(activity, R.id.submit_new_password);
		// Five characters fail the six-character minimum.
		assertEquals(activity.getString(R.string.password_minlength_6), ShadowToast.getTextOfLatestToast());

		set(R.id.editTextPassword, "abcdefg");
		set(R.id.editTextConfirmPassword, "abcdefg");
		set(R.id.verification_code, "12345");
		click(activity, R.id.submit_new_password);
		// A five-digit code is refused locally, while the four-digit 0000 in the next test reaches
		// the server.
		assertEquals(activity.getString(R.string.please_input_verification_code), ShadowToast.getTextOfLatestToast());
		// No processing dialog means no request went out for any of the three cases.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void wrongCodeIsRefused() {
		Intent intent = new Intent().putExtra("username", "zhangsan");
		activity = Robolectric.buildActivity(MedRetrievePassword.class, intent).setup().get();
		set(R.id.verification_code, "0000");
		set(R.id.editTextPassword, "abcdefg");
		set(R.id.editTextConfirmPassword, "abcdefg");
		click(activity, R.id.submit_new_password);

		// The server refuses the code; the failure toast shows and the screen stays open.
		waitFor(() -> activity.getString(R.string.change_password_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
	}

	private void set(int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}
}
