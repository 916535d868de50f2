/*
 * Sugar ORM record of one playlist. name, url and position come from the constructor; the rest is
 * written through setters, including channels, logo, cover, epg, checksum, the info_ fields and
 * the updated time. Some fields, such as epg and info_name, can be set but have no getter here.
 */
package me.targa.iptvbr.model;

import com.orm.SugarRecord;

/**
 * A stored M3U list: where it comes from, its place on the lists tab, and the header data and
 * summary that the last parse wrote.
 */
public class Playlist extends SugarRecord {
    private String name;
    private String url;
    /**
     * Set at construction or through setPosition; nothing here keeps positions unique.
     */
    private int position;
    /**
     * Read back through getChannelsCount.
     */
    private int channels;
    private String logo;
    /**
     * Boxed and defaulting to false; it has neither a getter nor a setter.
     */
    private Boolean hidden = false;
    private String checksum;
    private String cover;
    private String epg;
    private String info_name;
    private String info_author;
    private String info_site;
    private String info_email;
    private String info_phone;
    private String info_description;
    /**
     * Public as well as exposed through its getter and setter, so callers can also write it
     * directly.
     */
    public long updated;

    public Playlist() {
    }

    /**
     * hidden stays false and channels zero until they are set.
     */
    public Playlist(String name, String url, int position) {
        this.name = name;
        this.url = url;
        this.position = position;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
    public int getChannelsCount() { return channels; }
    public void setChannels(int channels) { this.channels = channels; }
    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }
    public String getChecksum() { return checksum; }
    public void setChecksum(String checksum) { this.checksum = checksum; }
    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public void setEpg(String epg) { this.epg = epg; }
    public void setInfo_name(String info_name) { this.info_name = info_name; }
    public String getInfo_author() { return info_author; }
    public void setInfo_author(String info_author) { this.info_author = info_author; }
    public String getInfo_site() { return info_site; }
    public void setInfo_site(String info_site) { this.info_site = info_site; }
    public String getInfo_email() { return info_email; }
    public void setInfo_email(String info_email) { this.info_email = info_email; }
    public String getInfo_phone() { return info_phone; }
    public void setInfo_phone(String info_phone) { this.info_phone = info_phone; }
    public String getInfo_description() { return info_description; }
    public void setInfo_description(String info_description) { this.info_description = info_description; }
    public long getUpdated() { return updated; }
    public void setUpdated(long updated) { this.updated = updated; }
}
