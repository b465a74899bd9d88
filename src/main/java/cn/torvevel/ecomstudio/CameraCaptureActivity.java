/*
 * Runs a full-screen portrait camera screen on the legacy android.hardware.Camera API. onCreate
 * builds the views in code and then waits for the TextureView surface: the surface becoming
 * available opens the camera, and its destruction releases it. openCamera chooses a lens, may step
 * once off a short-focal back lens, picks a preview size and fits the rotated preview with
 * configureTransform. The shutter writes an upright JPEG to the cache and returns its path before
 * finishing. The flip button cycles through all lenses, and startBlackCheck rolls back if the new
 * lens shows only black. The camera, curCamId, the id lists and busy are shared by all these
 * paths.
 */
package cn.torvevel.ecomstudio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 相机拍摄：全屏取景 + 快门/取消 + 多镜头切换。
 * 结果存 cache/last_capture.jpg，path 回传。
 */
public class CameraCaptureActivity extends Activity {
    /**
     * The file sits in getCacheDir(), so each capture overwrites the previous one.
     */
    public static final String LAST_FILE = "last_capture.jpg";
    /**
     * This extra is only present when the result is RESULT_OK.
     */
    public static final String KEY_PATH = "cam_path";
    private TextureView textureView;
    private Camera camera;
    /**
     * Set from the shutter press until the picture callback or a failed takePicture clears it;
     * while set, both a second shot and a lens flip are ignored.
     */
    private boolean busy = false;
    /**
     * Filled by pickCameraId on the first open, so both lists are empty until then; flipCamera
     * walks back ids first, then front ids.
     */
    private java.util.List<Integer> backIds = new java.util.ArrayList<Integer>();
    private java.util.List<Integer> frontIds = new java.util.ArrayList<Integer>();
    /**
     * -1 means no lens chosen yet; openCamera only calls pickCameraId in that case.
     */
    private int curCamId = -1;
    private TextView lensLabel;
    private TextView flipBtn;
    /**
     * Written by the preview callback and read by the delayed check: frameSum totals the sampled
     * bytes, frameSamples counts them, frameCount counts frames.
     */
    private long frameSum = 0;
    private int frameCount = 0;
    private int frameSamples = 0;
    private View shotBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait lock matches the fixed 90 degree display orientation that openCamera and
        // configureTransform both assume.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        textureView = new TextureView(this);
        // The preview fills the root; the controls are added after it and therefore draw on top.
        root.addView(textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 顶部取消按钮（直接在 root 上叠加，不做遮罩）
        ImageButton cancel = new ImageButton(this);
        android.graphics.drawable.GradientDrawable cbg = new android.graphics.drawable.GradientDrawable();
        cbg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        cbg.setColor(0x66000000);
        cancel.setBackground(cbg);
        // Releasing before finish frees the device at once; no result is set, so the caller gets
        // Activity's default RESULT_CANCELED.
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { releaseCamera(); finish(); } });
        try {
            // If the icon cannot be loaded, the round button stays, just without an image.
            cancel.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        } catch (Throwable e) {}
        FrameLayout.LayoutParams cpl = new FrameLayout.LayoutParams(dp(46), dp(46));
        cpl.topMargin = dp(16); cpl.leftMargin = dp(16);
        cpl.gravity = Gravity.TOP | Gravity.START;
        cancel.setLayoutParams(cpl);
        root.addView(cancel);

        // 顶部当前镜头标签
        lensLabel = new TextView(this);
        lensLabel.setTextColor(Color.WHITE);
        lensLabel.setTextSize(13);
        lensLabel.setGravity(Gravity.CENTER);
        lensLabel.setPadding(dp(12), dp(5), dp(12), dp(5));
        android.graphics.drawable.GradientDrawable lbg = new android.graphics.drawable.GradientDrawable();
        lbg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        lbg.setCornerRadius(dp(14));
        lbg.setColor(0x99000000);
        lensLabel.setBackground(lbg);
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        llp.topMargin = dp(22);
        lensLabel.setLayoutParams(llp);
        root.addView(lensLabel);

        // 快门按钮（先建，供底部行引用）
        shotBtn = new View(this);
        android.graphics.drawable.GradientDrawable sd = new android.graphics.drawable.GradientDrawable();
        sd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        sd.setColor(Color.WHITE);
        sd.setStroke(dp(3), 0x99FFFFFF);
        shotBtn.setBackground(sd);
        shotBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { takeShot(); } });
        FrameLayout.LayoutParams spl = new FrameLayout.LayoutParams(dp(76), dp(76));
        spl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        spl.bottomMargin = dp(44);
        shotBtn.setLayoutParams(spl);

        // 底部行：左镜头切换 + 中快门
        flipBtn = new TextView(this);
        flipBtn.setText("⇄");
        flipBtn.setTextColor(Color.WHITE);
        flipBtn.setTextSize(24);
        flipBtn.setGravity(Gravity.CENTER);
        flipBtn.setContentDescription("切换镜头");
        flipBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { flipCamera(); } });
        // A row of the flip button and then the shutter, with 28dp between them; the whole row is
        // centered 44dp above the bottom.
        android.widget.LinearLayout bar = new android.widget.LinearLayout(this);
        bar.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        android.widget.LinearLayout.LayoutParams flp = new android.widget.LinearLayout.LayoutParams(dp(48), dp(48));
        flp.rightMargin = dp(28);
        flipBtn.setLayoutParams(flp);
        bar.addView(flipBtn);
        android.widget.LinearLayout.LayoutParams shp = new android.widget.LinearLayout.LayoutParams(dp(76), dp(76));
        shotBtn.setLayoutParams(shp);
        bar.addView(shotBtn);
        FrameLayout.LayoutParams bpl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bpl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        bpl.bottomMargin = dp(44);
        bar.setLayoutParams(bpl);
        root.addView(bar);

        setContentView(root);

        // The camera opens only from this callback, because setPreviewTexture needs a live
        // SurfaceTexture; returning true lets the view free the texture once the camera is
        // released.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { openCamera(st); }
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { configureTransform(w, h); }
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { releaseCamera(); return true; }
            public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });
    }

    @Override
    protected void onDestroy() { releaseCamera(); super.onDestroy(); }

    /**
     * Any failure in the main block releases whatever was opened and finishes the activity with no
     * result.
     */
    private void openCamera(SurfaceTexture st) {
        Camera.Parameters p;
        try {
            // The id is only picked when unset, so the ids chosen by flipCamera and by the
            // black-check rollback are kept, and only the picked default lens may be stepped off.
            boolean picked = curCamId < 0;
            if (curCamId < 0) curCamId = pickCameraId();
            camera = Camera.open(curCamId);
            p = camera.getParameters();
            float focal = 0f;
            // The parameter comes back as a string; if it is missing or not a number, focal stays
            // 0, and the lens is treated as the main lens.
            try { focal = Float.parseFloat(String.valueOf(p.get("focal-length"))); } catch (Throwable ignored) {}
            // 默认落在短焦（超广角）时切到下一颗后置镜头（只前进一次）
            if (picked && focal > 0f && focal < 3f && backIds.size() > 1) {
                int idx = backIds.indexOf(curCamId);
                int nxt = backIds.get((idx + 1) % backIds.size());
                if (nxt != curCamId) {
                    try {
                        // If reopening throws, camera stays null, setParameters below throws, and
                        // the outer catch finishes the activity.
                        camera.release(); camera = null;
                        curCamId = nxt;
                        camera = Camera.open(curCamId);
                        p = camera.getParameters();
                        focal = 0f;
                        try { focal = Float.parseFloat(String.valueOf(p.get("focal-length"))); } catch (Throwable ignored) {}
                    } catch (Throwable re) {}
                }
            }
            // 诊断：记录当前镜头的焦距与预览尺寸
            try {
                // Logging and the lens label share one try block, so a failure here never stops
                // the preview from starting.
                Camera.CameraInfo ci = new Camera.CameraInfo();
                Camera.getCameraInfo(curCamId, ci);
                android.util.Log.i("TukeCam", "OPEN camId=" + curCamId + " facing=" + ci.facing + " focal=" + focal + " preview=" + p.getPreviewSize());
                updateLensLabel(focal, ci.facing);
            } catch (Throwable lg) {}
            // On null, the device's current preview size is kept.
            Camera.Size size = pickPreviewSize(p);
            if (size != null) p.setPreviewSize(size.width, size.height);
            camera.setParameters(p);
            camera.setDisplayOrientation(90);
            camera.setPreviewTexture(st);
            camera.startPreview();
            // The view may already be laid out when the surface arrives, so the transform is
            // applied now and not only on a later size change.
            configureTransform(textureView.getWidth(), textureView.getHeight());
        } catch (Throwable e) {
            try { if (camera != null) camera.release(); } catch (Throwable re) {}
            camera = null;
            finish();
            return;
        }
        try {
            // This logs p, the requested parameters, not a fresh read from the camera.
            Camera.Size ps2 = p.getPreviewSize();
            android.util.Log.i("TukeCam", "PREVIEW size=" + (ps2 == null ? "null" : ps2.width + "x" + ps2.height));
        } catch (Throwable lg) {}
    }

    // 返回初始镜头 id：优先第一颗后置；同时按朝向收集所有镜头
    private int pickCameraId() {
        // New lists on each call, so an id is never listed twice.
        backIds = new java.util.ArrayList<Integer>();
        frontIds = new java.util.ArrayList<Integer>();
        // Camera2 物理尺寸诊断
        try {
            // The Camera2 pass only logs facing and sensor size; it has no effect on the chosen
            // id.
            android.hardware.camera2.CameraManager cm = (android.hardware.camera2.CameraManager) getSystemService(CAMERA_SERVICE);
            if (cm != null) {
                for (String id : cm.getCameraIdList()) {
                    try {
                        android.hardware.camera2.CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                        Integer facing = ch.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING);
                        android.util.SizeF sz = ch.get(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                        double area = sz == null ? 0 : (double) sz.getWidth() * sz.getHeight();
                        android.util.Log.i("TukeCam", "CAM2 id=" + id + " facing=" + facing + " sensorMM=" + (sz==null?"null":sz.getWidth()+"x"+sz.getHeight()) + " area=" + area);
                    } catch (Throwable ee) {}
                }
            }
        } catch (Throwable t2) {}
        try {
            int n = Camera.getNumberOfCameras();
            for (int i = 0; i < n; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                // A camera whose info cannot be read is skipped and can never be selected.
                try { Camera.getCameraInfo(i, info); } catch (Throwable e) { continue; }
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) backIds.add(i);
                else frontIds.add(i);
            }
        } catch (Throwable e) {}
        if (!backIds.isEmpty()) return backIds.get(0);
        if (!frontIds.isEmpty()) return frontIds.get(0);
        // Id 0 is tried even when nothing could be listed; if opening it fails, openCamera's catch
        // ends the activity.
        return 0;
    }

    private void updateLensLabel(float focal, int facing) {
        if (lensLabel == null) return;
        String t;
        // Uses the same below-3 threshold as the lens skip, so the label agrees with it; an
        // unknown focal of 0 shows as the main lens.
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) t = "前置摄像头";
        else if (focal > 0f && focal < 3f) t = "后置超广角";
        else t = "后置主摄";
        lensLabel.setText(t);
    }

    /**
     * Cycles through back ids, then front ids. Example: all is [0,2,1] and the current id is 1, so
     * pos is 2 and next is all[0] = 0. An id not in the list gives pos -1 and goes to the first
     * entry.
     */
    private void flipCamera() {
        if (busy) return;
        java.util.List<Integer> all = new java.util.ArrayList<Integer>();
        all.addAll(backIds); all.addAll(frontIds);
        if (all.size() <= 1) return;
        int pos = all.indexOf(curCamId);
        int prev = curCamId;
        int next = all.get((pos + 1) % all.size());
        try {
            releaseCamera();
            curCamId = next;
            // If there is no surface, the camera stays released with curCamId already advanced,
            // and the surface callback later opens that id.
            if (textureView != null && textureView.isAvailable() && textureView.getSurfaceTexture() != null) {
                openCamera(textureView.getSurfaceTexture());
                startBlackCheck(prev);
            }
        } catch (Throwable e) {}
    }

    // 回调只输出纯黑时亮度均值趋近0 → 判定该镜头无画面并回退
    private void startBlackCheck(final int prevId) {
        // Resetting here keeps samples from an earlier check out of this one.
        frameSum = 0; frameCount = 0; frameSamples = 0;
        try {
            if (camera != null) {
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    public void onPreviewFrame(byte[] data, Camera c) {
                        if (data == null) return;
                        int sum = 0, n = 0;
                        // Reads every 16th byte from the start of the buffer, up to 64 per frame.
                        // In the default NV21 format these are luma bytes. Example: 64 samples of
                        // 5 add 320 to frameSum and 64 to frameSamples.
                        for (int i = 0; i < data.length && n < 64; i += 16, n++) {
                            int v = data[i] & 0xFF;
                            sum += v;
                        }
                        frameSum += sum; frameCount++; frameSamples += n;
                    }
                });
            }
        } catch (Throwable e) {}
        // After 1400 ms the callback is removed and the result is judged; if no frame arrived,
        // nothing is decided and the new lens stays.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                try { if (camera != null) camera.setPreviewCallback(null); } catch (Throwable e) {}
                if (frameSamples <= 0) return;
                double mean = (double) frameSum / frameSamples;
                // Example: frameSum 1200 over 256 samples gives a mean of 4.69, so the previous
                // lens is reopened. The reopened lens is not checked again.
                if (mean < 6.0) {
                    try {
                        releaseCamera();
                        curCamId = prevId;
                        if (textureView != null && textureView.isAvailable() && textureView.getSurfaceTexture() != null) {
                            openCamera(textureView.getSurfaceTexture());
                        }
                        android.widget.Toast.makeText(CameraCaptureActivity.this, "该镜头无画面，已切回主摄", android.widget.Toast.LENGTH_SHORT).show();
                    } catch (Throwable e) {}
                }
            }
        }, 1400);
    }

    // 预览尺寸：优先 16:9 横向，回退 4:3
    private Camera.Size pickPreviewSize(Camera.Parameters p) {
        try {
            java.util.List<Camera.Size> list = p.getSupportedPreviewSizes();
            if (list == null || list.isEmpty()) return null;
            Camera.Size best169 = null, best43 = null, bestAny = null;
            for (Camera.Size s : list) {
                if (s.width <= s.height) continue;
                if (s.width > 1920) continue;
                float r = (float) s.width / s.height;
                if (r > 1.70f && r < 1.80f) {
                    if (best169 == null || s.width > best169.width) best169 = s;
                } else if (r > 1.30f && r < 1.40f) {
                    if (best43 == null || s.width > best43.width) best43 = s;
                }
                if (bestAny == null || s.width > bestAny.width) bestAny = s;
            }
            if (best169 != null) return best169;
            if (best43 != null) return best43;
            if (bestAny != null) return bestAny;
            return list.get(0);
        } catch (Throwable e) { return null; }
    }

    // 预览几何校正：等比放大并居中裁剪，填满 TextureView
    private void configureTransform(int viewWidth, int viewHeight) {
        // Example: preview 1920x1080 gives a display size of 1080x1920; in a 1080x2340 view, sx is
        // 1.0, sy is 1.21875 and scale is 1.21875, so x is scaled by 1.21875 and y by 1.0; the x
        // offset is (1080-1316.25)/2, about -118.
        if (camera == null || textureView == null) return;
        if (viewWidth == 0 || viewHeight == 0) return;
        Camera.Size ps = null;
        try { ps = camera.getParameters().getPreviewSize(); } catch (Throwable e) {}
        if (ps == null) return;
        int bufW = ps.width, bufH = ps.height;
        // Fixed at 90 to match setDisplayOrientation, so the buffer's width and height are always
        // swapped.
        int rot = 90;
        int dispW = (rot == 90 || rot == 270) ? bufH : bufW;
        int dispH = (rot == 90 || rot == 270) ? bufW : bufH;
        float sx = (float) viewWidth / dispW;
        float sy = (float) viewHeight / dispH;
        // 等比放大直到覆盖整屏（中心裁剪，screen不黑但有轻微裁切）
        float scale = Math.max(sx, sy);
        Matrix m = new Matrix();
        // The view has already stretched the preview to its own size, so each axis is scaled from
        // there to the display size times scale.
        m.setScale(dispW * scale / viewWidth, dispH * scale / viewHeight);
        m.postTranslate((viewWidth - dispW * scale) / 2f, (viewHeight - dispH * scale) / 2f);
        try { textureView.setTransform(m); } catch (Throwable e) {}
    }

    private void takeShot() {
        if (camera == null || busy) return;
        busy = true;
        try {
            // Only the JPEG callback is given; the shutter, raw and postview callbacks are null.
            camera.takePicture(null, null, null, new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera c) {
                    File out = new File(getCacheDir(), LAST_FILE);
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        Bitmap bmp = null;
                        try {
                            bmp = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);
                            // A landscape decode is rotated to portrait by the lens's sensor
                            // orientation (90 on most back lenses, 270 on most front ones); the
                            // source bitmap is recycled only after the rotated copy exists.
                            if (bmp != null && bmp.getWidth() > bmp.getHeight()) {
                                Camera.CameraInfo ci = new Camera.CameraInfo();
                                Camera.getCameraInfo(curCamId, ci);
                                Matrix mm = new Matrix();
                                mm.postRotate(ci.orientation);
                                Bitmap rot = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mm, true);
                                bmp.recycle();
                                bmp = rot;
                            }
                        } catch (Throwable de) {}
                        // If decoding failed, the camera's JPEG bytes are written as they are;
                        // otherwise the image is re-encoded at quality 92.
                        if (bmp != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos);
                        } else {
                            fos.write(data);
                        }
                        fos.close();
                    } catch (Throwable e) { out = null; }
                    if (out != null) {
                        Intent d = new Intent();
                        d.putExtra(KEY_PATH, out.getAbsolutePath());
                        setResult(RESULT_OK, d);
                    } else {
                        setResult(RESULT_CANCELED, null);
                    }
                    // takePicture stops the preview, so it is restarted here before the activity
                    // finishes.
                    if (c != null) { try { c.startPreview(); } catch (Throwable ignore) {} }
                    busy = false;
                    finish();
                }
            });
        } catch (Throwable e) {
            // If takePicture throws, the preview restarts and busy is cleared, so the user can try
            // again; no result is set.
            try { camera.startPreview(); } catch (Throwable r) {}
            busy = false;
        }
    }

    private void releaseCamera() {
        // Stop and release are guarded separately, so a failed stop still releases; setting the
        // field to null makes repeated calls do nothing.
        if (camera != null) { try { camera.stopPreview(); } catch (Throwable ignore) {} try { camera.release(); } catch (Throwable ignore) {} camera = null; }
    }

    /**
     * The result is truncated: at density 2.75, dp(46) is 126.5, which becomes 126.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
}
