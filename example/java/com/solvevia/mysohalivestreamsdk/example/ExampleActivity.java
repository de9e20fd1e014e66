/*
 * Drives a whole broadcast through IMysohaLivestream from one Activity. onCreate builds the SDK
 * over a full-screen FrameLayout, with this activity as the listener. When the streamer callback
 * reports code 9, it sets the URL, extra values, watermark and effect, then calls authSDK. When
 * the secure callback reports code -54, it posts startBroadcasting to the main looper half a
 * second later. Every code, JSON event and bandwidth warning is printed to standard output, which
 * lets a harness follow the run. onDestroy releases the SDK, so live must have been created in
 * onCreate first.
 */
package com.solvevia.mysohalivestreamsdk.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import com.solvevia.mysohalivestreamsdk.manager.IMysohaLivestream;
import com.solvevia.mysohalivestreamsdk.manager.OnInfoConnectionListener;

import org.json.JSONObject;

import java.util.Collections;

/**
 * An app that goes live through the SDK's public surface only. The stream URL comes from the
 * intent's "url" extra. It prints every code and event it hears.
 */
public class ExampleActivity extends Activity implements OnInfoConnectionListener {
    private IMysohaLivestream live;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout preview = new FrameLayout(this);
        setContentView(preview);
        live = IMysohaLivestream.create(this, preview, true, this);
    }

    @Override
    protected void onDestroy() {
        live.releaseResource();
        super.onDestroy();
    }

    @Override
    public void onStreamerListener(int code) {
        System.out.println("streamer: " + code);
        // All settings are applied on code 9, before authSDK is called; get(1) takes the second
        // entry of the effect list, so that list needs at least two entries.
        if (code == 9) {
            live.setStreamUrl(getIntent().getStringExtra("url"));
            live.setLivestreamExtraValues(Collections.singletonMap("videoId", "example-video"));
            live.setObjectWatermark("LIVE", Color.WHITE, 48);
            live.setEnableWatermark(true);
            live.setEffect(live.getEffectList().get(1));
            System.out.println("preview sizes: " + live.getPreviewResolutionList(IMysohaLivestream.MSHAspectRatio.RATIO_4_3));
            live.authSDK("example-app", "example-secret", "example-player");
        }
    }

    @Override
    public void onStreamerListener(JSONObject event) {
        System.out.println("event: " + event);
    }

    @Override
    public void onSecureSDKListener(int code) {
        System.out.println("secure: " + code);
        if (code == -54) {
            // The answer arrives on the auth thread; go live from the main thread, as a user's tap would.
            new Handler(getMainLooper()).postDelayed(
                    () -> System.out.println("startBroadcasting: " + live.startBroadcasting()), 500);
        }
    }

    @Override
    public void onLowStreamBandwidthListener(int upstreamBandwidth, double idealBandwidth) {
        System.out.println("low bandwidth: " + upstreamBandwidth + "/" + idealBandwidth);
    }
}
