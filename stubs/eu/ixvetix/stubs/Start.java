package eu.ixvetix.stubs;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import eu.ixvetix.streamer.RtmpStreamer;
import eu.ixvetix.testingrtmp.RecordActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app as the launcher would, on the stand-in phone: RecordActivity comes up, its screen
 * is written to target/record_screen.png and the app's log is printed. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Phone.setUp();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), RecordActivity.class));
		ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class, launcher).setup();
		RecordActivity activity = controller.get();
		boolean ready = Phone.runUntil(() -> activity.getPreview() != null
				&& "STATE_READY".equals(ReflectionHelpers.getField(RtmpStreamer.getInstance(), "state")), 60000);
		Phone.showSurfaces(activity);
		Phone.runUntil(() -> false, 500);

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/record_screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			System.out.println("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg);
		}
		System.out.println("streamer state: " + ReflectionHelpers.getField(RtmpStreamer.getInstance(), "state"));
		System.out.println("screen written to " + png.getAbsolutePath());
		controller.pause().stop().destroy();
		assertTrue("the streamer did not come up READY", ready);
	}
}
