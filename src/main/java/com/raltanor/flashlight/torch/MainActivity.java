/*
 * Runs a single-screen torch that opens the device camera, asks for the camera permission on newer
 * releases, and switches the flash between torch and off through the shared Camera.Parameters in
 * params. A tap on the image calls turnOnOff and then flips isChecked. The arc seek bar sets a
 * strobe level from 0 to 9, and any nonzero level makes turnOnFlashlight start a StroboRunner
 * thread that flips the flash until its stopRunning flag is set. Preferences decide whether the
 * light comes on at launch and whether a click sound plays. onStop releases the camera, stops the
 * strobe and finishes the activity.
 */
package com.raltanor.flashlight.torch;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.marcinmoskala.arcseekbar.ArcSeekBar;
import com.marcinmoskala.arcseekbar.ProgressListener;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with the permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_REQUEST = 50;
    TextView tvmode;
    ArcSeekBar arcSeekBar;
    private ImageView btnsettings;
    private Camera camera;
    private ImageView imageFlashlight;
    /**
     * True while the light is meant to be on; turnOnOff reads the old value before callers flip
     * it.
     */
    boolean isChecked;
    boolean hasFlash;
    boolean sound;
    boolean autoon;
    Camera.Parameters params;
    SharedPreferences sharedPref;
    private StroboRunner sr;
    /**
     * Strobe level from the seek bar, where 0 means a steady torch.
     */
    private int freq;
    /**
     * Handle of the strobe thread, nulled whenever the strobe is told to stop.
     */
    private Thread t;
    MediaPlayer mp;
    int MyVersion = Build.VERSION.SDK_INT;
    private InterstitialAd mInterstitialAd;
    private AdView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The camera permission is requested at runtime only above API 22; older releases grant it
        // at install.
        if (MyVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!checkIfAlreadyhavePermission()) {
                requestForSpecificPermission();
            }
        }

        // Opens the camera once and fills params; later calls reuse the same camera.
        getCamera();
        hasFlash = getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        imageFlashlight = (ImageView) findViewById(R.id.imageFlashLight);
        tvmode = (TextView) findViewById(R.id.tvmode);
        arcSeekBar = (ArcSeekBar) findViewById(R.id.seekArc);
        btnsettings = (ImageView) findViewById(R.id.settings);
        // autoon is not read from preferences until further down, so isChecked takes autoon's
        // field default of false here.
        isChecked = autoon;
        int[] colors = getResources().getIntArray(R.array.progressGradientColors);

        arcSeekBar.setProgressGradient(colors);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        autoon = sharedPref.getBoolean("autoon", true);
        sound = sharedPref.getBoolean("sound", true);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        banner = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        banner.loadAd(adRequest);

        sr = new StroboRunner();

        // When fromsettings is true, an interstitial is loaded and shown once it arrives, and the
        // auto-on step below is skipped.
        Boolean fromSettings = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fromsettings", false);
        if (fromSettings) {
            final AdRequest interstitialRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();

            mInterstitialAd.loadAd(interstitialRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    displayInterstitial();
                }
            });
        }
        // turnOnOff runs while isChecked is still false, so it lights the flash; isChecked is then
        // set true to match.
        if (checkIfAlreadyhavePermission()) {
            if (getCamera()) {
                if (!fromSettings&&hasFlash) {
                    if (autoon) {
                        turnOnOff();
                        isChecked = true;
                    }
                }
            }
        }
        imageFlashlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkIfAlreadyhavePermission()) {
                    if (getCamera()) {
                        if (hasFlash) {
                            turnOnOff();
                            // The flip comes after turnOnOff because turnOnOff chooses on or off
                            // from the old value.
                            isChecked = !isChecked;
                        } else {

                            Toast.makeText(MainActivity.this, "Your device doesn't have flash.", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
        });
        btnsettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), Settings.class);
                startActivity(i);
            }
        });

        // Levels run 0 to 9, and tvmode mirrors the level while dragging.
        arcSeekBar.setMaxProgress(9);
        arcSeekBar.setOnProgressChangedListener(new ProgressListener() {
            @Override
            public void invoke(int progress) {
                if (progress >= 0 && progress <= arcSeekBar.getMaxProgress()) {
                    String progressString = String.valueOf(progress);
                    tvmode.setText(progressString);
                }
            }
        });
        // Applied only when the thumb is released: the current runner is told to stop, and the
        // light is relit at the new level or turned off. For example, releasing at 4 while lit
        // starts a fresh runner at level 4, while releasing at 0 while off changes nothing but the
        // sound.
        arcSeekBar.setOnStopTrackingTouch(new ProgressListener() {
            @Override
            public void invoke(int progress) {
                freq = progress;
                sr.freq = freq;
                if (progress == 0) {
                    if (isChecked) {
                        sr.stopRunning = true;
                        t = null;
                        turnOnFlashlight();
                        // At level 0, turnOnFlashlight only writes torch mode into params, so the
                        // change must be pushed to the camera here.
                        camera.setParameters(params);
                        camera.startPreview();
                    }
                }
                if (progress != 0) {
                    if (isChecked) {
                        sr.stopRunning = true;
                        t = null;
                        turnOnFlashlight();
                    } else {
                        sr.stopRunning = true;
                        t = null;
                        turnOffFlashlight();
                    }

                }
                playSound();
            }

        });

    }

    private void turnOnOff() {
        playSound();
        if (!isChecked) {
            turnOnFlashlight();
        }
        if (isChecked) {
            turnOffFlashlight();
        }
        // The helpers only edit params or start a thread; this pushes the chosen flash mode to the
        // camera.
        camera.setParameters(params);
        camera.startPreview();

    }

    public void displayInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Because t is cleared before the check, the check finds null and FLASH_MODE_OFF is written
     * into params. A running strobe ends when its loop next reads stopRunning.
     */
    private void turnOffFlashlight() {
        imageFlashlight.setImageResource(R.drawable.off1);
        sr.stopRunning = true;
        t = null;
        {
            if (t != null) {
                sr.stopRunning = true;
                t = null;
            } else
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

    }

    /**
     * A nonzero level starts a new StroboRunner on its own thread. Level 0 only sets torch mode in
     * params, leaving the setParameters call to the caller.
     */
    private void turnOnFlashlight() {
        imageFlashlight.setImageResource(R.drawable.on1);
        if (freq != 0) {

            sr = new StroboRunner();
            sr.freq = freq;
            t = new Thread(sr);
            t.start();
        } else
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }


    /**
     * Alternates the flash on and off with equal on and off times set by freq, until stopRunning
     * is set.
     */
    private class StroboRunner implements Runnable {
        int freq;
        /**
         * Read only between loop steps, so a stop takes effect after the current sleep finishes.
         */
        boolean stopRunning = false;

        @Override
        public void run() {
            Camera.Parameters paramsON = camera.getParameters();
            // paramsOFF is the same object as params, so setting it to off also changes params for
            // the rest of the activity.
            Camera.Parameters paramsOFF = params;
            paramsON.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            paramsOFF.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            try {

                while (!stopRunning) {

                    camera.setParameters(paramsON);
                    camera.startPreview();
                    // Each half-cycle lasts 1350 ms minus freq times a step: 155 ms for levels 1
                    // to 3, 135 ms for 4 to 6, and 125 ms otherwise. Level 1 gives 1195 ms, level
                    // 5 gives 675 ms and level 9 gives 225 ms.
                    if (freq >= 1 && freq <= 3)
                        Thread.sleep(1350 - freq * 155);
                    else if (freq >= 4 && freq <= 6)
                        Thread.sleep(1350 - freq * 135);
                    else
                        Thread.sleep(1350 - freq * 125);

                    camera.setParameters(paramsOFF);
                    camera.startPreview();
                    if (freq >= 1 && freq <= 3)
                        Thread.sleep(1350 - freq * 155);
                    else if (freq >= 4 && freq <= 6)
                        Thread.sleep(1350 - freq * 135);
                    else
                        Thread.sleep(1350 - freq * 125);
                }
            } catch (Throwable e) {
            }
        }

    }

    /**
     * Returns false only when Camera.open or getParameters throws a RuntimeException; the error is
     * logged.
     */
    private boolean getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException e) {
                Log.e("Failed to Open Camera. ", e.getMessage());
                return false;
            }
        }
        return true;
    }

    private boolean checkIfAlreadyhavePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestForSpecificPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST:
                // An empty result array counts as denied, and a denial closes the activity. A
                // grant does not light the flash; the next tap opens the camera.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Permission Denied for the Camera", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Creates a new MediaPlayer for each click when sound is enabled, and releases it when
     * playback completes.
     */
    private void playSound() {
        if (sound) {
            mp = MediaPlayer.create(MainActivity.this, R.raw.torchsound);//Set sound from raw folder
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            mp.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        // Resets state so that nothing outlives the stopped screen, and clears fromsettings so the
        // next launch shows no interstitial unless it is set again. finish() means a return to the
        // app rebuilds the screen from onCreate.
        isChecked = false;
        if (camera != null) {
            camera.release();
        }
        sr.stopRunning = true;
        t = null;
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.putBoolean("fromsettings", false);
        e.apply();
        finish();
        super.onStop();
    }
}
