package de.melnorix.games.android.highscore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * highscore entry.
 * <p/>
 * games may extend it by own fields, which they add to valueMap()
 * to have them sent, hashed and compared
 */
public class BaseHighscoreEntry implements Comparable<BaseHighscoreEntry> {

    long points;

    /**
     * submission time in ms
     */
    long submitDate;

    /**
     * entry was accepted by highscore server
     */
    boolean sent;

    /**
     * used by unmarshalling
     */
    public BaseHighscoreEntry() {
    }

    public BaseHighscoreEntry(long points) {
        this.points = points;
        this.submitDate = System.currentTimeMillis();
    }

    public long getPoints() {
        return points;
    }

    public long getSubmitDate() {
        return submitDate;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    /**
     * values of the score, pushed to the server as form fields
     *
     * @return
     */
    public Map<String, String> valueMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("points", String.valueOf(points));
        map.put("submitDate", String.valueOf(submitDate));
        return map;
    }

    /**
     * feed own values into hash sent beside them
     *
     * @param digest
     */
    public void digest(MessageDigest digest) {
        digest.update(valueMap().toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * order by points
     */
    @Override
    public int compareTo(BaseHighscoreEntry other) {
        return Long.compare(points, other.points);
    }

    /**
     * same score values, whether sent or not
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && valueMap().equals(((BaseHighscoreEntry) o).valueMap());
    }

    @Override
    public int hashCode() {
        return valueMap().hashCode();
    }

    @Override
    public String toString() {
        return valueMap().toString();
    }
}
