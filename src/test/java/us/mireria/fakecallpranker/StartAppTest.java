/*
 * Starts ActivityFirst with the intent the package manager gives for launching the package, checks
 * that this intent names ActivityFirst, and draws the shown window with native graphics into
 * target/start.png. It then clicks both buttons and checks which screens they start and that both
 * stay shown.
 */
package us.mireria.fakecallpranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the launcher does and saves its first screen to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
	@Test
	public void launcherOpensFirstScreenWithBothControls() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The launch intent comes from the manifest's launcher entry, so it proves which activity
		// the launcher opens.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		Activity first = Robolectric.buildActivity(ActivityFirst.class, launch).setup().visible().get();
		assertEquals(ActivityFirst.class.getName(), launch.getComponent().getClassName());

		View decor = first.getWindow().getDecorView();
		// The decor view has a size only because visible() laid it out.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		// The path is relative to the working directory, and the target folder must already exist,
		// or the stream fails.
		FileOutputStream out = new FileOutputStream(new File("target/start.png"));
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		first.findViewById(R.id.newcall).performClick();
		assertEquals(ActivityCustomizingCall.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		first.findViewById(R.id.savedcalls).performClick();
		assertEquals(ActivitySaved.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		// Both controls must still be shown after the clicks, since this screen does not finish
		// when it starts another.
		assertTrue(first.findViewById(R.id.newcall).isShown() && first.findViewById(R.id.savedcalls).isShown());
	}
}
