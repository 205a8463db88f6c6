/*
 * Builds the main recording screen: a record toggle, a chronometer and buttons for camera, audio
 * and stream options. When the view is created, each saved flag in the "streamer_settings"
 * preferences is read back, shown on its button and pushed into the RtmpStreamer singleton or the
 * CameraManager, so the screen and the engine start out matching. Each click then writes the
 * button's new state to the same preferences and applies it. The resolution and settings buttons
 * hand off to another screen instead. The hosting activity must call initRecordFragment before the
 * view is built, and it can reach the record button and chronometer through the getters.
 */
package eu.ixvetix.testingrtmp;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import eu.ixvetix.streamer.CameraPreview;
import eu.ixvetix.streamer.RtmpStreamer;
import eu.ixvetix.streamer.manager.CameraManager;

public class RecordFragment extends Fragment implements View.OnClickListener{

    public static final String TAG = RecordFragment.class.getName();

    private Button settingsButton, resolutionButton, flipCameraButton;

    /**
     * Each of these toggles mirrors a boolean preference except recordButton, whose state is never
     * saved and only starts or stops the streamer.
     */
    private ToggleButton recordButton, flashButton, saveButton, micButton, stabilizationButton, adaptiveButton;

    private Chronometer chronometer;

    private SharedPreferences sharedPreferences;

    private CameraManager cameraManager;

    private CameraPreview preview;

    private FrameLayout surfaceView;

