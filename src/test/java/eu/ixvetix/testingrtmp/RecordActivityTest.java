package eu.ixvetix.testingrtmp;

import android.widget.ToggleButton;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class RecordActivityTest extends AppTestBase {

	@Test
	public void startStoresProbedSizeAndComesUpReady() {
		prefs().edit().clear().commit();
		startApp();
		assertEquals(1280, prefs().getInt(Constants.WIDTH, 0));
		assertEquals(720, prefs().getInt(Constants.HEIGHT, 0));
		assertEquals(15000, prefs().getInt(Constants.MIN_FPS, 0));
		assertEquals(30000, prefs().getInt(Constants.MAX_FPS, 0));
		ToggleButton record = activity.findViewById(R.id.record_toggle_button);
		assertTrue(record.isEnabled());
		assertNotNull(activity.getPreview().getParent());
	}
}
