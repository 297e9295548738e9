/*
 * Tests MedPasswordChangeActivity, which checks its three password fields in a fixed order before
 * sending anything and then asks the server to change the password. The server's reply either
 * closes the screen with a toast, leaves it open without a toast when the current password is
 * wrong, or brings a failure toast when no reply comes. submit fills all three fields and clicks
 * submit; check expects exactly one field to carry the error and the focus.
 */
package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PasswordChangeActivityTest extends AppTestBase {
	/**
	 * Reassigned inside a test, so submit and check always act on the screen currently under test.
	 */
	private Activity activity;

	@Before
	public void open() {
		storePatient(1, "张三", "10000001");
		activity = Robolectric.setupActivity(MedPasswordChangeActivity.class);
	}

	@Test
	public void theServerChangesThePasswordAndTheScreenCloses() {
		// The change succeeds, so 123456 is the password the server accepts for patient 1 at the
		// start.
		submit("123456", "abcdef", "abcdef");
		waitFor(() -> activity.isFinishing());
		assertEquals("密码已修改", ShadowToast.getTextOfLatestToast());
		// The new password is now the one the server checks.
		Activity again = Robolectric.setupActivity(MedPasswordChangeActivity.class);
		// submit reads this field, so it must point at the new screen before the next submit.
		activity = again;
		// Changing back with abcdef as the current password works only if the server kept the
		// first change.
		submit("abcdef", "123456", "123456");
		waitFor(() -> again.isFinishing());
	}

	@Test
	public void aWrongCurrentPasswordKeepsTheScreen() throws Exception {
		submit("654321", "abcdef", "abcdef");
		// The processing dialog closing marks that the reply was handled; a wrong password leaves
		// the screen open and shows no toast.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());

		// A reply without its success field closes the dialog too.
		MedPasswordChangeActivity screen = (MedPasswordChangeActivity) activity;
		screen.showProcessingDialog();
		// Posts a reply straight to the UI handler without going to the server; idling the looper
		// delivers it.
		screen.mUiHandler.obtainMessage(MedController.UPDATE_PASSWORD, 0, 0, new JSONObject()).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void noReplyShowsAFailure() throws Exception {
		// The socket takes a free loopback port and the try block closes it, so nothing listens
		// there afterwards.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		// The test then expects this request to get no reply and the failure toast to appear.
		submit("123456", "abcdef", "abcdef");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("操作失败，请重试", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void theChecksRunInOrderAndStopAtTheFirstFailure() {
		// Each case leaves every later field wrong too: only the first failing check shows.
		check("", "", "", R.id.editTextPassword, "此项不能为空");
		// The current password passes at four characters (1234) but not three; the new one needs
		// six (123456 passes, 12345 fails).
		check("123", "", "", R.id.editTextPassword, "密码太短");
		check("1234", "", "", R.id.editTextNewPassword, "此项不能为空");
		check("1234", "12345", "", R.id.editTextNewPassword, "密码太短");
		check("1234", "123456", "", R.id.editTextConfirmPassword, "此项不能为空");
		check("1234", "123456", "12345", R.id.editTextConfirmPassword, "密码太短");
		check("1234", "123456", "654321", R.id.editTextConfirmPassword, "两次输入的密码不一致");
		// No case passed every check, so the processing dialog never opened and nothing was sent.
		assertNull(ShadowDialog.getLatestDialog());
	}

	private void check(String old, String password, String repeat, int failingId, String error) {
		submit(old, password, repeat);
		EditText failing = (EditText) activity.findViewById(failingId);
		// getError returns a CharSequence, so String.valueOf turns it into text to compare.
		assertEquals(error, String.valueOf(failing.getError()));
		assertTrue(failing.hasFocus());
		for (int id : new int[] {R.id.editTextPassword, R.id.editTextNewPassword, R.id.editTextConfirmPassword}) {
			// Every other field must have no error, so a submit clears errors left from the case
			// before.
			if (id != failingId) {
				assertNull(((EditText) activity.findViewById(id)).getError());
			}
		}
	}

	private void submit(String old, String password, String repeat) {
		((EditText) activity.findViewById(R.id.editTextPassword)).setText(old);
		((EditText) activity.findViewById(R.id.editTextNewPassword)).setText(password);
		((EditText) activity.findViewById(R.id.editTextConfirmPassword)).setText(repeat);
		click(activity, R.id.submit_button);
	}
}
