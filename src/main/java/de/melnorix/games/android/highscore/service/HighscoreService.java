/*
 * Syncs the highscore storage with a server each time this abstract receiver gets its intent. On
 * first receipt it reads the push, pull and shadow URLs from application meta-data. It makes sure
 * a half-hourly repeating alarm rebroadcasts the same action. Then, on a low-priority thread, it
 * pushes unsent local entries, pulls newer global entries, and submits the current score to get
 * nearby shadow scores. Each POST carries a SHA hash over the app signature and the entry, plus
 * the entry's value map as form fields. Subclasses supply the entry class used to decode
 * responses.
 */
package de.melnorix.games.android.highscore.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import de.melnorix.android.jsonmarshaller.JSONUnmarshaller;
import de.melnorix.games.android.highscore.BaseHighscoreEntry;
import de.melnorix.games.android.highscore.factory.HighscoreStorageFactory;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * intent receiver class receiving communication hooks:
 *
 * extract url from manifest picking snapshot of highscore storage
 * and sending it to server using REST api.
 *
 * this intent is presumed to be triggered by system alarm clock
 */
public abstract class HighscoreService extends BroadcastReceiver {

    static public final String LOG_TAG = "highscore_service";

    /**
     * Meta-data names looked up in the application's manifest entry; their values are cast to
     * String.
     */
    static public final String PUSH_TAG = "push_url";

    static public final String PULL_TAG = "pull_url";

    static public final String SHADOW_TAG = "shadow_url";

    /**
     * URLs are cached on this instance. The lookup below is repeated only while push or pull is
     * null, so a missing shadow URL alone never triggers a re-read.
     */
    String pushUrl;

    String pullUrl;

    String shadowUrl;

    /**
     * return class of highscore entry
     *
     * @return
     */
    public abstract Class<? extends BaseHighscoreEntry> getEntryClass();