    /**
     * Precondition: initRecordFragment must have supplied the CameraManager before this runs,
     * because the flash and stabilization restore below dereference cameraManager directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.record_fragment, container, false);

        // ResolutionFragment and SettingActivity open the same "streamer_settings" file, so all
        // three screens read and write one shared set of keys.
        sharedPreferences = getActivity().getSharedPreferences("streamer_settings", Context.MODE_PRIVATE);

        flipCameraButton = (Button) rootView.findViewById(R.id.flip_camera_button);
        saveButton = (ToggleButton) rootView.findViewById(R.id.save_button);
        resolutionButton = (Button) rootView.findViewById(R.id.resolution_button);
        settingsButton = (Button) rootView.findViewById(R.id.settings_button);
        flashButton = (ToggleButton) rootView.findViewById(R.id.flash_button);
        micButton = (ToggleButton) rootView.findViewById(R.id.mic_button);
        stabilizationButton = (ToggleButton) rootView.findViewById(R.id.stabilization_button);
        adaptiveButton = (ToggleButton) rootView.findViewById(R.id.autoadapt_button);
        recordButton = (ToggleButton) rootView.findViewById(R.id.record_toggle_button);
        chronometer = (Chronometer) rootView.findViewById(R.id.chronometer);

        // Each block below restores one option: it reads the saved flag, applies it to the engine
        // and then sets the button so the UI agrees. Both branches call the engine, so a value
        // already set on the singleton is overridden either way.
        if (sharedPreferences.getBoolean("recording_enabled", false)) {
            RtmpStreamer.getInstance().enableRecording();
            saveButton.setChecked(true);
        } else {
            RtmpStreamer.getInstance().disableRecording();
            saveButton.setChecked(false);
        }

        if (sharedPreferences.getBoolean("adaptive_bitrate_enabled", false)) {
            RtmpStreamer.getInstance().enableAdaptiveBitRate();
            adaptiveButton.setChecked(true);
        } else {
            RtmpStreamer.getInstance().disableAdaptiveBitRate();
            adaptiveButton.setChecked(false);
        }

        if (sharedPreferences.getBoolean("flash_on", false)) {
            cameraManager.flashOn();
            flashButton.setChecked(true);
        } else {
            cameraManager.flashOff();
            flashButton.setChecked(false);
        }

        if (sharedPreferences.getBoolean("video_stabilization", false)) {
            cameraManager.videoStabilizationOn();
            stabilizationButton.setChecked(true);
        } else {
            cameraManager.videoStabilizationOff();
            stabilizationButton.setChecked(false);
        }

        // The microphone defaults to on when no preference exists, while every other flag here
        // defaults to off.
        if (sharedPreferences.getBoolean("mic_on", true)) {
            RtmpStreamer.getInstance().unmuteAudio();
            micButton.setChecked(true);
        } else {
            RtmpStreamer.getInstance().muteAudio();
            micButton.setChecked(false);
        }

        // The label shows the saved size as "width X height", for example "1280 X 720", and falls
        // back to the Constants defaults when no size has been chosen.
        resolutionButton.setText(sharedPreferences.getInt("width", Constants.DEF_WIDTH)
                + " X " + sharedPreferences.getInt("height", Constants.DEF_HEIGHT));

        flipCameraButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        resolutionButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        stabilizationButton.setOnClickListener(this);
        adaptiveButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);

        // The font is loaded from the assets on every view creation and is applied only to the
        // record and resolution buttons, which also get a black shadow with radius 20, shifted 4
        // px down.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Light.ttf");

        recordButton.setTypeface(typeface);
        recordButton.setShadowLayer(20, 0, 4, Color.BLACK);

        resolutionButton.setTypeface(typeface);
        resolutionButton.setShadowLayer(20, 0, 4, Color.BLACK);

        return rootView;
    }

    /**
     * A ToggleButton has already flipped its checked state by the time this runs, so isChecked()
     * returns the new value, which is saved and then applied. The editor is shared by the toggle
     * cases, and each case commits synchronously before touching the engine.
     */
    @Override
    public void onClick(View v) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        switch (v.getId()) {
            case R.id.flip_camera_button:

                // Flipping is skipped when no CameraManager was supplied. The front-camera flag is
                // inverted from its stored value on each flip, and ResolutionFragment reads it to
                // list the sizes for the active camera.
                if (cameraManager != null) {
                    cameraManager.flipCamera(((RecordActivity) getActivity()).getPreview());
                    sharedPreferences
                            .edit()
                            .putBoolean(
                                    "use_front_camera",
                                    !sharedPreferences.getBoolean("use_front_camera", false))
                            .commit();
                }
                break;
            case R.id.flash_button:
                editor.putBoolean("flash_on", flashButton.isChecked());
                editor.commit();

                if (flashButton.isChecked()) {
                    cameraManager.flashOn();
                } else {
                    cameraManager.flashOff();
                }

                break;
            case R.id.autoadapt_button:
                editor.putBoolean("adaptive_bitrate_enabled", adaptiveButton.isChecked());
                editor.commit();

                if (adaptiveButton.isChecked()) {
                    RtmpStreamer.getInstance().enableAdaptiveBitRate();
                } else {
                    RtmpStreamer.getInstance().disableAdaptiveBitRate();
                }
                break;
            case R.id.save_button:
                editor.putBoolean("recording_enabled", saveButton.isChecked());
                editor.commit();

                if (saveButton.isChecked()) {
                    RtmpStreamer.getInstance().enableRecording();
                } else {
                    RtmpStreamer.getInstance().disableRecording();
                }
                break;
            case R.id.stabilization_button:
                editor.putBoolean("video_stabilization", stabilizationButton.isChecked());
                editor.commit();

                if (stabilizationButton.isChecked()) {
                    cameraManager.videoStabilizationOn();
                } else {
                    cameraManager.videoStabilizationOff();
                }
                break;
            // The resolution button asks the hosting RecordActivity to swap fragments, so this
            // fragment depends on being hosted by a RecordActivity, as the casts here and in the
            // flip case require.
            case R.id.resolution_button:
                ((RecordActivity) getActivity()).replaceFragment();
                break;
            case R.id.mic_button:
                editor.putBoolean("mic_on", micButton.isChecked());
                editor.commit();

                if (micButton.isChecked()) {
                    RtmpStreamer.getInstance().unmuteAudio();
                } else {
                    RtmpStreamer.getInstance().muteAudio();
                }
                break;
            // Values saved in SettingActivity land in the same preferences file that this screen
            // reads.
            case R.id.settings_button:
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
                break;
            // Stream state is not written to preferences; the button's new checked state alone
            // decides between startStreamer and stopStreamer.
            case R.id.record_toggle_button:
                if (recordButton.isChecked()) {
                    RtmpStreamer.getInstance().startStreamer();
                } else {
                    RtmpStreamer.getInstance().stopStreamer();
                }
                break;
        }
    }

    /**
     * Enables or disables the six configuration buttons together, while the flash, mic and record
     * buttons keep their current state. Call it only after onCreateView, because the fields are
     * null before then.
     */
    public void setEnabledButtons(boolean enabled) {

        resolutionButton.setEnabled(enabled);
        stabilizationButton.setEnabled(enabled);
        saveButton.setEnabled(enabled);
        adaptiveButton.setEnabled(enabled);
        flipCameraButton.setEnabled(enabled);
        settingsButton.setEnabled(enabled);

    }

    /**
     * Supplies the CameraManager that onCreateView and onClick use, so it must be called before
     * the view is created.
     */
    public void initRecordFragment(CameraManager cameraManager, FrameLayout surfaceView) {
        this.cameraManager = cameraManager;
        this.surfaceView = surfaceView;
    }

    /**
     * This getter and getChronometer return null until onCreateView has assigned the views.
     */
    public ToggleButton getRecordButton() {
        return recordButton;
    }

    public Chronometer getChronometer() {
        return chronometer;
    }
}
