package eu.ixvetix.testingrtmp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import eu.ixvetix.streamer.RtmpStreamer;

/**
 *
 * SettingActivity is used to set the streaming settings.
 * The width,height and bitrate of resolution can be changed in other dialog.
 */
public class SettingActivity extends Activity implements View.OnClickListener {

    /**
     * Buttons and edit texts at the Settings Activity.
     */
    private EditText urlEditText, usernameEditText, passwordEditText, fpsEditText, kfiEditText, sampleRateEditText, audioBitRateEditText;

    private Button cancelButton, saveButton;

    private ToggleButton shieldButton;

    /**
     * Shared preferences for accessing the saved settings.
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.settings_activity);

        sharedPreferences = getSharedPreferences("streamer_settings", Context.MODE_PRIVATE);

        // The views must be looked up before setSettings writes into them.
        initViews();
        setSettings();
    }

    /**
     * Initialize all of the views on the screen and set their listeners.
     */
    private void initViews() {
        shieldButton = (ToggleButton) findViewById(R.id.shield_button);

        urlEditText = (EditText) findViewById(R.id.url_edit_text);
        usernameEditText = (EditText) findViewById(R.id.username_edit_text);
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);

        fpsEditText = (EditText) findViewById(R.id.fps_edit_text);
        kfiEditText = (EditText) findViewById(R.id.kfi_edit_text);

        sampleRateEditText = (EditText) findViewById(R.id.sample_rate_edit_text);
        audioBitRateEditText = (EditText) findViewById(R.id.audio_bit_rate_eidt_text);

        cancelButton = (Button) findViewById(R.id.cancel_button);
        saveButton = (Button) findViewById(R.id.save_button);

        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shieldButton.setOnClickListener(this);

        urlEditText.addTextChangedListener(new TextWatcher() {
            // The text as it was before the current edit, kept so that an edit which breaks the
            // prefix can be undone.
            String initialText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                initialText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if(!s.toString().startsWith("rtmp://") && !s.toString().startsWith("rtmps://")){
                    int cursorPosition = initialText.startsWith("rtmp://") ? 7 : 8;
                    urlEditText.setText(initialText);
                    Selection.setSelection(urlEditText.getText(), cursorPosition);
                }
            }
        });
    }

    /**
     * Initialize the values on the views.
     */
    private void setSettings() {
        urlEditText.setText(sharedPreferences.getString("url_link", "rtmp://"));
        Selection.setSelection(urlEditText.getText(), urlEditText.getText().length());
        fpsEditText.setText(String.valueOf(sharedPreferences.getInt("frame_per_second", Constants.DEF_FPS)));
        kfiEditText.setText(String.valueOf(sharedPreferences.getInt("key_frame_interval", Constants.DEF_KFI)));
        sampleRateEditText.setText(String.valueOf(sharedPreferences.getInt("sample_rate", Constants.DEF_SAMPLE_RATE)));
        audioBitRateEditText.setText(String.valueOf(sharedPreferences.getInt("audio_bit_rate", Constants.DEF_AUDIO_BIT_RATE)));
        usernameEditText.setText(sharedPreferences.getString("username", ""));
        passwordEditText.setText(sharedPreferences.getString("password", ""));

        if (sharedPreferences.getBoolean("secured", false)) {
            shieldButton.setChecked(true);
        } else {
            shieldButton.setChecked(false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Selects the enter_from_bottom animation for this screen while the screen behind it uses
        // froze; onPause sets the reverse pairing with exit_to_bottom before calling super.
        overridePendingTransition(R.anim.enter_from_bottom, R.anim.froze);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.froze, R.anim.exit_to_bottom);
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cancel_button:
                finish();
                break;
            case R.id.save_button:
                // The four numbers are parsed in order. The first field that is not an integer, an
                // empty one included, shows a toast and breaks out, which leaves the screen open
                // and saves nothing.
                Integer FPS = 0, KFI = 0, sampleRate = 0, audioBitRate = 0;
                try {
                    FPS = Integer.parseInt(fpsEditText.getText().toString());
                    KFI = Integer.parseInt(kfiEditText.getText().toString());
                    sampleRate = Integer.parseInt(sampleRateEditText.getText().toString());
                    audioBitRate = Integer.parseInt(audioBitRateEditText.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(this, "Invalid Number", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                }

                // The entered rate is multiplied by 1000 before it is compared with the stored
                // min_fps and max_fps bounds, or 20 to 30 fps when none are stored. A value outside
                // them is rejected before anything is saved.
                if (FPS * 1000 < sharedPreferences.getInt("min_fps", Constants.DEF_MIN_FPS * 1000)
                        || FPS * 1000 > sharedPreferences.getInt("max_fps", Constants.DEF_MAX_FPS * 1000)) {
                    Toast.makeText(this, "Invalid Frame Per Second", Toast.LENGTH_SHORT).show();
                    break;
                }

                String urlLink = urlEditText.getText().toString();
                String username = usernameEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                // Every field is committed synchronously before the streamer is updated, including
                // sample rate and audio bit rate, which are saved here but not passed to the
                // streamer.
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putInt("frame_per_second", FPS);
                editor.putInt("key_frame_interval", KFI);
                editor.putInt("sample_rate", sampleRate);
                editor.putInt("audio_bit_rate", audioBitRate);
                editor.putString("url_link", urlLink);
                editor.putString("username", username);
                editor.putString("password", password);
                editor.putBoolean("secured", shieldButton.isChecked());
                editor.commit();

                RtmpStreamer.getInstance().setUrl(urlLink);
                RtmpStreamer.getInstance().setFrameRate(FPS);
                RtmpStreamer.getInstance().setKeyframeInterval(KFI);

                // Credentials are always stored; empty ones clear the streamer's.
                RtmpStreamer.getInstance().setUser(username.isEmpty() ? null : username);
                RtmpStreamer.getInstance().setPassword(password.isEmpty() ? null : password);
                finish();
                break;
            case R.id.shield_button:
                if (shieldButton.isChecked()) {
                    urlEditText.setText(urlEditText.getText().replace(0, 4, "rtmps"));
                    Selection.setSelection(urlEditText.getText(), 8);
                } else {
                    urlEditText.setText(urlEditText.getText().replace(0, 5, "rtmp"));
                    Selection.setSelection(urlEditText.getText(), 7);
                }
                break;
        }

    }
}
