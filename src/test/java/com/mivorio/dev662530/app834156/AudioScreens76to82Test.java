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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens 76, 79, 80, 81 and 82, each opened from the launcher with AudioService bound to it as the
 * system would bind it; the intents a screen starts are handed to the service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens76to82Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio3698{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"76"}, {"79"}, {"80"}, {"81"}, {"82"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioScreens76to82Test(String number) {
        screen = "Audio3698" + number;
    }

    @Before
    public void setUp() throws Exception {
        for (String track : new String[] {"track1.mp3", "track2.mp3"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder() + "/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(5000, 100));
            }
        }
        service = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(new Intent()));
        open();
    }

    private String folder() {
        return screen + "/playlist_834156_662530_" + screen.substring(5);
    }

    /** Opens the screen from the launcher entry that names it. */
    private void open() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.getListView();
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(getClass().getPackage().getName() + "." + screen);
        shadowOf(list).performItemClick(entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        activity = controller.get();
        pump();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the intents started so far to AudioService and lets the main looper run. */
    private void pump() {
        for (int round = 0; round < 3; round++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                    service.withIntent(started).startCommand(0, 1);
                }
            }
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String row(int position, int id) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        String[] titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(titles[0], row(0, R.id.row_title));
        assertEquals(titles[1], row(1, R.id.row_title));

        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Playing, service.get().getPlaybackState());
        assertEquals(titles[1], service.get().getNowPlayingText());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
    }
}
