/*
 * Makes sure the app can read its expansion (OBB) files, requesting external storage write
 * permission when the OBB directory cannot be listed, and finishes with PERMISSIONS_RESULT_OK or
 * PERMISSIONS_RESULT_NOT_OK. checkPermission shows an explanatory dialog whose button triggers the
 * system request. onRequestPermissionsResult then succeeds, offers a retry or, when the system
 * will no longer prompt, sends the user to the app settings. The static wasInSettings flag makes
 * onResume check again after the return from settings. Dialog texts are looked up by resource name
 * at run time.
 */
package com.lannozo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class ObbPermissionActivity extends Activity {

    /**
     * Shared by the permission request and the settings launch; permission results with any other
     * code are ignored.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 321;
    private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Result codes passed to setResult, each time with the launching intent as data.
     */
    public static final int PERMISSIONS_RESULT_OK = 123;
    public static final int PERMISSIONS_RESULT_NOT_OK = 456;

    /**
     * Static so it is set when the settings screen is opened and cleared on the next resume.
     */
    private static boolean wasInSettings = false;

    @Override
    public void onResume() {
        super.onResume();

        // Only a return from settings rechecks; other resumes, such as after the system prompt,
        // are handled by onRequestPermissionsResult.
        if (wasInSettings) {
            wasInSettings = false;
            checkPermission();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start must not recheck on resume because of a flag left from an earlier
        // instance.
        wasInSettings = false;

        checkPermission();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST_CODE) {
            return;
        }

        boolean hasPermission = false;

        // Success needs the write permission itself granted; other entries do not count, and an
        // empty result counts as denied.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            if (permission.equals(WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
                break;
            }
        }

        if (hasPermission) {
            returnSuccess();
        }
        else {
            // True when the user denied without asking not to be asked again, so another request
            // can still show the system prompt.
            boolean canAsk = shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE);

            if (canAsk) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setTitle(getString(getStringId("premissions_title")))
                        .setMessage(getString(getStringId("premissions_text_1")))
                        .setPositiveButton(getString(getStringId("premissions_retry_btn")), btnListenerAsk)
                        .setNegativeButton(getString(getStringId("premissions_close_btn")), btnListenerFail)
                        .setCancelable(false)
                        .show();
            }
            else {
                // The user chose not to be asked again, so only the app settings can grant it
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setTitle(getString(getStringId("premissions_title")))
                        .setMessage(getString(getStringId("premissions_text_1")))
                        .setPositiveButton(getString(getStringId("premissions_settings_btn")), btnListenerSettings)
                        .setNegativeButton(getString(getStringId("premissions_close_btn")), btnListenerFail)
                        .setCancelable(false)
                        .show();
            }
        }
    }

    private void checkPermission() {
        // Listing the OBB directory is enough, so the permission is requested only when that
        // listing fails.
        boolean hasPermission = ObbPermissionActivity.canAccessObb(this) || checkCallingOrSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (hasPermission) {
            returnSuccess();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle(getString(getStringId("premissions_title")))
                    .setMessage(getString(getStringId("premissions_text_2")))
                    .setPositiveButton(getString(getStringId("premissions_ok_btn")), btnListenerAsk)
                    .setCancelable(false)
                    .show();
        }
    }

    private void returnSuccess() {
        Intent intent = getIntent();
        setResult(ObbPermissionActivity.PERMISSIONS_RESULT_OK, intent);
        finish();
    }

    private int getStringId(String name) {
        // Returns 0 when no string resource has that name in the app's package.
        return getResources().getIdentifier(name, "string", getApplicationContext().getPackageName());
    }

    @TargetApi(Build.VERSION_CODES.M)
    private final DialogInterface.OnClickListener btnListenerAsk = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Both the first dialog and the retry dialog lead here; the answer arrives in
            // onRequestPermissionsResult.
            requestPermissions(new String[] { WRITE_EXTERNAL_STORAGE }, PERMISSIONS_REQUEST_CODE);
        }
    };

    private final DialogInterface.OnClickListener btnListenerSettings = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            // This activity does not override onActivityResult; the recheck comes from onResume
            // through wasInSettings.
            startActivityForResult(intent, PERMISSIONS_REQUEST_CODE);

            // Set after launching, so the next onResume of this activity checks the permission
            // again.
            wasInSettings = true;
        }
    };

    private final DialogInterface.OnClickListener btnListenerFail = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = getIntent();
            // Chosen from either denial dialog; the activity finishes without the permission.
            setResult(ObbPermissionActivity.PERMISSIONS_RESULT_NOT_OK, intent);
            finish();
        }
    };

    public static boolean canAccessObb(Context c) {
        try {
            // A null listing, returned when the directory cannot be read, or any exception counts
            // as no access.
            return (c.getObbDir().listFiles() != null);
        } catch (Exception e) {
            return false;
        }
    }
}
