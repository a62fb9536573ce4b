package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The jobs of screens 68, 69, 70, 71 and 73, each run on the screen as the launcher opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens68to73Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"68", 7}, {"69", 8}, {"70", 9}, {"71", 10}, {"73", 11}});
    }

    private final String screen;
    private final int launcherEntry;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private ActivityController<Activity> controller;
    private Activity activity;

    public AudioScreens68to73Test(String screen, int launcherEntry) {
        this.screen = screen;
        this.launcherEntry = launcherEntry;
    }

    @Before
    public void setUp() throws Exception {
        String folder = "Audio3698" + screen + "/playlist_834156_662530_3698" + screen + "/";
        for (String track : new String[] {"track1.mp3", "track2.mp3"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(5000, 100));
            }
        }
        player = Robolectric.buildService(AudioService.class).create();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
    }

    /** Opens the screen through its launcher entry. */
    @SuppressWarnings("unchecked")
    private void open() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.getListView();
        shadowOf(list).performItemClick(launcherEntry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        try {
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = controller.get();
        idle(100);
    }

    /** Runs the main looper on, handing what the screen started to the player service. */
    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                player.withIntent(started).startCommand(0, 1);
            }
        }
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String rowTitle(int position) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }

    @Test
    public void listsItsTracks() {
        open();
        assertEquals("Audio3698" + screen, activity.getClass().getSimpleName());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Tone one", rowTitle(0));
        assertEquals("Tone two", rowTitle(1));
    }

    @Test
    public void tappingATrackPlaysIt() {
        open();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(300);
        assertTrue(player.get().isPlaying());
        assertEquals(1, player.get().getPlaylist().getCurrentIndex());
    }
}
