/*
 * Registers both plug-ins before super.onCreate, because the bridge builds the registered plug-ins
 * during onCreate and would miss any added later.
 */
package cn.torvevel.ecomstudio;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * 启动页：注册应用自带的插件，供 Web 层按名调用。
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(TuKeCameraPlugin.class);
        registerPlugin(PayAlbumPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
