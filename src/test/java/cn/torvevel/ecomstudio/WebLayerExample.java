/*
 * Replays a JSON array of web-layer calls, each with a plugin, a method and optional options,
 * against one MainActivity, and prints each resolved or rejected result. After every call it
 * grants any permissions newly asked for, then drains the activities that were started. Permission
 * dialogs are skipped and intents for other apps are printed. Each of this app's own screens is
 * launched as the camera screen with a back and a front lens, its shutter pressed and the photo
 * file delivered. The calls file, photo file and installed packages come from system properties.
 */
package cn.torvevel.ecomstudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The web layer's calls from a JSON file, made through MainActivity's bridge, with a user who allows
 * what is asked and a device whose camera takes the given photo:
 * mvn -B -q test -Dtest=WebLayerExample -Dcalls=examples/calls.json -Dphoto=examples/photo.jpg -Dinstalled=com.tencent.mm
 */
@RunWith(RobolectricTestRunner.class)
public class WebLayerExample {

    @Test
    public void run() throws Exception {
        MainActivity main = App.start();
        ShadowActivity shadow = shadowOf(main);
        // An unset property gives an empty string, whose split yields one empty entry that the
        // trim check skips.
        for (String pkg : System.getProperty("installed", "").split(",")) {
            if (!pkg.trim().isEmpty()) App.install(main, pkg.trim());
        }
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        ShadowActivity.PermissionsRequest asked = null;
        for (int i = 0; i < calls.length(); i++) {
            JSONObject c = calls.getJSONObject(i);
            String name = c.getString("plugin") + "." + c.getString("method");
            JSONObject options = c.optJSONObject("options");
            PluginCall call = App.call(main, c.getString("plugin"), c.getString("method"), options == null ? new JSONObject() : options);
            System.out.println(name + " -> " + (call.getRejected() != null ? "rejected: " + call.getRejected() : call.getResolved()));

            // The shadow keeps returning the last request, so comparing by reference spots only a
            // new one. The call that asked has already resolved, so only a later call in the file
            // sees the grant.
            if (shadow.getLastRequestedPermission() != asked) {
                asked = shadow.getLastRequestedPermission();
                for (String permission : asked.requestedPermissions) {
                    shadowOf(main.getApplication()).grantPermissions(permission);
                    System.out.println("granted: " + permission);
                }
            }
            Intent started;
            while ((started = shadow.getNextStartedActivity()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) continue; // the dialog answered above
                // Implicit intents, and those for other packages such as WeChat's launcher, are
                // only printed.
                if (started.getComponent() == null || !main.getPackageName().equals(started.getComponent().getPackageName())) {
                    System.out.println("started: " + started);
                    continue;
                }
                // Lenses are added before each launch because the screen opens a lens as it
                // starts.
                App.addLens(0, Camera.CameraInfo.CAMERA_FACING_BACK);
                App.addLens(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
                CameraCaptureActivity camera = App.launchCamera(started).get();
                App.<View>field(camera, "shotBtn").performClick();
                App.deliverJpeg(camera, Files.readAllBytes(Paths.get(System.getProperty("photo"))));
                Intent result = shadowOf(camera).getResultIntent();
                // The result intent is null when the screen ended without setting one, and that
                // case is printed as none.
                String path = result == null ? null : result.getStringExtra(CameraCaptureActivity.KEY_PATH);
                // The result code prints as a number: -1 for RESULT_OK, 0 for RESULT_CANCELED.
                System.out.println("CameraCaptureActivity -> " + shadowOf(camera).getResultCode() + " " + (path == null ? "none" : path));
            }
        }
    }
}
