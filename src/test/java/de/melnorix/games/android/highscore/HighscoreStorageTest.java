/*
 * Robolectric tests of HighscoreStorage used on its own. Helpers build and load a storage with
 * given table sizes, create entries with fixed submit dates, and reduce lists to their points for
 * comparison. The tests cover ordering and the single global copy, capacity limits, ranking,
 * persistence across instances, resync, and the merge of server entries.
 */
package de.melnorix.games.android.highscore;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.melnorix.games.android.highscore.storage.HighscoreStorage;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HighscoreStorageTest {

    static HighscoreStorage<BaseHighscoreEntry> loaded(int sizeLocal, int sizeGlobal) {
        HighscoreStorage<BaseHighscoreEntry> storage = new HighscoreStorage<>(RuntimeEnvironment.getApplication(), BaseHighscoreEntry.class, sizeLocal, sizeGlobal);
        storage.load();
        return storage;
    }

    /**
     * A fixed submitDate keeps equality predictable, since equals compares the value map of points
     * and submitDate. With currentTimeMillis, two entries with the same points made in the same
     * millisecond would count as equal.
     */
    static BaseHighscoreEntry entry(long points, long submitDate) {
        BaseHighscoreEntry entry = new BaseHighscoreEntry(points);
        entry.submitDate = submitDate;
        return entry;
    }

    static List<Long> points(List<? extends BaseHighscoreEntry> entries) {
        return entries.stream().map(BaseHighscoreEntry::getPoints).collect(Collectors.toList());
    }

    @Test
    public void recordsScoresHighestFirstAndGlobalOnce() {
        HighscoreStorage<BaseHighscoreEntry> storage = loaded(10, 10);
        BaseHighscoreEntry twice = entry(300, 1);
        storage.add(entry(100, 2));
        storage.add(twice);
        storage.add(entry(200, 3));
        // The same entry is added twice: the local table keeps both 300s, while the global table
        // holds it once.
        storage.add(twice);

        assertEquals(asList(300L, 300L, 200L, 100L), points(storage.getLocal()));
        assertEquals(asList(300L, 200L, 100L), points(storage.getGlobal()));
    }

    @Test
    public void fullTableKeepsItsSizeOfHighestScores() {
        HighscoreStorage<BaseHighscoreEntry> storage = loaded(3, 3);
        // Using the points as submitDate gives each entry a distinct date.
        for (long points : new long[]{200, 400, 100, 300})
            storage.add(entry(points, points));

        // Four adds into tables of size 3 drop the lowest score, 100, from both tables.
        assertEquals(asList(400L, 300L, 200L), points(storage.getLocal()));
        assertEquals(asList(400L, 300L, 200L), points(storage.getGlobal()));
        // With the table full at 400, 300 and 200, tying the lowest score of 200 is not enough,
        // but 201 is.
        assertFalse(storage.isEnough(200));
        assertTrue(storage.isEnough(201));
    }

    @Test
    public void ranksByPoints() {
        HighscoreStorage<BaseHighscoreEntry> storage = loaded(3, 5);
        assertEquals(0, storage.getMaxScore());
        storage.add(entry(300, 1));
        storage.add(entry(100, 2));
        // Only 2 of the 3 local slots are used, so even 1 point qualifies.
        assertTrue("table not full yet", storage.isEnough(1));

        assertEquals(300, storage.getMaxScore());
        // 301 beats 300 and ranks first. 200 falls between 300 and 100, so it gets 1. 100 only
        // ties the lowest held score and gets 5, the global size passed to loaded.
        assertEquals(0, storage.position(301));
        assertEquals(1, storage.position(200));
        assertEquals(5, storage.position(100));
    }

    @Test
    public void keepsTablesAcrossRestart() throws Exception {
        HighscoreStorage<BaseHighscoreEntry> storage = loaded(10, 10);
        assertTrue("no file yet", storage.getLocal().isEmpty() && storage.getGlobal().isEmpty());
        BaseHighscoreEntry sent = entry(300, 1);
        sent.setSent(true);
        storage.add(sent);
        storage.add(entry(200, 2));
        storage.save();

        // This storage uses the constructor without sizes and is never loaded. The restarted
        // tables at 420 are expected to match the first storage's, so this save must not replace
        // the file.
        HighscoreStorage<BaseHighscoreEntry> notLoaded = new HighscoreStorage<>(RuntimeEnvironment.getApplication(), BaseHighscoreEntry.class);
        notLoaded.add(entry(900, 3));
        notLoaded.save();

        HighscoreStorage<BaseHighscoreEntry> restarted = loaded(10, 10);
        assertEquals(storage.getLocal(), restarted.getLocal());
        assertEquals(storage.getGlobal(), restarted.getGlobal());
        // The sent flag is expected to survive the save and reload.
        assertTrue(restarted.getLocal().get(0).isSent());
        assertFalse(restarted.getLocal().get(1).isSent());
    }

    @Test
    public void resyncMarksEverythingPending() {
        HighscoreStorage<BaseHighscoreEntry> storage = loaded(10, 10);
        BaseHighscoreEntry sent = entry(300, 1);
        sent.setSent(true);
        storage.add(sent);
        storage.add(entry(200, 2));
        // lastEntry is set to 2 so that the reset to 0 at 439 can be seen.
        storage.setLastEntry(2);

        // Resync is expected to mark every local entry pending again, including the sent 300, to
        // clear the global table and to reset lastEntry.
        storage.resync();

        assertEquals(asList(300L, 200L), points(storage.getPendingEntries()));
        assertTrue(storage.getGlobal().isEmpty());
        assertEquals(0, storage.getLastEntry());
    }

    @Test
    public void externalEntriesSkipHeldOnesAndMoveLastEntry() {
        HighscoreStorage<BaseHighscoreEntry> storage = loaded(10, 10);
        storage.add(entry(300, 20));

        // (300, 20) equals the held entry and is skipped, so lastEntry becomes 9, the latest date
        // among the new entries, and not 20.
        storage.addExternalEntries(asList(entry(100, 7), entry(300, 20), entry(200, 9)));

        assertEquals(asList(300L, 200L, 100L), points(storage.getGlobal()));
        assertEquals(9, storage.getLastEntry());
    }
}
