package de.melnorix.games.android.highscore;

import static de.melnorix.games.android.highscore.HighscoreExample.alarm;
import static de.melnorix.games.android.highscore.HighscoreExample.host;
import static de.melnorix.games.android.highscore.HighscoreExample.loadedStorage;
import static de.melnorix.games.android.highscore.HighscoreStorageTest.points;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import de.melnorix.games.android.highscore.factory.HighscoreStorageFactory;
import de.melnorix.games.android.highscore.server.HighscoreServer;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HighscoreServiceTest {

    final Context context = RuntimeEnvironment.getApplication();

    HighscoreServer server;

    @Before
    public void setUp() throws Exception {
        // the factory's storage outlives a test in the sandbox
        Field instance = HighscoreStorageFactory.class.getDeclaredField("instance");
        // setAccessible lets reflection write the field whatever its declared access.
        instance.setAccessible(true);
        // A null target works here because the field is static, so getInstance in this test does
        // not hand back a storage left over from an earlier test.
        instance.set(null, null);
        // A new server per test binds a fresh port and starts with an empty entry list.
        server = new HighscoreServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void alarmPushesPullsAndShadows() throws Exception {
        // This seeded entry sits at index 0 of the server's list, so the pushed local score lands
        // at index 1, as read at 291. Its submitDate 7 is checked again at 294.
        server.entries.add(Map.of("points", "500", "submitDate", "7"));
        host(context, server.url("push"), server.url("pull"), server.url("shadow"));
        HighscoreStorage<BaseHighscoreEntry> storage = loadedStorage(context);
        BaseHighscoreEntry mine = new BaseHighscoreEntry(300);
        storage.add(mine);
        storage.setCurrentScore(new BaseHighscoreEntry(450));

        alarm(context);

        assertTrue(mine.isSent());
        assertEquals("300", server.entries.get(1).get("points"));
        // Expects 40 lowercase hex characters, which is a 160-bit digest written as hex.
        assertTrue(server.entries.get(1).get("hash").matches("[0-9a-f]{40}"));
        assertEquals(asList(500L, 300L), points(storage.getGlobal()));
        // The pull returns both entries, but the 300 is already held locally, so only the seed's
        // date 7 counts. The external-entries test in HighscoreStorageTest shows the same skip.
        assertEquals(7, storage.getLastEntry());
        // The stub returns the stored entries nearest the requested points. With the current score
        // 450, the distances are 50 for 500 and 150 for 300, which gives this order.
        assertEquals(asList(500L, 300L), points(storage.getShadow()));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // After the sync, the service is expected to leave a repeating alarm with a half-hour
        // interval.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, shadowOf(alarmManager).peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void unreachablePushLeavesScorePending() throws Exception {
        HighscoreServer gone = new HighscoreServer();
        // Stopping the server at once leaves a URL with no listener behind it, so only the push
        // fails while pull and shadow still answer.
        gone.stop();
        host(context, gone.url("push"), server.url("pull"), server.url("shadow"));
        HighscoreStorage<BaseHighscoreEntry> storage = loadedStorage(context);
        BaseHighscoreEntry mine = new BaseHighscoreEntry(300);
        storage.add(mine);
        // The same object serves as both the local entry and the current score.
        storage.setCurrentScore(mine);

        alarm(context);

        assertFalse(mine.isSent());
        assertEquals(asList(mine), storage.getPendingEntries());
    }

    @Test
    public void factorySharesOneStorageLoadedInBackground() throws Exception {
        // This builds a storage directly on the same application context, so the file it saves is
        // the one the factory's storage loads at 322.
        HighscoreStorage<BaseHighscoreEntry> saved = HighscoreStorageTest.loaded(10, 10);
        saved.add(new BaseHighscoreEntry(300));
        saved.save();

        HighscoreStorage<BaseHighscoreEntry> storage = loadedStorage(context);

        assertEquals(saved.getLocal(), storage.getLocal());
        assertEquals(saved.getGlobal(), storage.getGlobal());
        assertSame(storage, HighscoreStorageFactory.getInstance(context, BaseHighscoreEntry.class));
    }
}
