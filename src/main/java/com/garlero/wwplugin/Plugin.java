package com.garlero.wwplugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class Plugin extends Fragment {
    public static final String TAG = "WWPlugin_Fragment";
    /**
     * Unity receives this method with one of the four response strings below.
     */
    private static final String CHECK_PERMISSIONS_RESPONSE_METHOD = "PermissionRequestComplete";
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 101;

    private static final String PERMISSION_ALLOWED_RESPONSE = "allowed";
    private static final String PERMISSION_DENIED_RESPONSE = "denied";
    private static final String PERMISSION_DENIED_FOREVER_RESPONSE = "deniedforever";
    private static final String PERMISSION_PENDING_RESPONSE = "pending";

    private static Plugin instance;

    private boolean requestingStoragePermission = false;
    private String gameObjectName;

    /*************************
    * Unity Interface
    *************************/
    private void SendUnityMessage (String method, String param) {
        Log.i(TAG, TAG + ".SendUnityMessage( `" + method + "`, `" + param + "` )");
        UnityPlayer.UnitySendMessage(gameObjectName, method, param);
    }
    public static Plugin start(String gameObjName) {
        // Only the first call creates the fragment, so later calls keep the first GameObject name
        // and ignore theirs.
        if (instance == null) {
            instance = new Plugin();
            instance.gameObjectName = gameObjName;

            // The fragment has no UI and is found by TAG. commit() runs the transaction later, so
            // getActivity() stays null until the fragment is attached.
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
        }

        return instance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void checkStoragePermission(boolean request ) {
        Log.i(TAG, TAG + ".checkStoragePermission()");

        // on pre-M, don't worry about it
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before M, these permissions are granted at install time.
            SendUnityMessage(CHECK_PERMISSIONS_RESPONSE_METHOD, PERMISSION_ALLOWED_RESPONSE);
        }
        // on M and up, we need runtime permissions
        else {
            // get state of current permissions
            Activity activity = getActivity();
            int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

            // already have permission, great
            if (writePermission == PackageManager.PERMISSION_GRANTED &&
                    readPermission == PackageManager.PERMISSION_GRANTED) {
                SendUnityMessage(CHECK_PERMISSIONS_RESPONSE_METHOD, PERMISSION_ALLOWED_RESPONSE);
            }
            // something is denied
            else {
                // if either has been denied forever, report it
                boolean deniedForever = (writePermission != PackageManager.PERMISSION_GRANTED) && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || (readPermission != PackageManager.PERMISSION_GRANTED) && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);

                // A permission counts as denied forever when it is not granted and the system
                // offers no rationale for it. Either permission alone is enough. A permission never
                // asked for has no rationale either, so a request goes ahead and its answer tells.
                if (deniedForever && !request) {
                    SendUnityMessage(CHECK_PERMISSIONS_RESPONSE_METHOD, PERMISSION_DENIED_FOREVER_RESPONSE);
                }
                // if we have been asked to, try to get a "regular" permission
                else if (request) {

                    // This flag allows only one request at a time. Repeat calls get "pending"
                    // until onRequestPermissionsResult clears it, and nothing else clears it.
                    if (!requestingStoragePermission) {
                        requestingStoragePermission = true;

                        // Only the missing permission is requested. Both are requested only when
                        // neither is granted.
                        if (writePermission == PackageManager.PERMISSION_GRANTED)
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
                        else if (readPermission == PackageManager.PERMISSION_GRANTED)
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
                        else
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
                    } else {
                        SendUnityMessage(CHECK_PERMISSIONS_RESPONSE_METHOD, PERMISSION_PENDING_RESPONSE);
                    }
                }
                // if neither of the above, we're just not allowed
                else {
                    SendUnityMessage(CHECK_PERMISSIONS_RESPONSE_METHOD, PERMISSION_DENIED_RESPONSE);
                }
            }
        }
    }

    /**
     * This opens the app's system settings page, where a permission denied forever can still be
     * granted.
     */
    public void launchSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivity(settingsIntent);
    }

    /*************************
    * Fragment
    *************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the same instance across configuration changes keeps the static instance and the
        // pending flag valid.
        setRetainInstance (true);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int reqCode, @NonNull String[] perms, @NonNull int[] results) {
        // Other request codes are ignored, and so are results that arrive when this instance made
        // no request.
        super.onRequestPermissionsResult(reqCode, perms, results);

        // handle our request
        if (reqCode == REQUEST_CODE_STORAGE_PERMISSION && requestingStoragePermission) {
            // based on the results, get boolean values for whether we have what we want
            boolean writeAllowed = false;
            boolean readAllowed = false;

            for (int i = 0; i < perms.length; i++)
            {
                // The results array may be shorter than perms, or empty when the request is
                // interrupted, so reading past it is skipped.
                if (i < results.length) {
                    if (TextUtils.equals(perms[i], Manifest.permission.WRITE_EXTERNAL_STORAGE) && results[i] == PackageManager.PERMISSION_GRANTED)
                        writeAllowed = true;
                    else if (TextUtils.equals(perms[i], Manifest.permission.READ_EXTERNAL_STORAGE) && results[i] == PackageManager.PERMISSION_GRANTED)
                        readAllowed = true;

                    if (writeAllowed && readAllowed)
                        break;
                }
            }

            // ensure we've got what we're waiting on in case the results arrays were incomplete
            if (!writeAllowed)
                writeAllowed = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            // This falls back to the current grant state whenever the arrays did not confirm a
            // grant.
            if (!readAllowed)
                readAllowed = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            // if either is explicitly denied forever, note it
            boolean deniedForever = !writeAllowed && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || !readAllowed && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);

            // The flag is cleared before Unity is told, so its handler can call
            // checkStoragePermission again.
            requestingStoragePermission = false;

            // we got what we want
            if (writeAllowed && readAllowed) {
                SendUnityMessage(CHECK_PERMISSIONS_RESPONSE_METHOD, PERMISSION_ALLOWED_RESPONSE);
            }
            // something is denied
            else {
                // report whether we were denied normally or forever
                if (deniedForever) {
                    SendUnityMessage(CHECK_PERMISSIONS_RESPONSE_METHOD, PERMISSION_DENIED_FOREVER_RESPONSE);
                } else {
                    SendUnityMessage(CHECK_PERMISSIONS_RESPONSE_METHOD, PERMISSION_DENIED_RESPONSE);
                }
            }
        }
    }
}
