/*
 * Prints instead of asserting: the UnityPlayer stub echoes each message Unity would get, and the
 * lines below print the permissions asked for and the settings intent.
 */
package com.garlero.wwplugin;

import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;

/**
 * Plays Unity's part on a new install: start the plug-in, check and ask for storage (the user allows
 * both in Android's dialog), open settings.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        Plugin plugin = Plugin.start("Hud");
        // Lets the fragment commit queued on the main looper run before the plug-in is used.
        shadowOf(Looper.getMainLooper()).idle();

        plugin.checkStoragePermission(false);
        plugin.checkStoragePermission(true);
        // Asking started Android's permission dialog for result, and the dialog is taken from the
        // activity here.
        IntentForResult dialog = shadowOf(UnityPlayer.currentActivity).getNextStartedActivityForResult();
        String[] asked = dialog.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        System.out.println("Android asks for " + Arrays.toString(asked));
        // Results follow the order of the asked names, so both entries are granted.
        shadowOf(UnityPlayer.currentActivity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED}));
        plugin.launchSettings();

        // Prints the settings action and the package URI it carries.
        Intent settings = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        System.out.println(settings.getAction() + " " + settings.getData());
    }
}
