/*
 * Checks how SettingActivity loads, saves, cancels and checks its input against the preferences
 * and, for save, the RtmpStreamer singleton. Activities are built directly with Robolectric,
 * mostly without the record screen running.
 */
package eu.ixvetix.testingrtmp;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import eu.ixvetix.streamer.RtmpStreamer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTestBase {

	private SettingActivity settings;

	private void openSettings() {
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) settings.findViewById(id)).setText(text);
	}

	/**
	 * Frame-rate bounds are stored in thousandths, as startup saves them, so the fields accept
	 * frame rates up to 30.
	 */
	private void storeFpsRange() {
		prefs().edit().putInt(Constants.MIN_FPS, 15000).putInt(Constants.MAX_FPS, 30000).commit();
	}

	@Test
	public void settingsButtonOpensFilledFieldsAndSaveAppliesThem() {
		startApp();
		// The preferences are written after the app has started, so the fields show these values
		// when the settings screen opens.
		prefs().edit().putString(Constants.URL_LINK, "rtmp://127.0.0.1/live/a").putInt(Constants.FPS, 25)
				.putInt(Constants.KFI, 2).putInt(Constants.SAMPLE_RATE, 22050).putInt(Constants.AUDIO_BIT_RATE, 96)
				.putString(Constants.USER, "bob").putString(Constants.PASS, "pw").commit();
		activity.findViewById(R.id.settings_button).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
		// The intent the record screen started is replayed by hand to build the settings activity,
		// since Robolectric does not launch it.
		settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
		assertEquals("rtmp://127.0.0.1/live/a", text(R.id.url_edit_text));
		assertEquals("25", text(R.id.fps_edit_text));
		assertEquals("2", text(R.id.kfi_edit_text));
		assertEquals("22050", text(R.id.sample_rate_edit_text));
		assertEquals("96", text(R.id.audio_bit_rate_eidt_text));
		assertEquals("bob", text(R.id.username_edit_text));
		assertEquals("pw", text(R.id.password_edit_text));

		type(R.id.fps_edit_text, "20");
		type(R.id.kfi_edit_text, "3");
		type(R.id.url_edit_text, "rtmp://127.0.0.1/live/b");
		settings.findViewById(R.id.save_button).performClick();
		assertEquals(20, prefs().getInt(Constants.FPS, 0));
		assertEquals(3, prefs().getInt(Constants.KFI, 0));
		assertEquals("rtmp://127.0.0.1/live/b", prefs().getString(Constants.URL_LINK, ""));
		RtmpStreamer streamer = RtmpStreamer.getInstance();
		assertEquals(20, streamer.getFrameRate());
		assertEquals(3, (int) ReflectionHelpers.<Integer>getField(streamer, "keyframeInterval"));
		// Save is expected to rebuild the stream address with the stored user and password as
		// query parameters, and then finish.
		assertEquals("rtmp://127.0.0.1/live/b?user=bob&password=pw", ReflectionHelpers.getField(streamer, "fullUrl"));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void saveWithoutStoredFrameRateBoundsTakesTwentyToThirty() {
		// No frame-rate bounds are stored here, yet 30 is accepted.
		openSettings();
		type(R.id.fps_edit_text, "30");
		settings.findViewById(R.id.save_button).performClick();
		assertEquals(30, prefs().getInt(Constants.FPS, 0));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void cancelStoresNothing() {
		storeFpsRange();
		openSettings();
		type(R.id.fps_edit_text, "20");
		settings.findViewById(R.id.cancel_button).performClick();
		// Cancel finishes without writing the frame rate that was typed.
		assertFalse(prefs().contains(Constants.FPS));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void shieldSwitchesSchemeAndOtherSchemesAreRefused() {
		prefs().edit().putString(Constants.URL_LINK, "rtmp://host/live").commit();
		openSettings();
		settings.findViewById(R.id.shield_button).performClick();
		assertEquals("rtmps://host/live", text(R.id.url_edit_text));
		settings.findViewById(R.id.shield_button).performClick();
		assertEquals("rtmp://host/live", text(R.id.url_edit_text));
		type(R.id.url_edit_text, "http://host/live");
		assertEquals("rtmp://host/live", text(R.id.url_edit_text));
	}

	@Test
	public void invalidNumbersAndFrameRatesAreRefused() {
		storeFpsRange();
		openSettings();
		// A non-numeric key-frame interval, and then a frame rate of 60 (above the stored 30000
		// maximum), each raise their own toast. In both cases nothing is stored and the screen
		// stays open.
		type(R.id.kfi_edit_text, "two");
		settings.findViewById(R.id.save_button).performClick();
		assertEquals("Invalid Number", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains(Constants.FPS));

		type(R.id.kfi_edit_text, "2");
		type(R.id.fps_edit_text, "60");
		settings.findViewById(R.id.save_button).performClick();
		assertEquals("Invalid Frame Per Second", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains(Constants.FPS));
		assertFalse(settings.isFinishing());
	}
}
