/*
 * Exposes three calls to the web layer through Capacitor: saving a QR image to the gallery,
 * opening a hard-coded messaging app, and reporting the OS version. saveQr checks the data URL and
 * makes the album and file names safe for a path. It then decodes the base64 payload and picks a
 * storage route by SDK level: a pending MediaStore row on Android 10+, or a direct file write plus
 * a media scan below that. Both routes finish the call themselves, resolving with ok, uri, name
 * and album, or rejecting with a message.
 */
package cn.torvevel.ecomstudio;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * PayAlbum 插件：把二维码 dataUrl 保存到系统相册，并可拉起微信。
 */
@CapacitorPlugin(name = "PayAlbum")
public class PayAlbumPlugin extends Plugin {

    /**
     * Fallback album folder, used when the caller omits "album" or passes only whitespace.
     */
    private static final String ALBUM = "TukePay";

    @PluginMethod
    public void saveQr(PluginCall call) {
        String dataUrl = call.getString("dataUrl");
        // Only the "data:" prefix is checked; the declared MIME type is never read, and both save
        // routes store the bytes as PNG.
        if (dataUrl == null || !dataUrl.startsWith("data:")) {
            call.reject("dataUrl 缺失或格式错误");
            return;
        }
        String fileName = call.getString("fileName", "TUKE-支付码.png");
        String albumName = call.getString("album", ALBUM);
        if (albumName == null || albumName.trim().length() == 0) albumName = ALBUM;
        albumName = albumName.trim().replaceAll("[^\\w\\u4e00-\\u9fa5.\\-]", "_");
        // The file name is not trimmed, so a leading or trailing space becomes '_'. No extension
        // is added or checked.
        fileName = fileName.replaceAll("[^\\w\\u4e00-\\u9fa5.\\-]", "_");

        try {
            // decodeBase64 returns null when there is no comma or the payload fails to decode, so
            // both cases land in the "empty data" rejection below.
            byte[] bytes = decodeBase64(dataUrl);
            if (bytes == null || bytes.length == 0) {
                call.reject("二维码图片数据为空");
                return;
            }
            // API 29 and up goes through MediaStore. The older route writes straight to the shared
            // Pictures folder, which needs storage permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveViaMediaStore(bytes, fileName, albumName, call);
            } else {
                saveViaPublicDir(bytes, fileName, albumName, call);
            }
        } catch (Throwable t) {
            call.reject("保存到相册失败：" + t.getMessage());
        }
    }

    // ---- Android 10+ 路径：MediaStore insert + 显式提交 ----
    // 先以 is_pending=1 插入 Pictures/<album>/，写完后再置 0 提交。
    private void saveViaMediaStore(byte[] bytes, String fileName, String albumName, PluginCall call) {
        // RELATIVE_PATH puts the item under Pictures/<album>, for example "Pictures/TukePay".
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                android.os.Environment.DIRECTORY_PICTURES + File.separator + albumName);
        // While IS_PENDING is 1, the row is hidden from other apps until the bytes are written and
        // the flag is cleared below.
        values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);

        android.net.Uri collection = android.provider.MediaStore.Images.Media.getContentUri("external_primary");
        android.net.Uri item = getContext().getContentResolver().insert(collection, values);
        // insert returns null when the provider refuses the row; nothing was created, so there is
        // nothing to delete.
        if (item == null) {
            call.reject("相册写入被系统拒绝");
            return;
        }
        try (java.io.OutputStream os = getContext().getContentResolver().openOutputStream(item)) {
            if (os == null) { call.reject("相册写入流为空"); return; }
            os.write(bytes);
            os.flush();
            os.close();
        } catch (Throwable t) {
            // 写入失败则回收待入位项，避免产生空图占位
            getContext().getContentResolver().delete(item, null, null);
            call.reject("相册写入失败：" + t.getMessage());
            return;
        }
        android.content.ContentValues done = new android.content.ContentValues();
        done.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
        // Clearing IS_PENDING publishes the image; until this update runs, the gallery does not
        // list it.
        getContext().getContentResolver().update(item, done, null, null);

        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("uri", item.toString());
        ret.put("name", fileName);
        ret.put("album", albumName);
        call.resolve(ret);
    }

    // ---- Android 9 及以下路径：写公共目录 + MediaScannerConnection 即时入库 ----
    // 直接写 `Pictures/<album>/`，同名文件覆盖。MediaScannerConnection 把新文件加入 MediaStore。
    private void saveViaPublicDir(byte[] bytes, String fileName, String albumName, PluginCall call) {
        File pictures = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES);
        File destDir = new File(pictures, albumName);
        // The exists check comes first because mkdirs returns false for a folder that already
        // exists, which would otherwise be rejected.
        if (!destDir.exists() && !destDir.mkdirs()) {
            call.reject("无法创建相册目录（缺少存储权限）");
            return;
        }
        // A file with the same name is overwritten, since FileOutputStream truncates an existing
        // file.
        File out = new File(destDir, fileName);
        try (java.io.OutputStream os = new java.io.FileOutputStream(out)) {
            os.write(bytes);
            os.flush();
            os.close();
            // 立即告知系统媒体库扫描，用户打开相册可立刻看到
            new Thread(() -> {
                try {
                    android.media.MediaScannerConnection.scanFile(
                            getContext(),
                            new String[]{out.getAbsolutePath()},
                            new String[]{"image/png"},
                            null);
                } catch (Throwable ignored) {}
            }).start();
        } catch (Throwable t) {
            call.reject("相册写入失败：" + t.getMessage());
            return;
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("uri", android.net.Uri.fromFile(out).toString());
        ret.put("name", fileName);
        ret.put("album", albumName);
        call.resolve(ret);
    }

    /**
     * Takes everything after the first comma, so "data:image/png;base64,AAAA" decodes "AAAA" and
     * the header is ignored. Any decode exception is turned into null.
     */
    private byte[] decodeBase64(String dataUrl) {
        try {
            int comma = dataUrl.indexOf(',');
            if (comma < 0) return null;
            String b64 = dataUrl.substring(comma + 1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return java.util.Base64.getDecoder().decode(b64);
            } else {
                return android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Diagnostic call that always resolves with the numeric SDK level and the release string.
     */
    @PluginMethod
    public void ping(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("sdk", android.os.Build.VERSION.SDK_INT);
        ret.put("release", android.os.Build.VERSION.RELEASE);
        call.resolve(ret);
    }

    // 拉起微信（package: com.tencent.mm）。优先尝试主用户，再回落到默认 launcher。
    @PluginMethod
    public void openWechat(PluginCall call) {
        PackageManager pmgr = getContext().getPackageManager();
        String pkg = "com.tencent.mm";
        boolean started = false;
        try {
            // getPackageInfo throws when the package is not installed; any throwable here is
            // reported as "not installed".
            pmgr.getPackageInfo(pkg, 0);
        } catch (Throwable e) {
            call.reject("未安装微信");
            return;
        }
        // 1. 优先尝试主用户
        try {
            // UserHandle.of and the per-user launch method are looked up by name. If either is
            // missing or denied, the exception is swallowed and started stays false, which sends
            // control to the fallback below.
            Object user0 = android.os.UserHandle.class.getMethod("of", int.class).invoke(null, 0);
            java.lang.reflect.Method m = PackageManager.class.getMethod(
                "getLaunchIntentForPackageAndUser",
                String.class,
                android.os.UserHandle.class
            );
            Intent main = (Intent) m.invoke(pmgr, pkg, user0);
            if (main != null) {
                // NEW_TASK is required when starting from a non-Activity context. The other flags
                // bring an existing task of the app forward instead of stacking a new one.
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // setClassName replaces whatever component the launch intent resolved to, so both
                // attempts target the same activity.
                main.setClassName(pkg, "com.tencent.mm.ui.LauncherUI");
                if (getActivity() != null) getActivity().startActivity(main);
                else getContext().startActivity(main);
                started = true;
            }
        } catch (Throwable ignored) {
        }
        // 2. 回落：标准启动
        if (!started) {
            // Only a failure in this fallback is reported to the caller; a failed first attempt is
            // silent.
            try {
                Intent intent = new Intent();
                intent.setPackage(pkg);
                intent.setClassName(pkg, "com.tencent.mm.ui.LauncherUI");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                if (getActivity() != null) getActivity().startActivity(intent);
                else getContext().startActivity(intent);
            } catch (Throwable t) {
                call.reject("拉起微信失败：" + t.getMessage());
                return;
            }
        }
        // Resolving ok means startActivity did not throw; it does not confirm the app reached the
        // foreground.
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }
}
