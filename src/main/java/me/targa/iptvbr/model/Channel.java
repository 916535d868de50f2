/*
 * Sugar ORM record for one playlist entry, filled through the full constructor; tvgId, categoryID
 * and adult are stored but have no getter.
 */
package me.targa.iptvbr.model;

import com.orm.SugarRecord;

/**
 * One entry of a playlist. categoryID is the category's index in first-seen order.
 */
public class Channel extends SugarRecord {
    private String name;
    private String url;
    private String category;
    /**
     * Null when the entry has no subcategory; ChannelListAdapter then prints the category alone.
     */
    private String subcategory;
    private String logo;
    private String tvgId;
    /**
     * Playlist id; ChannelActivity's query names this column list_iD.
     */
    private int listID;
    private int categoryID;
    private boolean adult;

    /**
     * Empty constructor for the ORM to build rows from.
     */
    public Channel() {
    }

    public Channel(String name, String url, String category, String subcategory, String logo, String tvgId,
                   int listID, int categoryID, boolean adult) {
        this.name = name;
        this.url = url;
        this.category = category;
        this.subcategory = subcategory;
        this.logo = logo;
        this.tvgId = tvgId;
        this.listID = listID;
        this.categoryID = categoryID;
        this.adult = adult;
    }

    public String getName() { return name; }
    public String getUrl() { return url; }
    public String getCategory() { return category; }
    public String getSubcategory() { return subcategory; }
    public String getLogo() { return logo; }
    public int getListID() { return listID; }
}
