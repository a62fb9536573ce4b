package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the screens 78, 83, 86 and 87, each started from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens78to87Test {
    private static final int DURATION = 5000;

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { "Audio369878", 15 }, { "Audio369883", 20 }, { "Audio369886", 23 }, { "Audio369887", 24 } });
    }

    private final String screen;
    private final int launcherEntry;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioScreens78to87Test(String screen, int launcherEntry) {
        this.screen = screen;
        this.launcherEntry = launcherEntry;
    }

    @Before
    public void setUp() throws Exception {
        for (String track : new String[] { "track1.mp3", "track2.mp3" }) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder() + "/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
            }
        }
        audio = Robolectric.buildService(AudioService.class,
                new Intent("com.mivorio.dev662530.app834156.audio.action.START")).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(audio.getIntent()));
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView entries = launcher.getListView();
        shadowOf(entries).performItemClick(launcherEntry);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.mivorio.dev662530.app834156." + screen, started.getComponent().getClassName());
        controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        activity = controller.get();
        idle(0);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private String folder() {
        return screen + "/playlist_834156_662530_" + screen.substring(5);
    }

    /** Runs the main looper and hands what the screen started to the audio service. */
    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.withIntent(intent).startCommand(0, 1);
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            }
        }
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        RecyclerView list = list();
        assertEquals(2, list.getChildCount());
        assertEquals("Tone one", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Another short tone", ((TextView) list.getChildAt(1).findViewById(R.id.row_description)).getText().toString());

        list.getChildAt(1).performClick();
        idle(200);
        assertTrue(audio.get().isPlaying());
        assertEquals(1, audio.get().getPlaylist().getCurrentIndex());
        assertEquals("Tone two", text(R.id.track_title));
    }
}
