/*
 * Drives the camera screen as the app reaches it: openCamera goes through the bridge with CAMERA
 * granted, and the intent it started is launched against Robolectric's fake lenses. The tests pin
 * which lens opens first and its label, and that the shutter saves an upright JPEG to the cache
 * and returns its path. They also pin that closing cancels and releases the camera, that a lens
 * with a black preview rolls back to the main one, and how the preview size and cover transform
 * are chosen. Lenses and their parameters are set before openScreen because the screen picks a
 * lens when it opens.
 */
package cn.torvevel.ecomstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureActivityTest {
    private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /** TuKeCamera.openCamera through the bridge, then the screen it started. */
    private static CameraCaptureActivity openScreen() throws Exception {
        MainActivity main = App.start();
        // Granting CAMERA first makes openCamera start the screen at once; without it the plug-in
        // asks for the permission and starts nothing else.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        App.call(main, "TuKeCamera", "openCamera", new JSONObject());
        return App.launchCamera(shadowOf(main).getNextStartedActivity()).get();
    }

    private static String label(CameraCaptureActivity activity) {
        return App.<TextView>field(activity, "lensLabel").getText().toString();
    }

    /**
     * Feeds four identical frames, every byte equal to luma, to the current camera's preview
     * callback, then advances the main looper 1400 ms so that any check posted for later has run.
     */
    private static void previewFrames(CameraCaptureActivity activity, int luma) {
        byte[] frame = new byte[1024];
        Arrays.fill(frame, (byte) luma);
        for (int i = 0; i < 4; i++) shadowOf(App.<Camera>field(activity, "camera")).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
    }

    @Test
    public void shutterSavesAnUprightPhoto() throws Exception {
        App.addLens(0, BACK);
        App.addLens(1, FRONT);
        CameraCaptureActivity activity = openScreen();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("后置主摄", label(activity));

        // App.addLens gives the back lens orientation 90, and the 64x48 JPEG delivered here comes
        // back saved as 48x64, so the saved photo is turned a quarter turn to stand upright.
        App.<View>field(activity, "shotBtn").performClick();
        ByteArrayOutputStream landscape = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, landscape);
        App.deliverJpeg(activity, landscape.toByteArray());

        File saved = new File(activity.getCacheDir(), "last_capture.jpg");
        Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(48, photo.getWidth());
        assertEquals(64, photo.getHeight());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The saved file's path goes back in the result intent under cam_path, and the screen
        // finishes itself.
        assertEquals(saved.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("cam_path"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeButtonReleasesTheCameraAndCancels() throws Exception {
        App.addLens(0, BACK);
        CameraCaptureActivity activity = openScreen();
        Camera camera = App.field(activity, "camera");

        ((ViewGroup) App.<View>field(activity, "textureView").getParent()).getChildAt(1).performClick();

        assertTrue(shadowOf(camera).isReleased());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void switchingToABlackLensRollsBack() throws Exception {
        App.addLens(0, BACK);
        App.addLens(1, FRONT);
        CameraCaptureActivity activity = openScreen();
        View flip = App.field(activity, "flipBtn");

        flip.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("前置摄像头", label(activity));
        // Frames of luma 5 count as no picture: the screen reopens lens 0, restores its label and
        // shows the toast.
        previewFrames(activity, 5);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("后置主摄", label(activity));
        assertEquals("该镜头无画面，已切回主摄", ShadowToast.getTextOfLatestToast());

        flip.performClick();
        // Frames of luma 200 keep the front lens open, so the rollback depends on the frames and
        // not on the switch itself.
        previewFrames(activity, 200);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("前置摄像头", label(activity));
    }

    @Test
    public void aShortFocalBackLensIsSteppedPastOnOpenOnly() throws Exception {
        App.addLens(0, BACK);
        App.addLens(1, BACK);
        App.addLens(2, FRONT);
        // Lens 0 is a back lens with focal length 2.2 and lens 2 a front lens with 2.0, while lens
        // 1 keeps its default. Opening picks lens 1, yet flipping cycles 1, 2, 0 and reaches lens
        // 0 as the ultra-wide, and the front lens with a short focal length is not passed over.
        App.lensParameters(0).set("focal-length", "2.2");
        App.lensParameters(2).set("focal-length", "2.0");

        CameraCaptureActivity activity = openScreen();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("后置主摄", label(activity));

        View flip = App.field(activity, "flipBtn");
        flip.performClick();
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());
        assertEquals("前置摄像头", label(activity));
        flip.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("后置超广角", label(activity));
    }

    @Test
    public void previewPrefersTheWidest169ThenThe43SizeAndCoversTheView() throws Exception {
        App.addLens(0, BACK);
        Camera.Parameters lens = App.lensParameters(0);
        lens.set("preview-size-values", "2560x1440,1280x720,1920x1080,1440x1080,1080x1920");
        CameraCaptureActivity activity = openScreen();
        Camera.Size size = App.<Camera>field(activity, "camera").getParameters().getPreviewSize();
        // 2560x1440 is also 16:9 and wider, yet 1920x1080 is chosen, so the widest size is not
        // taken without limit; the portrait 1080x1920 is not chosen either.
        assertEquals("1920x1080", size.width + "x" + size.height);
        // The 1080x1920 picture covers a 1080x2340 view, centred: the view stretched it, so only x grows.
        TextureView view = App.field(activity, "textureView");
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(view.getSurfaceTexture(), 1080, 2340);
        float[] m = new float[9];
        view.getTransform(null).getValues(m);
        // Worked numbers: the 1920x1080 preview, upright, is 1080x1920. Stretched into 1080x2340
        // it is scaled 1 in x and 1.21875 in y; covering needs the larger, 1.21875, on both axes,
        // so relative to the stretch x grows by 1.21875 and y by 1. The widened 1316.25 px is
        // centred: (1080 - 1316.25) / 2 = -118.125.
        assertArrayEquals(new float[]{1.21875f, 1f, -118.125f, 0f},
                new float[]{m[Matrix.MSCALE_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]}, 0.001f);

        // openScreen builds a fresh MainActivity and screen while the lens parameters persist, so
        // the second screen reads this list. It holds no 16:9 size, and of the 4:3 ones 1600x1200
        // wins over 800x600, while the larger 2048x1536 and the 16:10 1920x1200 are passed over.
        lens.set("preview-size-values", "2048x1536,800x600,1600x1200,1920x1200,1080x1920");
        size = App.<Camera>field(openScreen(), "camera").getParameters().getPreviewSize();
        assertEquals("1600x1200", size.width + "x" + size.height);
    }
}