    /**
     * Only the meta-data lookup and alarm scheduling run on the calling thread; all network work
     * is deferred to the worker thread.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.d(LOG_TAG, "highscore service received intent:" + intent);


        // create fresh http client for every activation
        httpClient = new DefaultHttpClient();


        // retrieve urls form metadata
        if (pullUrl == null || pushUrl == null) {
            try {
                Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                // an application without any meta-data has none of the tags
                if (metaData == null)
                    metaData = Bundle.EMPTY;

                // extract tags
                pushUrl = (String) metaData.get(PUSH_TAG);
                pullUrl = (String) metaData.get(PULL_TAG);
                shadowUrl = (String) metaData.get(SHADOW_TAG);

            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "error retrieving component meta data", e);
                // Without package info, this receipt neither schedules an alarm nor syncs.
                return;
            }

            // Missing URLs are only logged. Each stage below checks its own URL and is skipped
            // when it is null.
            if (pullUrl == null || pushUrl == null || shadowUrl == null) {
                Log.e(LOG_TAG, "please configure push, pull and shadow  URL in metadata, missing will be ignored");
            }

            Log.d(LOG_TAG, "configured push:" + pushUrl);
            Log.d(LOG_TAG, "configured pull:" + pullUrl);
            Log.d(LOG_TAG, "configured shadow:" + shadowUrl);
        }


        Log.d(LOG_TAG, "service activated: " + System.currentTimeMillis());


        // check for active alarm intent:
        Intent activeIntentCheck = new Intent(intent.getAction());

        // The check intent carries only the received action. With request code 0 it matches the
        // PendingIntent created below, so FLAG_NO_CREATE yields null only when no alarm exists
        // yet.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // check for present intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, activeIntentCheck, PendingIntent.FLAG_NO_CREATE);
        Log.d(LOG_TAG, "pending intent: " + pendingIntent);


        // An existing alarm is left untouched, so repeated receipts never stack alarms. Otherwise
        // an inexact RTC alarm starts now and repeats about every half hour; RTC does not wake a
        // sleeping device.
        if (pendingIntent == null) {
            // no alarm yet - schedule repeating one
            pendingIntent = PendingIntent.getBroadcast(context, 0, activeIntentCheck, 0);
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);

            Log.d(LOG_TAG, "scheduled intent: " + pendingIntent);
        }


        // do the work in separate thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Log.d(LOG_TAG, "retrieve instance of storage");
                    // detect highscore storage / thread will live forever
                    HighscoreStorage<? extends BaseHighscoreEntry> highscoreStorage = HighscoreStorageFactory.getInstance(context, getEntryClass());

                    // check if load complete
                    if (!highscoreStorage.isLoadComplete()) {
                        // On the first call in a process, getInstance has only just started
                        // loading. That run therefore ends here without a broadcast, and a later
                        // alarm does the sync.
                        Log.d(LOG_TAG, "load not complete - bail out");
                        return;
                    }


                    // get app signature
                    Signature appSignature = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];


                    // The signature's character form is turned into bytes with the platform
                    // default charset. These bytes prefix every hash computed below.
                    byte[] signature = appSignature.toCharsString().getBytes();
                    // One digest is reused for every request. digestEntry resets it, and the
                    // digest() call in setupPushRequest finishes and resets it again, so each hash
                    // covers the signature plus exactly one entry.
                    MessageDigest digest = MessageDigest.getInstance("SHA");

                    if (pushUrl != null) {
                        Log.d(LOG_TAG, "pushing entries");
                        // do pending pushes
                        List<? extends BaseHighscoreEntry> pendingEntries = highscoreStorage.getPendingEntries();
                        // getPendingEntries returns a new list of unsent local entries, so marking
                        // one as sent during the loop does not disturb iteration.
                        for (BaseHighscoreEntry entry : pendingEntries) {
                            try {
                                Log.d(LOG_TAG, "pushing entry:" + entry);
                                digestEntry(signature, digest, entry);

                                HttpPost pushRequest = new HttpPost(pushUrl);

                                setupPushRequest(digest, entry, pushRequest);


                                // submit the request
                                HttpResponse response = httpClient.execute(pushRequest);
                                Log.d(LOG_TAG, "response:" + response.getStatusLine());
                                if (response.getStatusLine().getStatusCode() == 200) {
                                    // Only status 200 marks the entry sent. Any other status
                                    // leaves it pending for the next run. The dirty flag makes a
                                    // later save persist the sent flag; nothing here calls save.
                                    // Whatever the status, the body is consumed and the thread
                                    // sleeps 10 s, so five pending entries take at least 50 s.
                                    Log.d(LOG_TAG, "success");

                                    // mark entry as sent:
                                    entry.setSent(true);
                                    // force saving the storage file
                                    highscoreStorage.setDirtyLocal(true);
                                }

                                // ignore body
                                if (response.getEntity() != null)
                                    response.getEntity().consumeContent();

                                // give server a chance to calm down
                                Thread.sleep(10000);
                            } catch (Exception e) {
                                // One entry's failure, network or interrupted sleep, does not stop
                                // the remaining entries.
                                Log.e(LOG_TAG, "exception while pushing entry, ignore it", e);
                            }
                        }
                    }


                    // we have now all pending scores. now we are doing the scores retrieval time
                    long lastEntry = highscoreStorage.getLastEntry();

                    if (pullUrl != null) {
                        // "since" is the newest submit date seen among previously pulled entries,
                        // or 0 after a resync or on a fresh storage.
                        Log.d(LOG_TAG, "pulling since: " + lastEntry);
                        // create pull request from last successfull query until now
                        HttpGet pullRequest = new HttpGet(pullUrl + "?since=" + lastEntry);

                        // retrieve entries submitted half hour prior to it
                        lastEntry = System.currentTimeMillis() - AlarmManager.INTERVAL_HALF_HOUR;
                        // submit the request
                        try {

                            HttpResponse response = httpClient.execute(pullRequest);
                            if (response.getStatusLine().getStatusCode() == 200) {
                                Log.d(LOG_TAG, "successfully pulled entries!!!");
                                // process response body
                                if (response.getEntity() != null) {
                                    // The whole body is read into memory and parsed leniently as a
                                    // JSON array of getEntryClass() objects.
                                    JsonReader reader = new JsonReader(new StringReader(EntityUtils.toString(response.getEntity())));
                                    reader.setLenient(true);
                                    Log.d(LOG_TAG, "start unmarshalling");
                                    List<? extends BaseHighscoreEntry> retrieved = JSONUnmarshaller.unmarshallArray(reader, getEntryClass());
                                    // Entries already in the global table are skipped. New ones
                                    // raise lastEntry to their newest submit date, and the table
                                    // is re-sorted and trimmed to its size limit.
                                    highscoreStorage.addExternalEntries(retrieved);

                                    Log.d(LOG_TAG, "unmarshalling complete");

                                }
                            }
                        } catch (IOException e) {
                            // Only IOException is handled here. Other failures reach the outer
                            // catch, which skips the shadow stage and the final broadcast.
                            Log.e(LOG_TAG, "io exception while retrieving shadow data", e);
                            e.printStackTrace();
                        }
                    }


                    // submit current score and retrieve shadow scores
                    // no current score yet - nothing to shadow
                    if (shadowUrl != null && highscoreStorage.getCurrentScore() != null) {
                        try {

                            // The current score is hashed and sent exactly like a pushed entry. It
                            // is never marked sent, so it is submitted on every run while it is
                            // set.
                            Log.d(LOG_TAG, "retrieving shadow scores");
                            // create current score request
                            BaseHighscoreEntry newEntry = highscoreStorage.getCurrentScore();

                            Log.d(LOG_TAG, "rpushing shadow entry:" + newEntry);
                            digestEntry(signature, digest, newEntry);

                            HttpPost shadowRequest = new HttpPost(shadowUrl);

                            setupPushRequest(digest, newEntry, shadowRequest);

                            // submit the request
                            HttpResponse response = httpClient.execute(shadowRequest);
                            Log.d(LOG_TAG, "response:" + response.getStatusLine());
                            // if success - retrieve new scores
                            if (response.getStatusLine().getStatusCode() == 200) {

                                Log.d(LOG_TAG, "decoding shadow entries");
                                if (response.getEntity() != null) {
                                    JsonReader reader = new JsonReader(new StringReader(EntityUtils.toString(response.getEntity())));
                                    reader.setLenient(true);
                                    // addShadowEntries clears the shadow list first, so each
                                    // successful response replaces the previous shadow scores
                                    // rather than adding to them.
                                    List<? extends BaseHighscoreEntry> retrieved = JSONUnmarshaller.unmarshallArray(reader, getEntryClass());
                                    System.err.println("decoded entries:" + retrieved.size());

                                    // add to storage
                                    highscoreStorage.addShadowEntries(retrieved);
                                }

                            }
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "io exception while retrieving shadow data", e);
                            e.printStackTrace();
                        }
                    }


                    // notify others about load completion
                    Log.d(LOG_TAG, "thread ready ");
                    // Also reached when stages were skipped for null URLs, so listeners refresh
                    // after every run that got past the load check.
                    context.sendBroadcast(new Intent(HighscoreStorage.HIGHSCORE_LOAD_COMPLETE));
                } catch (Exception e) {
                    // Catches failures such as package lookup, signature digest algorithm lookup,
                    // or decoding errors. These end the run without a broadcast.
                    Log.e(LOG_TAG, "exception while processing entries", e);
                }

            }
        });
        // Low priority keeps the sync, with its 10 s sleeps, from competing with the game's own
        // threads.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        Log.d(LOG_TAG, "thread started");


    }

    /**
     * Builds a form body whose first field is "hash", followed by each value-map pair. A value-map
     * key named "hash" would be sent as a second field with that name.
     */
    private void setupPushRequest(MessageDigest digest, BaseHighscoreEntry entry, HttpPost pushRequest) throws UnsupportedEncodingException {
        // setup parameters
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        // add hash parameter
        byte[] sign = digest.digest();

        // Each byte becomes two lowercase hex digits. For example, 0x0A gives "a", padded to "0a",
        // and -1 masked with 0xFF gives 255, that is "ff". A 20-byte SHA-1 result yields 40
        // characters.
        StringBuffer hexstring = new StringBuffer();
        for (int i = 0; i < sign.length; i++) {
            String hex = Integer.toHexString(0xFF & sign[i]);
            if (hex.length() == 1) {
                hexstring.append('0');
            }
            hexstring.append(hex);
        }

        String hash = hexstring.toString();

        parameters.add(new BasicNameValuePair("hash", hash));

        // add entry key-value pairs
        Map<String, String> map = entry.valueMap();
        // Field order follows the map's own iteration order.
        for (String key : map.keySet()) {
            parameters.add(new BasicNameValuePair(key, map.get(key)));
        }

        // encode request
        pushRequest.setEntity(new UrlEncodedFormEntity(parameters));
    }

    /**
     * Must be followed by setupPushRequest before the digest is reused. The reset clears leftover
     * input, then the signature bytes come first and the entry adds its own data.
     */
    private void digestEntry(byte[] signature, MessageDigest digest, BaseHighscoreEntry entry) {
        digest.reset();
        digest.update(signature);
        entry.digest(digest);
    }


    /**
     * Replaced on every onReceive. The worker thread reads this field rather than a local copy, so
     * a receipt arriving while a thread still runs changes the client that thread uses.
     */
    private HttpClient httpClient;


    public String getPullUrl() {
        return pullUrl;
    }

    /**
     * If both push and pull are set before onReceive, the meta-data lookup is skipped entirely and
     * shadowUrl keeps whatever value it already has.
     */
    public void setPullUrl(String pullUrl) {
        this.pullUrl = pullUrl;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }
}
