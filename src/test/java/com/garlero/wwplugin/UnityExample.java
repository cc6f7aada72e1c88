package com.garlero.wwplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays Unity's part on a new install: start the plug-in, check and ask for storage, open settings. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        Plugin plugin = Plugin.start("Hud");
        shadowOf(Looper.getMainLooper()).idle();

        plugin.checkStoragePermission(false);
        plugin.checkStoragePermission(true);
        plugin.launchSettings();

        Intent settings = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        System.out.println(settings.getAction() + " " + settings.getData());
    }
}
