/*
 * Exercises the PayAlbum plug-in through the bridge. saveQr decodes a base64 data URL and writes
 * the bytes into a Pictures album. On the default SDK 35 it does so as a MediaStore row inserted
 * pending and then cleared, and on SDK 28 as a plain file under the public Pictures folder. Other
 * tests pin the default and cleaned names, the rejection messages for bad data URLs, openWechat
 * starting WeChat's launcher only once its package is installed, and ping reporting the SDK. Each
 * test gets a fresh MainActivity from the field initialiser.
 */
package cn.torvevel.ecomstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class PayAlbumPluginTest {
    /**
     * Only a few bytes, not a whole image; saveQr stores them unchanged, so it does not check that
     * the data decodes as a PNG.
     */
    private static final byte[] QR = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private static final String QR_URL = "data:image/png;base64," + Base64.getEncoder().encodeToString(QR);

    private final MainActivity main = App.start();

    private PluginCall saveQr(JSONObject options) throws Exception {
        return App.call(main, "PayAlbum", "saveQr", options);
    }

    @Test
    public void saveQrPublishesAPendingMediaStoreRow() throws Exception {
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());

        JSONObject result = saveQr(new JSONObject().put("dataUrl", QR_URL).put("fileName", "qr.png").put("album", "Shop")).getResolved();

        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.getContentUri("external_primary"), resolver.getInsertStatements().get(0).getUri());
        assertEquals("qr.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/Shop", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The row is inserted with IS_PENDING 1, which keeps it hidden from other apps, and the
        // update that follows sets it to 0 on the returned uri.
        assertEquals(1, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        Uri item = Uri.parse(result.getString("uri"));
        try (InputStream in = main.getContentResolver().openInputStream(item)) {
            assertArrayEquals(QR, in.readAllBytes());
        }
        assertEquals(item, resolver.getUpdateStatements().get(0).getUri());
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertTrue(result.getBoolean("ok"));
        assertEquals("qr.png", result.getString("name"));
        assertEquals("Shop", result.getString("album"));
    }

    @Test
    public void saveQrBelowAndroid10WritesThePicturesFolder() throws Exception {
        // SDK_INT is a static field shared by every test in the JVM, so the finally block puts it
        // back to 35, the level ping reports here, even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            PluginCall call = saveQr(new JSONObject().put("dataUrl", QR_URL).put("fileName", "qr.png").put("album", "Shop"));

            File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Shop/qr.png");
            assertArrayEquals(QR, Files.readAllBytes(out.toPath()));
            assertEquals("file://" + out.getAbsolutePath(), call.getResolved().getString("uri"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void saveQrMakesNamesSafe() throws Exception {
        // A blank album falls back to TukePay, and a missing fileName falls back to the default
        // name.
        JSONObject defaults = saveQr(new JSONObject().put("dataUrl", QR_URL).put("album", "  ")).getResolved();
        assertEquals("TukePay", defaults.getString("album"));
        assertEquals("TUKE-支付码.png", defaults.getString("name"));

        // Tracing the cleaning: in "a b/c?.png" the space, slash and question mark each become an
        // underscore and the dot stays, giving a_b_c_.png. " 店铺 #1 " loses its outer spaces, then
        // the inner space and # each become an underscore, giving 店铺__1 with the Chinese
        // characters kept.
        JSONObject cleaned = saveQr(new JSONObject().put("dataUrl", QR_URL).put("fileName", "a b/c?.png").put("album", " 店铺 #1 ")).getResolved();
        assertEquals("店铺__1", cleaned.getString("album"));
        assertEquals("a_b_c_.png", cleaned.getString("name"));
    }

    @Test
    public void saveQrRejectsBadDataUrls() throws Exception {
        // A missing dataUrl and a non-data URL fail the format check. A data URL with no comma,
        // and one whose payload yields no bytes, pass that check but are rejected as empty.
        assertEquals("dataUrl 缺失或格式错误", saveQr(new JSONObject()).getRejected());
        assertEquals("dataUrl 缺失或格式错误", saveQr(new JSONObject().put("dataUrl", "http://x/qr.png")).getRejected());
        assertEquals("二维码图片数据为空", saveQr(new JSONObject().put("dataUrl", "data:image/png;base64")).getRejected());
        assertEquals("二维码图片数据为空", saveQr(new JSONObject().put("dataUrl", "data:image/png;base64,@@@")).getRejected());
    }

    @Test
    public void openWechatStartsItsLauncherOnlyWhenInstalled() throws Exception {
        // Without the package installed, the call is rejected and no activity starts.
        assertEquals("未安装微信", App.call(main, "PayAlbum", "openWechat", new JSONObject()).getRejected());
        assertNull(shadowOf(main).getNextStartedActivity());

        App.install(main, "com.tencent.mm");
        PluginCall call = App.call(main, "PayAlbum", "openWechat", new JSONObject());

        Intent started = shadowOf(main).getNextStartedActivity();
        // WeChat's launcher is started through an explicit component, with FLAG_ACTIVITY_NEW_TASK
        // set.
        assertEquals("com.tencent.mm/com.tencent.mm.ui.LauncherUI", started.getComponent().flattenToString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(call.getResolved().getBoolean("ok"));
    }

    @Test
    public void pingReportsTheSdk() throws Exception {
        JSONObject ping = App.call(main, "PayAlbum", "ping", new JSONObject()).getResolved();
        assertTrue(ping.getBoolean("ok"));
        // 35 and "15" are the SDK level and release that Robolectric runs these tests at.
        assertEquals(35, ping.getInt("sdk"));
        assertEquals("15", ping.getString("release"));
    }
}
