/*
 * Sugar ORM record of one watched channel. The constructor fills its identity and time;
 * currentTime and duration start at zero and change only through their setters.
 */
package me.targa.iptvbr.model;

import com.orm.SugarRecord;

/**
 * A channel that was watched: when, and where it stood of how long (both in milliseconds).
 */
public class Recent extends SugarRecord {
    private String name;
    private String url;
    /**
     * A timestamp in milliseconds, which RecentAdapter hands to DateUtils for a relative time.
     */
    private long datetime;
    private String category;
    private String logo;
    private int listID;
    /**
     * Milliseconds held in an int, so the range ends at 2,147,483,647 ms, about 24.8 days.
     */
    private int currentTime;
    private int duration;

    public Recent() {
    }

    public Recent(String name, String url, long datetime, String category, String logo, int listID) {
        this.name = name;
        this.url = url;
        this.datetime = datetime;
        this.category = category;
        this.logo = logo;
        this.listID = listID;
    }

    public String getName() { return name; }
    public String getUrl() { return url; }
    public long getDatetime() { return datetime; }
    public void setDatetime(long datetime) { this.datetime = datetime; }
    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }
    public int getCurrentTime() { return currentTime; }
    public void setCurrentTime(int currentTime) { this.currentTime = currentTime; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
}
