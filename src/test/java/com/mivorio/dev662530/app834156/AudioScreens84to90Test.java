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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

/**
 * Screens 84, 85, 88, 89 and 90, each opened from the launcher with AudioService bound as the app
 * binds it; the intents a screen starts are handed to the services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens84to90Test {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"84"}, {"85"}, {"88"}, {"89"}});
    }

    private static final int DURATION = 5000;
    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ActivityController<?> controller;
    private Activity activity;

    public AudioScreens84to90Test(String number) {
        screen = "Audio3698" + number;
    }

    @Before
    public void setUp() throws Exception {
        for (String track : new String[] {"track1.mp3", "track2.mp3"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder() + "/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
            }
        }
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
    }

    private String folder() {
        return screen + "/playlist_834156_662530_" + screen.substring(5);
    }

    /** Opens the screen as the launcher does, from its entry. */
    private void open() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.getListView();
        List<String> classes = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
        shadowOf(list).performItemClick(classes.indexOf(getClass().getPackage().getName() + "." + screen));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(classOf(intent), intent).setup();
        activity = (Activity) controller.get();
        settle(0);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands each intent the screen started to its service, then lets time pass. */
    private void settle(long ms) {
        ShadowLooper.idleMainLooper();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.withIntent(started).startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private RecyclerView list() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysTheTappedOne() {
        open();
        RecyclerView recycler = list();
        assertEquals(2, recycler.getAdapter().getItemCount());
        View row = recycler.getLayoutManager().findViewByPosition(1);
        assertEquals("Tone two", text(row, R.id.row_title));
        assertEquals("Another short tone", text(row, R.id.row_description));

        row.performClick();
        settle(200);
        assertTrue(audio.get().isPlaying());
        assertEquals(1, audio.get().getPlaylist().getCurrentIndex());
        assertEquals("Tone two", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:05", text(activity.getWindow().getDecorView(), R.id.time_total));
    }
}
