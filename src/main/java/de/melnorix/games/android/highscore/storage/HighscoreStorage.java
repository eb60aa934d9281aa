package de.melnorix.games.android.highscore.storage;

import android.content.Context;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.melnorix.android.jsonmarshaller.JSONMarshaller;
import de.melnorix.android.jsonmarshaller.JSONUnmarshaller;
import de.melnorix.games.android.highscore.BaseHighscoreEntry;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * highscore storage.
 * <p/>
 * abstraction for storing 3 highscore tables:
 * <p/>
 * local - last N local highscores
 * global - global high score table
 * <p/>
 * locals are forsed to be set always , where globals depend on the overall size.
 * Shadows are representing scores around player's score
 */
public class HighscoreStorage<Entry extends BaseHighscoreEntry> {

    public static final String LOG_TAG = "highscore_storage";

    private static final int SIZE_LOCAL_DEFAULT = 200;


    private static final int SIZE_GLOBAL_DEFAULT = 1000;


    boolean loadComplete = false;

    List<Entry> shadow = new ArrayList<Entry>();

    // action to sent when loading is complete
    public static final String HIGHSCORE_LOAD_COMPLETE = "de.melnorix.games.android.HIGHSCORE_LOAD_COMPLETE";

    // filename for local highscore JSON
    public static final String LOCAL_SCORES_JSON = "local_scores.json";

    // filename for global highscore JSON
    public static final String GLOBAL_SCORES_JSON = "global_scores.json";


    /**
     * highscore stoage is attached to context and stores it's data in app's data dir
     */
    final Context context;

    /**
     * class of processed entries - issue of java the erasures
     */
    Class<Entry> clazz;


    int sizeLocal;

    int sizeGlobal;

    /*
     * entries for local highscore
     */
    List<Entry> local;

    /*
     * entries for group highscore
     */
    List<Entry> global;

    /**
     * last submitted entry
     */
    Entry lastSubmited;

    /**
     * indicate that local table needs saving
     */
    boolean dirtyLocal;

    boolean dirtyGlobal;

    Entry currentScore;


    /**
     * time of last processed entry
     */
    long lastEntry;

    public HighscoreStorage(Context context, Class<Entry> clazz) {
        this(context, clazz, SIZE_LOCAL_DEFAULT, SIZE_GLOBAL_DEFAULT);
    }

    /**
     * initialize storage
     *
     * @param context
     * @param clazz
     */
    public HighscoreStorage(Context context, Class<Entry> clazz, int sizeLocal, int sizeGlobal) {
        this.context = context;
        this.clazz = clazz;
        this.sizeLocal = sizeLocal;
        this.sizeGlobal = sizeGlobal;
        local = new ArrayList<Entry>(sizeLocal);
        global = new ArrayList<Entry>(sizeGlobal);
        dirtyLocal = false;
        dirtyGlobal = false;
        lastEntry = 0;
    }

    public Entry getCurrentScore() {
        return currentScore;
    }

    public void setCurrentScore(Entry currentScore) {
        this.currentScore = currentScore;
    }

    public boolean isLoadComplete() {
        return loadComplete;
    }

    /**
     * retune maximum value in global highscore table
     *
     * @return
     */
    public long getMaxScore() {
        if (getGlobal().size() > 0) {
            BaseHighscoreEntry maxScore = getGlobal().get(0);
            if (maxScore != null)
                return maxScore.getPoints();
        }
        return 0;
    }

    /**
     * load highscore data;
     */
    public void load() {


        // load data
        synchronized (local) {
            loadFromFile(LOCAL_SCORES_JSON, local);
        }

        synchronized (global) {
            loadFromFile(GLOBAL_SCORES_JSON, global);

            trimGlobal();
        }

        loadComplete = true;
    }

