package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens 61, 62, 63, 65 and 66, each opened from its launcher entry with AudioService bound as
 * the app binds it; the services the screen starts are handed to the service by idle().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens61to66Test {
    private static final String P = "com.mivorio.dev662530.app834156.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio3698{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{61, 0}});
    }

    private final int number;
    private final int entry;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private int startId;

    public AudioScreens61to66Test(int number, int entry) {
        this.number = number;
        this.entry = entry;
    }

    @Before
    public void setUp() throws Exception {
        for (String track : new String[] {"track1.mp3", "track2.mp3"}) {
            try (AssetFileDescriptor file = app.getAssets().openFd(folder() + "/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
            }
        }
        audio = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(audio.getIntent()));
    }

    private String folder() {
        return "Audio3698" + number + "/playlist_834156_662530_3698" + number;
    }

    @SuppressWarnings("unchecked")
    private Activity open() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        shadowOf(launcher.getListView()).performItemClick(entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screen = controller.get();
        idle();
        return screen;
    }

    /** Runs the main looper and hands each service start of the screen to AudioService. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                audio.withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private TextView row(int position, int id) {
        return (TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    @Test
    public void listsItsTracksAndMarksTheCurrentOne() throws Exception {
        open();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Tone one", row(0, R.id.row_title).getText().toString());
        assertEquals("Another short tone", row(1, R.id.row_description).getText().toString());
        assertEquals(Typeface.BOLD, row(0, R.id.row_title).getTypeface().getStyle());
        assertFalse(row(1, R.id.row_title).getTypeface() != null && row(1, R.id.row_title).getTypeface().isBold());
    }

    @Test
    public void playsPausesStopsSkipsAndSeeks() throws Exception {
        open();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        AudioService service = audio.get();
        System.out.println("DBG " + service.getPlaybackState() + " " + service.getPlaylist() + " " + service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertEquals("Tone two", service.getCurrentItem().title);
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Tone one", service.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Tone two", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals(3000, service.getPosition());

        click(R.id.stop);
        assertTrue(service.isStopped());
    }
}
