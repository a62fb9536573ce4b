/*
 * Binds a two-track playlist built from the Audio369861 resource arrays to a RecyclerView through
 * PlaylistAdapter. It then checks that each row shows its track's title, that only the current
 * track's row is bold with a leading icon, and that tapping a row passes its position to the tap
 * listener.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Collects the positions the adapter reports on tap.
     */
    private final List<Integer> clicked = new ArrayList<>();

    @Test
    public void listsTheTracksMarksTheCurrentOneAndReportsTaps() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // An expander with no expansion step builds the playlist straight from the four parallel
        // arrays: files, titles, descriptions and types.
        Playlist playlist = new Playlist.PlaylistExpander("Audio369861", "").withResources(activity,
                R.array.Audio369861_track_files, R.array.Audio369861_track_titles,
                R.array.Audio369861_track_descriptions, R.array.Audio369861_track_types).build();
        // Track 1 is marked current and paused, so its row must be drawn differently from track 0.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter.TrackClickListener onTap = clicked::add;
        // The context menu listener does nothing here; only taps are checked.
        PlaylistAdapter.ContextMenuListener onMenu = (ContextMenu menu, int position) -> { };
        list.setAdapter(new PlaylistAdapter(activity, onTap, onMenu, playlist, R.layout.audio_list_row_audio369861));
        activity.setContentView(list);
        // Without an explicit measure and layout the RecyclerView creates no rows, and
        // getChildCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Two rows, one per track of the Audio369861 arrays, laid out in a 480 by 800 box.
        assertEquals(2, list.getChildCount());
        TextView first = list.getChildAt(0).findViewById(R.id.row_title);
        TextView current = list.getChildAt(1).findViewById(R.id.row_title);
        assertEquals(playlist.getItem(0).title, first.getText().toString());
        // A TextView with no typeface set counts as NORMAL.
        assertEquals(Typeface.NORMAL, first.getTypeface() == null ? Typeface.NORMAL : first.getTypeface().getStyle());
        // Index 0 of getCompoundDrawables is the left drawable, which only the current row
        // carries.
        assertNull(first.getCompoundDrawables()[0]);
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
        assertNotNull(current.getCompoundDrawables()[0]);

        // Tapping row 0 must report position 0 and nothing else.
        list.getChildAt(0).performClick();
        assertEquals("[0]", clicked.toString());
    }
}
