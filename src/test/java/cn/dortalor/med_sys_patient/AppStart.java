/*
 * Starts Med2LoginActivity under Robolectric with native graphics, so drawing produces real
 * pixels. It draws the activity's decor view into an ARGB bitmap of the same size and writes it as
 * a PNG at full quality. Because it extends AppTestBase, MedServerStub and the proxy are already
 * running and the app's static state is cleared first.
 */
package cn.dortalor.med_sys_patient;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in Robolectric, its host here: opens the launcher activity against the
 * server's stand-in and saves the screen it shows as target/screen.png. Run by the README's start
 * command, not by the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.setupActivity(Med2LoginActivity.class);
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream fails when the target directory does not exist, so the run needs it in
		// place.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved the launcher's screen to target/screen.png");
	}
}