    void loadFromFile(String filename, List<Entry> store) {
        try {
            Log.d(LOG_TAG, "start load from " + filename);
            // load data file
            FileInputStream fis = context.openFileInput(filename);

            Reader fileReader = new BufferedReader(new InputStreamReader(fis));

            JsonReader reader = new JsonReader(fileReader);
            reader.setLenient(true);
            store.clear();
            // unmarshall all entries
            try {
                store.addAll(JSONUnmarshaller.unmarshallArray(reader, clazz));
            } finally {
                // close reader
                fileReader.close();
            }
            Log.d(LOG_TAG, "load complete");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public Entry getLastSubmited() {
        return lastSubmited;
    }

    public void setLastSubmited(Entry lastSubmited) {
        this.lastSubmited = lastSubmited;
    }

    public void save() throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, IOException {


        if (!loadComplete)
            return;

        // local table, updated always on new entries
        if (isDirtyLocal()) {
            synchronized (local) {
                saveJSON(local, LOCAL_SCORES_JSON);
                setDirtyLocal(false);
            }
        }

        if (isDirtyGlobal()) {
            synchronized (global) {
                // save global table

                saveJSON(global, GLOBAL_SCORES_JSON);
                setDirtyGlobal(false);
            }
        }
    }

    protected void saveJSON(List array, String filename) throws IOException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {


        Log.d(LOG_TAG, "saving file " + filename);
        // create output stream
        OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
        OutputStreamWriter fileWriter = new OutputStreamWriter(os);

        // marshall array
        JsonWriter writer = new JsonWriter(fileWriter);
        try {
            JSONMarshaller.marshallArray(writer, array.toArray());


            // that's it
            writer.flush();
            writer.close();
        } finally {
            os.close();
        }

        Log.d(LOG_TAG, "file save done " + filename);
    }


    /**
     * add high score entry to the storage.
     *
     * @param entry
     */
    public synchronized void add(Entry entry) {

        Log.d(LOG_TAG, "saving new highscore entry:" + entry);

        if (entry != null) {
            setDirtyLocal(true);
            local.add(entry);

            Collections.sort(local, Collections.reverseOrder());
            if (local.size() > sizeLocal)
                // rid of the pain by destroying the lowest elements
                local.subList(sizeLocal, local.size()).clear();


            // add it to global
            addExternalEntry(entry);

        }

        setLastSubmited(entry);
    }


    /**
     * return list of local entries
     *
     * @return
     */
    public List<Entry> getLocal() {
        return local;
    }

    /**
     * return list of global entries
     *
     * @return
     */
    public List<Entry> getGlobal() {
        return global;
    }

    public List<Entry> getShadow() {
        return shadow;
    }

    /**
     * check wather selected points are relevant for the local rating
     *
     * @param points
     * @return
     */
    public boolean isEnough(long points) {
        // check if requested points is enough for storage
        return local.size() < sizeLocal || local.get(local.size() - 1).getPoints() < points;
    }

    /**
     * get position in global score list by given points
     *
     * @param points
     * @return
     */
    public int position(long points) {
        for (int i = 0; i < global.size(); i++) {
            if (global.get(i).getPoints() < points)
                return i;
        }
        return sizeGlobal;
    }

    /**
     * retrieve scores which have not been sent yet
     *
     * @return
     */
    public synchronized List<Entry> getPendingEntries() {
        List<Entry> retval = new ArrayList<Entry>();
        for (Entry entry : local) {
            if (!entry.isSent())
                retval.add(entry);
        }
        return retval;
    }

    public void addExternalEntry(Entry highscoreEntry) {
        synchronized (global) {
            // check if entry is present in global
            if (!global.contains(highscoreEntry)) {
                global.add(highscoreEntry);
                setDirtyGlobal(true);
                trimGlobal();
            }
        }
    }

    public void addExternalEntries(List<? extends BaseHighscoreEntry> retrieved) {
        synchronized (global) {
            for (BaseHighscoreEntry highscoreEntry : retrieved) {
                if (!global.contains(highscoreEntry)) {
                    global.add((Entry) highscoreEntry);
                    setDirtyGlobal(true);
                    updateLastEntry(highscoreEntry.getSubmitDate());
                }
            }
            if (isDirtyGlobal())
                trimGlobal();
        }
    }

    private void updateLastEntry(long date) {
        if (lastEntry < date)
            lastEntry = date;
    }

    private void trimGlobal() {
        Collections.sort(global, Collections.reverseOrder());
        if (global.size() > sizeGlobal)
            // rid of the pain by destroying the lowest elements
            global.subList(sizeGlobal, global.size()).clear();
    }

    public boolean isDirtyLocal() {
        return dirtyLocal;
    }

    public void setDirtyLocal(boolean dirtyLocal) {
        this.dirtyLocal = dirtyLocal;
    }

    public boolean isDirtyGlobal() {
        return dirtyGlobal;
    }

    public void setDirtyGlobal(boolean dirtyGlobal) {
        this.dirtyGlobal = dirtyGlobal;
    }


    public long getLastEntry() {
        return lastEntry;
    }

    public void setLastEntry(long lastEntry) {
        this.lastEntry = lastEntry;
    }

    public int getSizeGlobal() {
        return sizeGlobal;
    }

    public int getSizeLocal() {
        return sizeLocal;
    }


    /**
     * resets all highscore data, marks for resycnchronisation
     */
    public void resync() {
        Log.d(LOG_TAG, "highscore syncronisation requested");
        // remove sent flag from all local highscores
        synchronized (local) {
            for (Entry localEntry : local) {
                localEntry.setSent(false);
            }
        }
        // set last entry time
        setLastEntry(0);
        // mark everything for sync
        setDirtyGlobal(true);
        setDirtyLocal(true);
        // clear global highscores
        synchronized (global) {
            global.clear();
        }
        Log.d(LOG_TAG, "highscore syncronisation done");

    }

    public void addShadowEntries(List<? extends BaseHighscoreEntry> retrieved) {
        synchronized (shadow) {
            shadow.clear();
            for (BaseHighscoreEntry highscoreEntry : retrieved) {
                shadow.add((Entry) highscoreEntry);
            }
        }
    }
}
