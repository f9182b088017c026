package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio181433Test {
    private Application app;
    private AudioService service;
    private Audio181433 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    private Audio181433 start(Intent intent) {
        ActivityController<Audio181433> controller = Robolectric.buildActivity(Audio181433.class, intent).setup();
        screen = controller.get();
        run(100);
        return screen;
    }

    /** Hands AudioService what the screen started and lets the main looper run for ms. */
    private void run(long ms) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                System.err.println("DBG start " + started);
                service.onStartCommand(started, 0, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        start(null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        android.content.IntentFilter f = new android.content.IntentFilter("com.mivorio.dev653890.app655689.broadcast.STATE_CHANGED");
        f.addAction("com.mivorio.dev653890.app655689.broadcast.ERROR"); f.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context c, Intent i) { System.err.println("DBG bc " + i.getAction() + " " + i.getExtras()); }
        }, f);
        row(1).performClick();
        System.err.println("DBG started=" + shadowOf(app).peekNextStartedService());
        run(100);
        run(100);
        System.err.println("DBG state=" + service.getState() + " pl=" + service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
