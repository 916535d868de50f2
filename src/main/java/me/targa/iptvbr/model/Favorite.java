/*
 * Sugar ORM record of a favourite channel, holding only name, URL and logo, with no link back to
 * its playlist or category.
 */
package me.targa.iptvbr.model;

import com.orm.SugarRecord;

/**
 * A channel kept on the favourites tab.
 */
public class Favorite extends SugarRecord {
    private String name;
    private String url;
    private String logo;

    public Favorite() {
    }

    public Favorite(String name, String url, String logo) {
        this.name = name;
        this.url = url;
        this.logo = logo;
    }

    public String getName() { return name; }
    public String getUrl() { return url; }
    public String getLogo() { return logo; }
}
