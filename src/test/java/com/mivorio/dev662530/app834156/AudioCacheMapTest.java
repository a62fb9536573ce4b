/*
 * Robolectric tests of AudioCacheMap. They check how it picks a free file name for a track, and
 * what mergeFrom keeps, replaces and deletes when another map is merged into one. Both tests use
 * the app's cache directory, which setUp registers and creates. The map under test reports each
 * file it deletes to a listener.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> deleted = new ArrayList<>();
    private AudioCacheMap ours;

    @Before
    public void setUp() {
        AudioCacheMap.setDirectory(app);
        new File(AudioCacheMap.defaultCacheMap.getDirectory()).mkdirs();
        // The listener records each deleted path, appending " failed" when the success flag is
        // false. That lets a test compare exactly which deletions happened.
        ours = new AudioCacheMap((fromUri, path, success) -> deleted.add(path + (success ? "" : " failed")));
    }

    /**
     * Marks the track as downloaded under the name and creates an empty file at its path, so the
     * name is taken both in the map and on disk.
     */
    private static void keep(AudioCacheMap map, String url, String name) throws IOException {
        map.setFilename(url, name);
        map.setDownloaded(url, true);
        new File(map.getPath(url)).createNewFile();
    }

    @Test
    public void aNewNameAvoidsFilesAndOtherTracksNames() throws IOException {
        keep(ours, "http://127.0.0.1/a/track.mp3", "track.mp3");
        // Taken only as another track's name, with no file behind it.
        ours.setFilename("http://127.0.0.1/b/track.mp3", "track-1.mp3");

        // "track.mp3" is taken by a file and an entry, and "track-1.mp3" by another URL's entry,
        // so the next free suffix is 2.
        assertEquals("track-2.mp3", ours.generateFilename("http://127.0.0.1/c/track.mp3"));
        // A track's own name is not in its way.
        assertEquals("track-1.mp3", ours.generateFilename("http://127.0.0.1/b/track.mp3"));
    }

    @Test
    public void mergingKeepsAKeptCopyAndDeletesOneThatIsReplaced() throws IOException {
        // With a null listener, deletions made by the other map are not recorded.
        AudioCacheMap theirs = new AudioCacheMap(null);
        keep(ours, "http://127.0.0.1/kept.mp3", "kept.mp3");
        // In ours the kept URL is downloaded, while theirs only has it queued.
        theirs.setStatus("http://127.0.0.1/kept.mp3", CacheItem.CacheState.QUEUED);
        keep(ours, "http://127.0.0.1/old.mp3", "old.mp3");
        // The same URL points at old.mp3 in ours and new.mp3 in theirs. Theirs alone holds a
        // position for the new.mp3 URL.
        keep(theirs, "http://127.0.0.1/old.mp3", "new.mp3");
        theirs.setProgress("http://127.0.0.1/new.mp3", 1500);

        ours.mergeFrom(theirs);

        assertTrue(ours.isDownloaded("http://127.0.0.1/kept.mp3"));
        // The downloaded copy wins over the queued state, which ends up NONE rather than QUEUED.
        assertEquals(CacheItem.CacheState.NONE, ours.getStatus("http://127.0.0.1/kept.mp3"));
        assertEquals(new File(ours.getDirectory(), "new.mp3").getAbsolutePath(), ours.getPath("http://127.0.0.1/old.mp3"));
        // The replaced old.mp3 is deleted exactly once, successfully, through our listener.
        assertEquals(List.of(new File(ours.getDirectory(), "old.mp3").getAbsolutePath()), deleted);
        assertFalse(new File(ours.getDirectory(), "old.mp3").exists());
        assertEquals(1500, ours.getItem("http://127.0.0.1/new.mp3").position);
    }
}
