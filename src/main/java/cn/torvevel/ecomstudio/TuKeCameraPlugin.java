/*
 * Provides a two-step capture flow. openCamera checks camera permission, deletes the cached
 * last_capture.jpg, and starts CameraCaptureActivity, falling back to a system capture intent for
 * one fixed package. readLastCapture later returns that cache file as a JPEG data URL. The two
 * methods share only that file path, and openCamera resolves once a screen is launched, so the
 * front end has to poll or call readLastCapture after the capture ends.
 */
package cn.torvevel.ecomstudio;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "TuKeCamera")
public class TuKeCameraPlugin extends Plugin {

    @PluginMethod
    public void openCamera(PluginCall call) {
        try {
            final Activity act = getActivity();
            if (act == null) {
                call.reject("no Activity");
                return;
            }

            // 未授予相机权限时先申请，并告知前端需要权限
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (getContext().checkSelfPermission(android.Manifest.permission.CAMERA)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    try {
                        // The permission result is never observed here. The call resolves at once
                        // with needPermission so the front end can call openCamera again after the
                        // user answers.
                        androidx.core.app.ActivityCompat.requestPermissions(
                                act, new String[]{android.Manifest.permission.CAMERA}, 9911);
                    } catch (Throwable ignored) {}
                    JSObject need = new JSObject();
                    need.put("ok", false);
                    need.put("needPermission", true);
                    call.resolve(need);
                    return;
                }
            }

            // Removing the old file first means readLastCapture returns ok:false until a new
            // capture is written, rather than a stale photo.
            File last = new File(getContext().getCacheDir(), CameraCaptureActivity.LAST_FILE);
            try { if (last.exists()) last.delete(); } catch (Throwable ignored) {}

            launchCamera(act);
            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
        } catch (Throwable t) {
            call.reject("open camera failed: " + t.getMessage());
        }
    }

    /**
     * A failure of the in-app activity falls back to the system intent; if that fails too, the
     * error reaches openCamera, which rejects, since nothing was launched.
     */
    private void launchCamera(Activity act) {
        try {
            Intent i = new Intent(act, CameraCaptureActivity.class);
            act.startActivity(i);
        } catch (Throwable e) {
            Intent sys = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            sys.setPackage("com.hihonor.camera");
            if (act != null) act.startActivity(sys);
            else getContext().startActivity(sys.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @PluginMethod
    public void readLastCapture(PluginCall call) {
        File f = new File(getContext().getCacheDir(), CameraCaptureActivity.LAST_FILE);
        String b64 = readFileB64(f);
        JSObject r = new JSObject();
        if (b64 != null) {
            r.put("ok", true);
            r.put("dataUrl", "data:image/jpeg;base64," + b64);
        } else {
            r.put("ok", false);
        }
        call.resolve(r);
    }

    private String readFileB64(File f) {
        try {
            if (f == null || !f.exists() || f.length() == 0) return null;
            // The limit is 8 × 1024 × 1024 = 8,388,608 bytes; a larger file is treated as absent
            // and readLastCapture reports ok:false.
            if (f.length() > 8 * 1024 * 1024) return null; // 大于 8MB 不读
            java.io.FileInputStream fis = new java.io.FileInputStream(f);
            byte[] buf = new byte[(int) f.length()];
            int off = 0, n;
            while (off < buf.length && (n = fis.read(buf, off, buf.length - off)) > 0) off += n;
            fis.close();
            // Only the off bytes actually read are encoded. NO_WRAP keeps the base64 on one line
            // so the data URL stays valid.
            return Base64.encodeToString(buf, 0, off, Base64.NO_WRAP);
        } catch (Throwable t) {
            return null;
        }
    }
}
