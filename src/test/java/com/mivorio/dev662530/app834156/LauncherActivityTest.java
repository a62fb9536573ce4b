/*
 * Checks that the launcher lists its 36 entries by title in a fixed order and that tapping an
 * entry starts the matching activity through an explicit intent. The printed lines only show the
 * entries and the opened class in the test output.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void listsTheEntriesByTitleAndOpensTheChosenActivity() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.getListView();
        // Position 0 is "Audio 61" and position 34 is "About". Other tests depend on these
        // positions: 34 for Html100908 and 35 for the store entry.
        assertEquals(36, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("launcher entry: " + list.getAdapter().getItem(i));
        }
        assertEquals("Audio 61", list.getAdapter().getItem(0));
        assertEquals("About", list.getAdapter().getItem(34));

        shadowOf(list).performItemClick(34);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        System.out.println("opened: " + started.getComponent().getClassName());
        // The class name is compared in full, so renaming or moving the activity breaks this
        // check.
        assertEquals("com.mivorio.dev662530.app834156.Html100908", started.getComponent().getClassName());
    }
}
