package cn.torvevel.ecomstudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Iterator;

/** The app as Android and the web layer join it: MainActivity's bridge, the device's lenses and the camera screen. */
final class App {
    private App() {}

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void install(MainActivity main, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    /** Capacitor.Plugins.PLUGIN.METHOD(options), as the web layer makes it. */
    static PluginCall call(MainActivity main, String plugin, String method, JSONObject options) throws Exception {
        JSObject jsOptions = new JSObject();
        for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
            String key = keys.next();
            jsOptions.put(key, options.get(key));
        }
        PluginCall call = new PluginCall(jsOptions);
        main.callPlugin(plugin, method, call);
        return call;
    }

    static void addLens(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90; // as a phone's sensors sit
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The parameters of lens id, which persist across Camera.open as a device's do. */
    static Camera.Parameters lensParameters(int id) {
        Camera camera = Camera.open(id);
        camera.release();
        return camera.getParameters();
    }

    /** Launches the camera screen from the intent that openCamera started, then gives it its preview surface. */
    static ActivityController<CameraCaptureActivity> launchCamera(Intent intent) {
        ActivityController<CameraCaptureActivity> controller =
                Robolectric.buildActivity(CameraCaptureActivity.class, intent).setup();
        TextureView textureView = field(controller.get(), "textureView");
        SurfaceTexture surface = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surface);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
        return controller;
    }

    /** The device's part of a shot: the JPEG bytes reach the callback that takePicture left with the camera. */
    static void deliverJpeg(CameraCaptureActivity activity, byte[] jpeg) {
        Camera camera = field(activity, "camera");
        Camera.PictureCallback callback = field(camera, "mJpegCallback");
        callback.onPictureTaken(jpeg, camera);
    }

    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }
}
