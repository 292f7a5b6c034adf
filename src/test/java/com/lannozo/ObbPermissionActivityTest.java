/*
 * Walks ObbPermissionActivity through its storage-permission dialog: asking, granting or denying,
 * retrying, closing or opening settings, and checks how it finishes. Robolectric never answers a
 * permission request by itself, so answer() calls onRequestPermissionsResult directly with the
 * request code the activity uses. Each outcome ends in assertResult: the activity is finishing,
 * with the expected result code and the same intent it was started with.
 */
package com.lannozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.brivetec.drivingschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObbPermissionActivityTest {
    private static final String PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    private Application app;
    private Intent intent;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        intent = new Intent(app, ObbPermissionActivity.class);
    }

    private ActivityController<ObbPermissionActivity> start() {
        return Robolectric.buildActivity(ObbPermissionActivity.class, intent).setup();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Clicks a button of the newest dialog, then runs the main looper so whatever the click posted
     * takes effect.
     */
    private void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(ObbPermissionActivity activity, int grantResult) {
        // Uses 321, the request code that askedPermissionGrantedFinishesOk checks the activity
        // sends.
        activity.onRequestPermissionsResult(321, new String[] {PERMISSION}, new int[] {grantResult});
    }

    private void assertDialog(int message, int positiveButton) {
        // Compares the shown title, message and positive button text with the app's string
        // resources.
        assertEquals(app.getString(R.string.premissions_title), shadowOf(dialog()).getTitle().toString());
        assertEquals(app.getString(message), shadowOf(dialog()).getMessage().toString());
        assertEquals(app.getString(positiveButton), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    private void assertResult(ObbPermissionActivity activity, int resultCode) {
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        assertSame(intent, shadowOf(activity).getResultIntent());
    }

    @Test
    public void askedPermissionGrantedFinishesOk() {
        ObbPermissionActivity activity = start().get();
        // Without the permission, the first dialog shows text 2 with the OK button.
        assertDialog(R.string.premissions_text_2, R.string.premissions_ok_btn);

        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(321, request.requestCode);
        assertEquals(PERMISSION, request.requestedPermissions[0]);

        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertResult(activity, ObbPermissionActivity.PERMISSIONS_RESULT_OK);
    }

    @Test
    public void heldPermissionOrReadableObbFinishesOkAtOnce() {
        shadowOf(app).grantPermissions(PERMISSION);
        // Holding the permission finishes at once, with no dialog.
        assertResult(start().get(), ObbPermissionActivity.PERMISSIONS_RESULT_OK);

        shadowOf(app).denyPermissions(PERMISSION);
        ShadowEnvironment.addExternalDir("storage");
        // With the permission denied but an external storage directory present, it still finishes
        // OK at once.
        assertResult(start().get(), ObbPermissionActivity.PERMISSIONS_RESULT_OK);
    }

    @Test
    public void deniedWithRationaleOffersRetryThenClose() {
        // Rationale is on, so a denial offers Retry instead of Settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        ObbPermissionActivity activity = start().get();
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();

        answer(activity, PackageManager.PERMISSION_DENIED);
        assertDialog(R.string.premissions_text_1, R.string.premissions_retry_btn);
        click(AlertDialog.BUTTON_POSITIVE);
        // Retry makes a new permission request.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        answer(activity, PackageManager.PERMISSION_DENIED);
        // A second denial offers Close on the negative button.
        assertEquals(app.getString(R.string.premissions_close_btn), dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertResult(activity, ObbPermissionActivity.PERMISSIONS_RESULT_NOT_OK);
    }

    @Test
    public void deniedForGoodOpensSettingsAndChecksAgainOnReturn() {
        ActivityController<ObbPermissionActivity> controller = start();
        ObbPermissionActivity activity = controller.get();
        click(AlertDialog.BUTTON_POSITIVE);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // No rationale, so the denial is treated as final and the dialog offers Settings.
        assertDialog(R.string.premissions_text_1, R.string.premissions_settings_btn);

        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens for this app's own package.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(app).grantPermissions(PERMISSION);
        // Back from settings with the permission granted, pausing and resuming makes the activity
        // check again and finish OK.
        controller.pause().resume();
        assertResult(activity, ObbPermissionActivity.PERMISSIONS_RESULT_OK);
    }
}
