package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The first playlist screen, each job from the screen with AudioService (ShadowMediaPlayer) bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio181416Test {
    private static final String P = "com.mivorio.dev653890.app655689.";

    private Application app;
    private AudioService service;
    private ActivityController<Audio181416> controller;
    private Audio181416 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        bindNewService();
        start();
    }

    /** A new AudioService, handed to the screen's bindService as its binder. */
    private void bindNewService() {
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        IBinder binder = Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind);
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio181416.class).setup();
        screen = controller.get();
        run();
    }

    /** Delivers what the screen sent to AudioService, then runs the main looper. */
    private void run() {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(app).clearStartedServices();
        ShadowLooper.idleMainLooper();
    }

    private View row(int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsThePlaylistAndHandsItToTheService() {
        assertEquals("Playlist 1", screen.getTitle().toString());
        assertEquals("Quiet Two", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(3, service.getPlaylist().size());
        assertEquals("Audio181416/playlist_0", service.getPlaylist().id);
    }

    @Test
    public void tapOnATrackPlaysIt() {
        row(1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Quiet Two", service.getCurrentItem().title);
        assertEquals("Quiet Two", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
    }
}
