/*
 * Hosts the camera preview and fragment UI for the RtmpStreamer singleton and turns its state
 * changes into UI updates. onCreate acquires the camera, finds the preview container and sets up
 * the record fragment. A background task then stores the camera's resolution and FPS range on the
 * first run, initialises the streamer from saved preferences, and adds the CameraPreview on the UI
 * thread. onPause stops the streamer and releases the camera, onResume acquires it again, and
 * event() maps each streamer state to button, chronometer and keep-screen-on changes.
 */
package eu.ixvetix.testingrtmp;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import eu.ixvetix.streamer.CameraPreview;
import eu.ixvetix.streamer.RtmpStreamer;
import eu.ixvetix.streamer.callback.BitRateMonitor;
import eu.ixvetix.streamer.callback.ConnectionNotifier;
import eu.ixvetix.streamer.callback.MovieCreatorCallBack;
import eu.ixvetix.streamer.callback.StreamerStateCallback;
import eu.ixvetix.streamer.manager.CameraManager;

import java.io.File;
import java.util.List;

public class RecordActivity extends Activity implements StreamerStateCallback {

    public static final String TAG = "RecordActivity";
    /**
     * Settings file Constants.PREF, read for the camera choice, stream URL, bitrates and
     * resolution.
     */
    private SharedPreferences sharedPreferences;
    private FrameLayout surfaceView;
    /**
     * Stays null until the background task in onCreate finishes and onPostExecute creates it.
     */
    private CameraPreview preview;
    private RecordFragment recordFragment;
    private ResolutionFragment resolutionFragment;
    /**
     * Camera owner shared with both fragments and the streamer; acquired in onCreate and onResume,
     * released in onPause.
     */
    private CameraManager cameraManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.record_activity);

        sharedPreferences = getSharedPreferences(Constants.PREF, MODE_PRIVATE);
        // get info about camera and update shared preferences(width, height, fps)
        cameraManager = new CameraManager();
        // The camera must be held before the background task below reads its parameters through
        // getCamera().
        cameraManager.aquireCamera(sharedPreferences.getBoolean(Constants.USE_FRONT_CAMERA, Constants.DEF_USE_FRONT_CAMERA));
        // setupControls must run before addFragment, which passes surfaceView into the record
        // fragment; in the reverse order the fragment would receive null.
        setupControls();
        addFragment(savedInstanceState);


        // Runs off the UI thread so preference writes and streamer init do not block onCreate; the
        // preview is added only afterwards, in onPostExecute.
        AsyncTask at = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // The camera is probed only when no width has been saved, so later launches reuse
                // the stored values. If the camera lists no sizes, WIDTH stays absent and the
                // probe repeats on the next launch.
                if (!sharedPreferences.contains(Constants.WIDTH)) {
                    obtainCameraResolutions(sharedPreferences.getBoolean(Constants.USE_FRONT_CAMERA, Constants.DEF_USE_FRONT_CAMERA));
                    
                    /* Obtain FPS Range */
                    int[] minMax = new int[2];
                    // Copies the camera's current preview FPS range into MIN_FPS and MAX_FPS
                    // unchanged, in the scaled units that Camera.Parameters reports.
                    Camera.Parameters params = cameraManager.getCamera().getParameters();
                    params.getPreviewFpsRange(minMax);
                    // commit() writes synchronously, which is acceptable here because this code
                    // runs on a worker thread.
                    sharedPreferences.edit().putInt(Constants.MIN_FPS, minMax[0]).putInt(Constants.MAX_FPS, minMax[1]).commit();
                }
                
                // Initialises the streamer from saved values, falling back to Constants defaults;
                // width and height fall back to 720x480 only if the probe above stored nothing.
                // The activity itself is passed as two of the arguments.
                RtmpStreamer
                        .getInstance()
                        .init(cameraManager, sharedPreferences
                                .getString(Constants.URL_LINK, Constants.DEF_URL_LINK), sharedPreferences.getInt(
                                Constants.VIDEO_RECORDING_BIT_RATE, Constants.DEF_RECORDING_BIT_RATE), sharedPreferences
                                .getInt(Constants.VIDEO_BIT_RATE, Constants.DEF_VIDEO_BIT_RATE), Constants.DEF_MIN_BIT_RATE,
                                Constants.DEF_MAX_BIT_RATE, sharedPreferences.getInt(Constants.WIDTH, Constants.DEF_WIDTH),
                                sharedPreferences.getInt(Constants.HEIGHT, Constants.DEF_HEIGHT),
                                RecordActivity.this, RecordActivity.this, new ConnectionNotifier() {
                                    @Override
                                    public void timeout() {
                                        // On connection timeout the streamer is stopped; no retry
                                        // is made here.
                                        Log.e(TAG, "no internet connection or the connection could not be initialised");
                                        RtmpStreamer.getInstance().stopStreamer();
                                    }
                                });
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // onPostExecute runs on the UI thread, so adding the view is allowed here;
                // getPreview() returns null until this point.
                preview = new CameraPreview(RecordActivity.this, cameraManager);
                surfaceView.addView(preview);
            }


        };

        // THREAD_POOL_EXECUTOR runs this task in parallel instead of queueing it behind other
        // AsyncTasks on the serial default executor.
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Thread.currentThread().setName("main thread");

        /* set up a notifier when movie is created */
        String movieDirectorypath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "Download" + File.separator;
        // Finished movies go under the Download folder of external storage; the path is built with
        // a trailing separator.
        RtmpStreamer.getInstance().setMovieDirectory(movieDirectorypath);
        // Both movie callbacks and the bitrate monitor below only log.
        RtmpStreamer.getInstance().setMovieCreatorCallBack(new MovieCreatorCallBack() {

            @Override
            public void movieCreationStarted() {
                Log.d(TAG, "started movie muxing ");
            }

            @Override
            public void movieCreationEnded(String filePath) {
                Log.d(TAG, "finish movie: " + filePath);
            }
        });

        /* Register bitrate listener */
        RtmpStreamer.getInstance().registerBitRateMonitor(new BitRateMonitor() {
            @Override
            public void bitrateChanged(int initialValue, int currentValue) {
                Log.i(TAG, "bitrate changed from " + initialValue + " to " + currentValue);
            }
        });
    }

    /**
     * After recreation the FragmentManager has already restored the fragments, so they are looked
     * up by tag and given this instance's new cameraManager and surfaceView. On a fresh start only
     * the record fragment is created and added.
     */
    private void addFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            resolutionFragment = (ResolutionFragment) getFragmentManager().findFragmentByTag(ResolutionFragment.TAG);
            recordFragment = (RecordFragment) getFragmentManager().findFragmentByTag(RecordFragment.TAG);
            if (resolutionFragment != null) {
                resolutionFragment.initCameraManager(cameraManager);
            }
            if (recordFragment != null) {
                recordFragment.initRecordFragment(cameraManager, surfaceView);
            }
        } else {
            recordFragment = new RecordFragment();
            recordFragment.initRecordFragment(cameraManager, surfaceView);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.fragment_frame, recordFragment, RecordFragment.TAG);
            ft.commit();
        }
    }

    /**
     * Swaps the record fragment for the resolution fragment with a fade and adds the transaction
     * to the back stack, so Back returns to the record fragment.
     */
    public void replaceFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        resolutionFragment = new ResolutionFragment();
        resolutionFragment.initCameraManager(cameraManager);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.fragment_frame, resolutionFragment, ResolutionFragment.TAG);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Each listed size overwrites the previous one, and the loop stops early at 1280x720. Example:
     * sizes 1920x1080, 1280x720, 640x480 store 1280x720, while sizes 1920x1080, 640x480 store
     * 640x480. The width and height read from preferences are overwritten before they are used.
     */
    private void obtainCameraResolutions(boolean useFrontCamera) {
        int currentWidth = sharedPreferences.getInt(Constants.WIDTH, Constants.DEF_WIDTH);
        int currentHeight = sharedPreferences.getInt(Constants.HEIGHT, Constants.DEF_HEIGHT);

        List<Camera.Size> camSizes = cameraManager.getResolutions(useFrontCamera);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Camera.Size size : camSizes) {
            int width = size.width;
            int height = size.height;

            currentWidth = width;
            currentHeight = height;

            editor.putInt(Constants.WIDTH, currentWidth);
            editor.putInt(Constants.HEIGHT, currentHeight);

            // stop at 1280x720 if the camera offers it, otherwise keep the last listed size
            if (height == 720 && width == 1280)
                break;
        }
        // A single commit after the loop writes only the final pair; with an empty list nothing is
        // stored.
        editor.commit();

    }

    private void setupControls() {
        surfaceView = (FrameLayout) findViewById(R.id.surface_view);
    }

    public CameraPreview getPreview() {
        return preview;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acquires again the camera that onPause released, using the saved front or back choice.
        cameraManager.aquireCamera(sharedPreferences.getBoolean(Constants.USE_FRONT_CAMERA, Constants.DEF_USE_FRONT_CAMERA));
    }

    @Override
    protected void onPause() {
        // The streamer is stopped and the preview callback cleared before the camera is released,
        // so nothing is left attached to the camera at release; setCameraIsDirty is called while
        // the camera is still held.
        RtmpStreamer.getInstance().forceStop();
        RtmpStreamer.getInstance().stopStreamer();

        cameraManager.setPreviewCallback(null);
        RtmpStreamer.getInstance().setCameraIsDirty();
        cameraManager.releaseCamera();
        super.onPause();
    }

    @Override
    public void event(int id) {
        if (id == RtmpStreamer.NEW_STATE_READY) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // READY: the screen may sleep again, and the record button is enabled and
                    // unchecked along with the other buttons.
                    getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (recordFragment != null) {
                        ToggleButton recordButton = recordFragment.getRecordButton();
                        recordFragment.setEnabledButtons(true);
                        if (recordButton != null) {
                            recordButton.setEnabled(true);                            
                            recordButton.setChecked(false);
                        }
                    }
                }
            });
        } else if (id == RtmpStreamer.NEW_STATE_STARTING) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recordFragment != null) {
                        ToggleButton recordButton = recordFragment.getRecordButton();
                        // STARTING: the other buttons are disabled, and the record button shows
                        // checked but stays disabled until STREAMING enables it.
                        recordFragment.setEnabledButtons(false);
                        if (recordButton != null) {
                            recordButton.setChecked(true);
                            recordButton.setEnabled(false);
                        }
                    }
                }
            });
        } else if (id == RtmpStreamer.NEW_STATE_STREAMING) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // STREAMING: keeps the screen on and starts the chronometer from now; each
                    // tick copies the elapsed-time text onto the record button.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (recordFragment != null) {
                        final ToggleButton recordButton = recordFragment.getRecordButton();
                        final Chronometer chronometer = recordFragment.getChronometer();
                        if (chronometer != null) {
                            chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                @Override
                                public void onChronometerTick(Chronometer chronometer) {
                                    recordButton.setText(chronometer.getText());
                                }
                            });
                        }
                        if (recordButton != null) {
                            recordButton.setEnabled(true);
                            chronometer.setBase(SystemClock.elapsedRealtime());
                            chronometer.start();
                        }
                    }
                }
            });
        } else if (id == RtmpStreamer.NEW_STATE_STOPPING) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recordFragment != null) {
                        ToggleButton recordButton = recordFragment.getRecordButton();
                        Chronometer chronometer = recordFragment.getChronometer();
                        if (recordButton != null) {
                            // STOPPING: stops and clears the chronometer and disables the record
                            // button until READY enables it again.
                            chronometer.stop();
                            chronometer.setText("");
                            recordButton.setEnabled(false);                           
                        }
                    }
                }
            });
        } else if (id == RtmpStreamer.NEW_STATE_STOPPED) {
            // reset() is called directly rather than on the UI thread because this branch touches
            // no views.
            RtmpStreamer.getInstance().reset();
        } else if (id == RtmpStreamer.NEW_STATE_INVALID) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recordFragment != null) {
                        ToggleButton recordButton = recordFragment.getRecordButton();
                        if (recordButton != null) {
                            // INVALID only disables the record button.
                            recordButton.setEnabled(false);
                        }
                    }

                }
            });

        }
    }
}
