/*
 * Robolectric tests that drive MainActivity and Settings through permission handling, auto-on,
 * tapping, the arc seek bar's level and blinking, the settings round trip, and teardown on stop.
 * Before each test, host() grants the camera permission, reports a flash and gives every media
 * source a playable length. Each test then builds the activity through start() or a controller.
 * Camera state is read through flashMode(), which fetches the private camera field. With the
 * PhoneCamera shadow each read is a fresh copy, so watch() can sample the mode over real time.
 */
package com.raltanor.flashlight.torch;

import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.marcinmoskala.arcseekbar.ArcSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests write flags here with commit() before building the activity, so MainActivity reads
     * them when it is created.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void host() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        flash(true);
        // Each data source is reported as 100 ms long with no preparation delay, so the click
        // sound can prepare and play under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private void flash(boolean present) {
        // Sets what the package manager reports for FEATURE_CAMERA_FLASH; host() turns it on for
        // every test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, present);
    }

    private static MainActivity start() {
        // setup() runs create, start and resume and makes the activity visible, so views are laid
        // out and have sizes before a test drags or clicks.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String flashMode(MainActivity activity) {
        // With PhoneCamera this returns the mode last passed to setParameters, read from a copy.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        return camera.getParameters().getFlashMode();
    }

    private static int image(MainActivity activity) {
        ImageView light = activity.findViewById(R.id.imageFlashLight);
        // The shadow records which resource the drawable came from, so the on and off pictures are
        // told apart by id.
        return shadowOf(light.getDrawable()).getCreatedFromResId();
    }

    private static void drag(ArcSeekBar bar, float x) {
        // Both events sit on the bar's bottom edge, where the stub's angle is 0 at x = width
        // (progress = max) and π at x = 0 (progress 0). The up event also fires the stop-tracking
        // listener.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight(), 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight(), 0));
    }

    /** The flash modes the camera goes through in the given time, each change once. */
    private static List<String> watch(MainActivity activity, long millis) throws InterruptedException {
        List<String> modes = new ArrayList<>();
        // Polls the wall clock every 10 ms, so a steady light gives one entry and a blink gives at
        // least three, such as torch, off, torch.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            String mode = flashMode(activity);
            if (modes.isEmpty() || !modes.get(modes.size() - 1).equals(mode)) {
                modes.add(mode);
            }
        }
        return modes;
    }

    @Test
    public void startShowsTheMainScreen() {
        MainActivity activity = start();

        assertNotNull(activity.findViewById(R.id.imageFlashLight));
        assertNotNull(activity.findViewById(R.id.settings));
        assertNotNull(activity.arcSeekBar);
        // The AdView stub only shows this text after loadAd, so it proves the banner was
        // requested.
        assertEquals("Test ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
    }

    @Test
    public void withoutThePermissionItIsRequestedAndOnlyAGrantKeepsTheScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Granted, denied, and an empty result as from a cancelled request; the permission stays
        // denied, so every start asks again.
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}};
        for (int[] answer : answers) {
            MainActivity activity = start();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer);
            // Compares the rows by identity, so only the first row counts as a grant.
            boolean granted = answer == answers[0];
            assertEquals(granted ? "Permission Granted" : "Permission Denied for the Camera",
                    ShadowToast.getTextOfLatestToast());
            assertEquals(!granted, activity.isFinishing());
        }
    }

    @Test
    public void autoOnLightsTheTorchWithTheClick() {
        MainActivity activity = start();

        // With autoon unset, setup alone lights the torch, swaps the picture and plays the click.
        assertEquals(FLASH_MODE_TORCH, flashMode(activity));
        assertEquals(R.drawable.on1, image(activity));
        assertTrue(activity.mp.isPlaying());
    }

    @Test
    public void tapTogglesTheLight() {
        // With auto-on disabled the light starts off, so the first tap turns it on and the second
        // off.
        prefs.edit().putBoolean("autoon", false).commit();
        MainActivity activity = start();
        ImageView light = activity.findViewById(R.id.imageFlashLight);
        assertNotEquals(FLASH_MODE_TORCH, flashMode(activity));

        light.performClick();
        assertEquals(FLASH_MODE_TORCH, flashMode(activity));
        assertEquals(R.drawable.on1, image(activity));
        assertTrue(activity.mp.isPlaying());

        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(activity));
        assertEquals(R.drawable.off1, image(activity));
    }

    @Test
    public void withoutAFlashNoAutoOnAndATapToastsAndWithoutThePermissionNothing() {
        flash(false);
        MainActivity activity = start();
        activity.findViewById(R.id.imageFlashLight).performClick();
        assertEquals("Your device doesn't have flash.", ShadowToast.getTextOfLatestToast());
        // Without a flash the tap only toasts, and the camera never reaches torch mode.
        assertNotEquals(FLASH_MODE_TORCH, flashMode(activity));

        flash(true);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        activity = start();
        activity.findViewById(R.id.imageFlashLight).performClick();
        assertNotEquals(FLASH_MODE_TORCH, flashMode(activity));
        // mp stays null, so without the permission the click sound is never even set up.
        assertNull(activity.mp);
    }

    @Test
    public void arcLevelShowsAndReleaseBlinksOnlyALitLightAboveZero() throws InterruptedException {
        prefs.edit().putBoolean("autoon", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ArcSeekBar bar = activity.arcSeekBar;

        // Dragging to the right end gives the maximum level, shown as 9. The click plays, but with
        // the light off the mode holds for 300 ms.
        drag(bar, bar.getWidth());
        assertEquals("9", activity.tvmode.getText().toString());
        assertTrue(activity.mp.isPlaying());
        assertEquals(1, watch(activity, 300).size());

        activity.findViewById(R.id.imageFlashLight).performClick();
        // With the light on, the same level makes it blink, so within a second the mode changes at
        // least twice and passes through off.
        drag(bar, bar.getWidth());
        List<String> modes = watch(activity, 1000);
        assertTrue(modes.toString(), modes.size() >= 3 && modes.contains(Camera.Parameters.FLASH_MODE_OFF));

        // Waits for an off phase, so level 0 must bring the light back on and keep it on for 500
        // ms.
        while (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode(activity))) {
            Thread.sleep(5);
        }
        drag(bar, 0);
        assertEquals("0", activity.tvmode.getText().toString());
        assertEquals(List.of(FLASH_MODE_TORCH), watch(activity, 500));
        // Pausing and stopping ends the blinking thread so it does not outlive the test.
        controller.pause().stop();
    }

    @Test
    public void settingsSwitchesSoundOffAndTheReturnSkipsAutoOnAndShowsTheInterstitial() {
        MainActivity activity = start();
        activity.findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());

        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        // Idling lets the fragment transaction commit and the preference list get its rows.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Clicking the second row turns sound off, so this test depends on that row being the
        // sound switch in R.xml.preferences.
        screen.getListView().getChildAt(1).performClick();
        assertFalse(prefs.getBoolean("sound", true));

        settings.onBackPressed();
        // onBackPressed started MainActivity with an intent, and that intent is built here as the
        // returning activity.
        MainActivity back = Robolectric.buildActivity(MainActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Idling runs the interstitial stub's posted load, after which the activity has shown the
        // ad as a toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Interstitial ad", ShadowToast.getTextOfLatestToast());
        // Returning from settings skips auto-on even though autoon is unset.
        assertNotEquals(FLASH_MODE_TORCH, flashMode(back));

        back.findViewById(R.id.imageFlashLight).performClick();
        assertEquals(FLASH_MODE_TORCH, flashMode(back));
        // With sound off no player is created, yet the tap still lights the torch.
        assertNull(back.mp);
    }

    @Test
    public void stopEndsTheStrobeReleasesTheCameraAndClearsFromSettings() throws InterruptedException {
        // The flag is set beforehand so the test can see onStop clear it.
        prefs.edit().putBoolean("fromsettings", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.imageFlashLight).performClick();
        // Light on and maximum level start the blinking that stopping must end.
        drag(activity.arcSeekBar, activity.arcSeekBar.getWidth());
        Camera camera = ReflectionHelpers.getField(activity, "camera");

        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(prefs.getBoolean("fromsettings", true));
        assertTrue(activity.isFinishing());
        // Waits past a blink already in progress; the field still holds the released camera, whose
        // shadow keeps answering getParameters.
        Thread.sleep(500);
        assertEquals(1, watch(activity, 300).size());
    }
}
