/*
 * Shows a screen for picking the stream resolution and the video bit rate. Building the view adds
 * one radio button for each size the CameraManager reports for the camera chosen by the
 * "use_front_camera" flag, highlights the saved size and maps each button's view id to its
 * Camera.Size. Picking a size, or releasing the bit rate slider, writes the value to the shared
 * "streamer_settings" preferences and passes it to the RtmpStreamer singleton. initCameraManager
 * must be called before the view is created.
 */
package eu.ixvetix.testingrtmp;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.ixvetix.streamer.RtmpStreamer;
import eu.ixvetix.streamer.manager.CameraManager;

import java.util.List;

public class ResolutionFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener {

    public static final String TAG = ResolutionFragment.class.getName();

    private RadioGroup resolutionGroup;

    private ImageButton backButton;

    private SeekBar bitRateSeekBar;

    private TextView bitRatetv;

    private SharedPreferences sharedPreferences;

    /**
     * View id of the radio currently shown as selected; it stays null when no listed size matches
     * the saved width and height.
     */
    private Integer lastCheckId;

    /**
     * Keyed by each radio's view id, so onCheckedChanged can turn a checked id back into its size.
     */
    private SparseArray<Camera.Size> resolutions;

    private CameraManager cameraManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("on create", "resolution");

        View rootView = inflater.inflate(R.layout.resolution_fragment,
                container, false);

        sharedPreferences = getActivity().getSharedPreferences("streamer_settings", Context.MODE_PRIVATE);

        backButton = (ImageButton) rootView.findViewById(R.id.back_button);

        resolutionGroup = (RadioGroup) rootView
                .findViewById(R.id.resolution_radios);

        bitRateSeekBar = (SeekBar) rootView.findViewById(R.id.bitrate_seekbar);

        // The maximum must be set first, otherwise the progress is clamped to the default maximum
        bitRateSeekBar.setMax(Constants.DEF_MAX_BIT_RATE - Constants.DEF_MIN_BIT_RATE);

        // The slider counts from zero, so its progress is the saved rate minus the minimum: a
        // saved rate of DEF_MIN_BIT_RATE + 500 gives progress 500.
        bitRateSeekBar.setProgress(sharedPreferences.getInt("video_bit_rate", Constants.DEF_VIDEO_BIT_RATE) - Constants.DEF_MIN_BIT_RATE);

        bitRatetv = (TextView) rootView.findViewById(R.id.bitrate_textview);

        bitRatetv.setText(String.valueOf(sharedPreferences.getInt("video_bit_rate", Constants.DEF_VIDEO_BIT_RATE)));

        // cameraManager is dereferenced here, so initCameraManager must have run first.
        List<Camera.Size> supportedResolutions = cameraManager.getResolutions(sharedPreferences.getBoolean("use_front_camera", false));

        resolutions = new SparseArray<>();

        for (Camera.Size size : supportedResolutions) {
            RadioButton resolutionRadio = new RadioButton(getActivity());
            resolutionRadio.setText(String.format("%dx%d", size.width, size.height));
            // An empty StateListDrawable hides the radio circle and leaves only the text, so the
            // selection is marked by bold, larger text instead.
            resolutionRadio.setButtonDrawable(new StateListDrawable());
            resolutionRadio.setPadding(20,0,20,0);
            resolutionRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            resolutionGroup.addView(resolutionRadio);

            // The put must follow addView, because RadioGroup gives an id to a child that has none
            // when the child is added, and that id is the key used later.
            resolutions.put(resolutionRadio.getId(), size);

            // A match with the saved size only styles the button and records its id. It does not
            // check the button in the group, so no change event fires.
            if (sharedPreferences.getInt("width", Constants.DEF_WIDTH) == size.width
                    && sharedPreferences.getInt("height", Constants.DEF_HEIGHT) == size.height) {
                resolutionRadio.setTypeface(Typeface.DEFAULT_BOLD);
                resolutionRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                lastCheckId = resolutionRadio.getId();
            }

        }

        backButton.setOnClickListener(this);
        resolutionGroup.setOnCheckedChangeListener(this);
        bitRateSeekBar.setOnSeekBarChangeListener(this);

        return rootView;
    }

    public void initCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // The previously highlighted radio is found through the activity and reset to plain 14sp
        // text before the new one is highlighted.
        if (lastCheckId != null) {
            RadioButton changeCheckRadio = (RadioButton) getActivity().findViewById(lastCheckId);
            changeCheckRadio.setTypeface(Typeface.DEFAULT);
            changeCheckRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        lastCheckId = checkedId;
        RadioButton changeCheckRadio = (RadioButton) getActivity().findViewById(checkedId);
        changeCheckRadio.setTypeface(Typeface.DEFAULT_BOLD);
        changeCheckRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("width", resolutions.get(checkedId).width);
        editor.putInt("height", resolutions.get(checkedId).height);
        // apply() saves in the background, and the new size is sent to the streamer right away
        // without waiting for it.
        editor.apply();

        RtmpStreamer.getInstance().setResolution(resolutions.get(checkedId).width, resolutions.get(checkedId).height);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                getActivity().getFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the label follows the slider while it moves; the rate is saved and sent when the
        // touch ends.
        bitRatetv.setText(String.valueOf(progress + Constants.DEF_MIN_BIT_RATE));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing to do
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is converted back by adding the minimum, so progress 500 becomes
        // DEF_MIN_BIT_RATE + 500.
        int bitRate = seekBar.getProgress() + Constants.DEF_MIN_BIT_RATE;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("video_bit_rate", bitRate);
        editor.apply();

        RtmpStreamer.getInstance().setBitrate(bitRate);
    }
}
