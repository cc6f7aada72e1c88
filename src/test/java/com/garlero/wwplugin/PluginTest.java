/*
 * Robolectric tests of the storage-permission plug-in as Unity drives it. Each test starts the
 * plug-in on a fresh activity, sets grant and rationale state through Robolectric shadows, calls
 * checkStoragePermission, answers any request the plug-in started, and compares what reached the
 * UnityPlayer stub. Requests are read back from the activity as intents started for result, and
 * answers are replayed as result intents, the way Android delivers them.
 */
package com.garlero.wwplugin;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Order matters: requestFor compares names as arrays, so the plug-in is expected to ask for
     * write before read.
     */
    private static final String[] BOTH = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

    private Activity activity;
    private Plugin plugin;

    @Before
    public void startAsUnityDoes() throws Exception {
        // Clears the plug-in's static instance so that start builds a new fragment for each test
        // instead of returning the previous test's one.
        Field instance = Plugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.messages.clear();
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        plugin = Plugin.start("Hud");
        // Runs work queued on the main looper, such as a pending fragment commit, before any test
        // looks for the fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private void rationale(boolean show, String... permissions) {
        for (String permission : permissions)
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
    }

    /** Takes the plug-in's permission request from the activity, checking its code and names. */
    private Intent requestFor(String... permissions) {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Every test expects request code 101, and answerNobodyAskedForSendsNothing checks that a
        // result with code 102 is ignored.
        assertEquals(101, request.requestCode);
        assertArrayEquals(permissions, request.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES));
        return request.intent;
    }

    /**
     * An empty names array with no results stands for an interrupted request, which Android
     * reports with empty arrays.
     */
    private void answer(Intent request, String[] names, int... results) {
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Builds the expected lines in the stub's gameObject.method(message) form, all addressed to
     * "Hud".
     */
    private static List<String> sent(String... answers) {
        List<String> lines = new ArrayList<>();
        for (String answer : answers)
            lines.add("Hud.PermissionRequestComplete(" + answer + ")");
        return lines;
    }

    @Test
    public void startAddsOneFragmentThatAnswersTheFirstGameObject() {
        assertSame(plugin, activity.getFragmentManager().findFragmentByTag(Plugin.TAG));
        // A second start returns the same plug-in and keeps "Hud" as the receiver, as the single
        // "Hud" line below shows.
        assertSame(plugin, Plugin.start("Other"));
        grant(BOTH);
        plugin.checkStoragePermission(false);
        assertEquals(sent("allowed"), UnityPlayer.messages);
    }

    @Test
    public void checkWithoutAskingReportsTheGrantState() {
        rationale(true, BOTH);
        // With a rationale shown for both and nothing granted, the result is "denied". Once read
        // loses its rationale, the next check gives "deniedforever".
        plugin.checkStoragePermission(false);
        rationale(false, READ_EXTERNAL_STORAGE);
        plugin.checkStoragePermission(false);
        grant(BOTH);
        plugin.checkStoragePermission(false);
        assertEquals(sent("denied", "deniedforever", "allowed"), UnityPlayer.messages);
        // Passing false only reports the state and starts no dialog.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void requestAsksForWhatIsMissingOnceAtATime() {
        // Nothing is granted and no rationale is set yet, and the plug-in still asks for both
        // instead of reporting.
        plugin.checkStoragePermission(true);
        rationale(true, BOTH); // a new install: Android offers a rationale only once the user said no
        answer(requestFor(BOTH), new String[0]);
        grant(WRITE_EXTERNAL_STORAGE);
        // Only read is still missing, so only read is requested. The second call, made while that
        // request is open, sends "pending" and starts nothing.
        plugin.checkStoragePermission(true);
        plugin.checkStoragePermission(true);
        answer(requestFor(READ_EXTERNAL_STORAGE), new String[0]);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        grant(READ_EXTERNAL_STORAGE);
        // Grants are checked afresh each time. Write is now missing again, so it alone is
        // requested, and with no answer no message is sent.
        plugin.checkStoragePermission(true);
        requestFor(WRITE_EXTERNAL_STORAGE);
        assertEquals(sent("denied", "pending", "denied"), UnityPlayer.messages);
    }

    @Test
    public void answerReportsGrantedDeniedOrDeniedForever() {
        rationale(true, BOTH);
        plugin.checkStoragePermission(true);
        answer(requestFor(BOTH), BOTH, PERMISSION_GRANTED, PERMISSION_GRANTED);
        // Answers change no grant in the shadow app, so each new request asks for both again. The
        // outcome comes from the results passed in: both granted gives "allowed", a denial with a
        // rationale gives "denied", and a denial without one gives "deniedforever".
        plugin.checkStoragePermission(true);
        answer(requestFor(BOTH), BOTH, PERMISSION_GRANTED, PERMISSION_DENIED);
        plugin.checkStoragePermission(true);
        rationale(false, WRITE_EXTERNAL_STORAGE);
        answer(requestFor(BOTH), BOTH, PERMISSION_DENIED, PERMISSION_GRANTED);
        assertEquals(sent("allowed", "denied", "deniedforever"), UnityPlayer.messages);
    }

    @Test
    public void answerNobodyAskedForSendsNothing() {
        // No request is open, so a result with the right code is ignored.
        plugin.onRequestPermissionsResult(101, BOTH, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        rationale(true, BOTH);
        plugin.checkStoragePermission(true);
        // A request is open but the code differs, so this result is ignored too.
        plugin.onRequestPermissionsResult(102, BOTH, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(emptyList(), UnityPlayer.messages);
    }

    @Test
    public void interruptedAnswerFallsBackToWhatIsGrantedNow() {
        rationale(true, BOTH);
        plugin.checkStoragePermission(true);
        grant(BOTH);
        // The interrupted answer carries no results, so the plug-in reports from the grants as
        // they stand now: both are granted, giving "allowed".
        answer(requestFor(BOTH), new String[0]);
        assertEquals(sent("allowed"), UnityPlayer.messages);
    }

    @Test
    public void launchSettingsOpensTheAppDetails() {
        plugin.launchSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's package, so settings open on its own details page.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
