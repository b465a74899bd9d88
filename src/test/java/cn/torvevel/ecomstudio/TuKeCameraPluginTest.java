/*
 * Tests the TuKeCamera plug-in through the bridge. Without the CAMERA permission, openCamera
 * resolves not ok and asks for it; with the permission, it deletes the previous last_capture.jpg
 * in the cache and starts CameraCaptureActivity. readLastCapture returns that file as a JPEG data
 * URL, and resolves not ok when the file is missing, empty or larger than 8 MiB.
 */
package cn.torvevel.ecomstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class TuKeCameraPluginTest {
    private final MainActivity main = App.start();
    /**
     * This is the file the camera screen saves each shot to; field initialisers run in order, so
     * main exists when its cache dir is read.
     */
    private final File last = new File(main.getCacheDir(), "last_capture.jpg");

    private JSONObject call(String method) throws Exception {
        // Both methods report failure by resolving with ok false rather than rejecting, so the
        // resolved object is always what gets read.
        return App.call(main, "TuKeCamera", method, new JSONObject()).getResolved();
    }

    @Test
    public void openCameraAsksForThePermissionFirst() throws Exception {
        JSONObject result = call("openCamera");

        assertFalse(result.getBoolean("ok"));
        assertTrue(result.getBoolean("needPermission"));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        assertEquals(9911, asked.requestCode);
        // Robolectric records the permission dialog as a started activity; the empty queue after
        // it shows the camera screen was not started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void openCameraDropsTheLastPhotoAndStartsTheCameraScreen() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A stale capture from an earlier shot, which openCamera is expected to delete before it
        // starts the screen.
        Files.write(last.toPath(), new byte[]{1, 2, 3});

        JSONObject result = call("openCamera");

        assertTrue(result.getBoolean("ok"));
        assertFalse(last.exists());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("cn.torvevel.ecomstudio/.CameraCaptureActivity", started.getComponent().flattenToShortString());
    }

    @Test
    public void readLastCaptureReturnsTheFileAsADataUrl() throws Exception {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 5, 6, (byte) 0xFF, (byte) 0xD9};
        Files.write(last.toPath(), jpeg);

        JSONObject result = call("readLastCapture");

        assertTrue(result.getBoolean("ok"));
        assertEquals("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg), result.getString("dataUrl"));
    }

    @Test
    public void readLastCaptureIsNotOkForAMissingEmptyOrHugeFile() throws Exception {
        assertFalse(call("readLastCapture").getBoolean("ok"));
        Files.write(last.toPath(), new byte[0]);
        assertFalse(call("readLastCapture").getBoolean("ok"));
        try (RandomAccessFile huge = new RandomAccessFile(last, "rw")) {
            // 8 * 1024 * 1024 + 1 = 8388609 bytes, one byte over 8 MiB; setLength makes a file of
            // that size without writing its content.
            huge.setLength(8 * 1024 * 1024 + 1);
        }
        assertFalse(call("readLastCapture").getBoolean("ok"));
    }
}
