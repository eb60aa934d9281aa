package de.melnorix.games.android.highscore;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import de.melnorix.games.android.highscore.factory.HighscoreStorageFactory;
import de.melnorix.games.android.highscore.server.HighscoreServer;
import de.melnorix.games.android.highscore.service.HighscoreService;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * the library's start: a game records scores, its host runs the highscore service
 * against the stand-in server, then the tables are printed.
 * <p/>
 * run it with: mvn -B test -Dtest=HighscoreExample
 */
@RunWith(RobolectricTestRunner.class)
public class HighscoreExample {

    /**
     * action of the repeating alarm
     */
    static final String SYNC_ACTION = "de.melnorix.games.android.HIGHSCORE_SYNC";

    /**
     * the game's service names its entry class
     */
    public static class GameHighscoreService extends HighscoreService {
        @Override
        public Class<? extends BaseHighscoreEntry> getEntryClass() {
            return BaseHighscoreEntry.class;
        }
    }

    @Test
    public void run() throws Exception {
        HighscoreServer server = new HighscoreServer();
        // another player's score, on the server already
        server.entries.add(Map.of("points", "950", "submitDate", "1"));

        Context context = RuntimeEnvironment.getApplication();
        host(context, server.url("push"), server.url("pull"), server.url("shadow"));

        // the game: one storage, loaded in background
        HighscoreStorage<BaseHighscoreEntry> storage = loadedStorage(context);
        storage.add(new BaseHighscoreEntry(1200));
        storage.add(new BaseHighscoreEntry(800));
        storage.setCurrentScore(new BaseHighscoreEntry(900));

        // the host: the service receives the alarm's broadcast
        alarm(context);
        storage.save();

        for (BaseHighscoreEntry entry : storage.getLocal())
            System.out.println("local:  " + entry + (entry.isSent() ? " sent" : " not sent"));
        System.out.println("global: " + storage.getGlobal());
        System.out.println("shadow: " + storage.getShadow());
        server.stop();
    }

    /**
     * the host's part: server urls in the application's meta-data, and a signing signature
     */
    static void host(Context context, String pushUrl, String pullUrl, String shadowUrl) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(HighscoreService.PUSH_TAG, pushUrl);
        info.applicationInfo.metaData.putString(HighscoreService.PULL_TAG, pullUrl);
        info.applicationInfo.metaData.putString(HighscoreService.SHADOW_TAG, shadowUrl);
        info.signatures = new Signature[]{new Signature("0123456789abcdef")};
    }

    /**
     * the game's storage, once its load is complete
     */
    static HighscoreStorage<BaseHighscoreEntry> loadedStorage(Context context) throws InterruptedException {
        untilLoadComplete(context, () -> HighscoreStorageFactory.getInstance(context, BaseHighscoreEntry.class));
        return HighscoreStorageFactory.getInstance(context, BaseHighscoreEntry.class);
    }

    /**
     * the host's part: the service registered for the alarm's action, which goes off once
     */
    static void alarm(Context context) throws InterruptedException {
        context.registerReceiver(new GameHighscoreService(), new IntentFilter(SYNC_ACTION));
        untilLoadComplete(context, () -> context.sendBroadcast(new Intent(SYNC_ACTION)));
    }

    /**
     * start something, then run the main looper until HIGHSCORE_LOAD_COMPLETE arrives
     */
    static void untilLoadComplete(Context context, Runnable start) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.set(true);
            }
        }, new IntentFilter(HighscoreStorage.HIGHSCORE_LOAD_COMPLETE));
        start.run();
        for (long end = System.currentTimeMillis() + 60000; !done.get(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no " + HighscoreStorage.HIGHSCORE_LOAD_COMPLETE);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
