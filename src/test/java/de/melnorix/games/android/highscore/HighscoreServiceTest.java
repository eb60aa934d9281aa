package de.melnorix.games.android.highscore;

import static de.melnorix.games.android.highscore.HighscoreExample.host;
import static de.melnorix.games.android.highscore.HighscoreExample.untilLoadComplete;
import static de.melnorix.games.android.highscore.HighscoreStorageTest.points;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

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
        instance.setAccessible(true);
        instance.set(null, null);
        server = new HighscoreServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    HighscoreStorage<BaseHighscoreEntry> loadedStorage() throws InterruptedException {
        untilLoadComplete(context, () -> HighscoreStorageFactory.getInstance(context, BaseHighscoreEntry.class));
        return HighscoreStorageFactory.getInstance(context, BaseHighscoreEntry.class);
    }

    void alarm() throws InterruptedException {
        context.registerReceiver(new HighscoreExample.GameHighscoreService(), new IntentFilter(HighscoreExample.SYNC_ACTION));
        untilLoadComplete(context, () -> context.sendBroadcast(new Intent(HighscoreExample.SYNC_ACTION)));
    }

    @Test
    public void alarmPushesPullsAndShadows() throws Exception {
        server.entries.add(Map.of("points", "500", "submitDate", "7"));
        host(context, server.url("push"), server.url("pull"), server.url("shadow"));
        HighscoreStorage<BaseHighscoreEntry> storage = loadedStorage();
        BaseHighscoreEntry mine = new BaseHighscoreEntry(300);
        storage.add(mine);
        storage.setCurrentScore(new BaseHighscoreEntry(450));

        alarm();

        assertTrue(mine.isSent());
        assertEquals("300", server.entries.get(1).get("points"));
        assertTrue(server.entries.get(1).get("hash").matches("[0-9a-f]{40}"));
        assertEquals(asList(500L, 300L), points(storage.getGlobal()));
        assertEquals(7, storage.getLastEntry());
        assertEquals(asList(500L, 300L), points(storage.getShadow()));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, shadowOf(alarmManager).peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void unreachablePushLeavesScorePending() throws Exception {
        HighscoreServer gone = new HighscoreServer();
        gone.stop();
        host(context, gone.url("push"), server.url("pull"), server.url("shadow"));
        HighscoreStorage<BaseHighscoreEntry> storage = loadedStorage();
        BaseHighscoreEntry mine = new BaseHighscoreEntry(300);
        storage.add(mine);
        storage.setCurrentScore(mine);

        alarm();

        assertFalse(mine.isSent());
        assertEquals(asList(mine), storage.getPendingEntries());
    }

    @Test
    public void factorySharesOneStorageLoadedInBackground() throws Exception {
        HighscoreStorage<BaseHighscoreEntry> saved = HighscoreStorageTest.loaded(10, 10);
        saved.add(new BaseHighscoreEntry(300));
        saved.save();

        HighscoreStorage<BaseHighscoreEntry> storage = loadedStorage();

        assertEquals(saved.getLocal(), storage.getLocal());
        assertEquals(saved.getGlobal(), storage.getGlobal());
        assertSame(storage, HighscoreStorageFactory.getInstance(context, BaseHighscoreEntry.class));
    }
}
