package cn.dortalor.med_sys_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void launcherShowsLoginFormToAGuest() {
		Med2LoginActivity activity = Robolectric.setupActivity(Med2LoginActivity.class);
		assertNotNull(activity.findViewById(R.id.username));
		assertEquals(EditText.class, activity.findViewById(R.id.password).getClass());
	}
}
