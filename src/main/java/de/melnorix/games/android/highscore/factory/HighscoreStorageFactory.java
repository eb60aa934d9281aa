/*
 * Keeps one HighscoreStorage per process. The storage is created on the first request and filled
 * from disk on a low-priority background thread, which broadcasts HIGHSCORE_LOAD_COMPLETE after
 * loading. Callers get the instance back at once, before loading ends, so they must check
 * isLoadComplete or wait for that broadcast.
 */
package de.melnorix.games.android.highscore.factory;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.melnorix.games.android.highscore.BaseHighscoreEntry;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;

/**
 * singleton harness for highscore table
 */
public class HighscoreStorageFactory {
    final static public String HIGHSCORE_ENTRY_CLASS = "HIGHSCORE_ENTRY_CLASS";

    final public static String LOG_TAG = "HighscoreStorageFactory";
    /**
     * Shared by every caller. Once it is set, the Class argument of later calls is ignored.
     */
    static HighscoreStorage instance;

    /**
     * Synchronized so that concurrent first calls create and load only one storage.
     */
    static public synchronized <Entry extends BaseHighscoreEntry> HighscoreStorage<Entry> getInstance(final Context context, Class<Entry> clazz) {
        if (instance == null) {
            // init
            instance = new HighscoreStorage<Entry>(context, clazz);

            Thread t = new Thread(new Runnable() {
                public void run() {
                    Log.d(LOG_TAG, "starting loader thread");
                    try {
                        instance.load();
                        // notify all active components
                        context.sendBroadcast(new Intent(HighscoreStorage.HIGHSCORE_LOAD_COMPLETE));
                    } catch (Exception e) {
                        // On failure the stack trace is only printed. The instance stays in place
                        // and no retry follows.
                        e.printStackTrace();
                    }
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
        return instance;
    }

}
