/*
 * Sugar ORM record for one category row. The adapters read its name, logo and channel count, and
 * the other fields tie it to its playlist and its parent.
 */
package me.targa.iptvbr.model;

import com.orm.SugarRecord;

/**
 * A category of one playlist, or a subcategory when parentCategory names its category.
 */
public class Category extends SugarRecord {
    private String name;
    private String logo;
    /**
     * Id of the playlist the category belongs to.
     */
    private int listID;
    /**
     * A stored count set through the setter, not derived from the channel table.
     */
    private int channelcount;
    /**
     * Boxed, so it is null when never set, and unboxing it then throws.
     */
    private Boolean hasSubcategory;
    private String parentCategory;

    public Category() {
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }
    public int getListID() { return listID; }
    public void setListID(int listID) { this.listID = listID; }
    public int getChannelcount() { return channelcount; }
    public void setChannelcount(int channelcount) { this.channelcount = channelcount; }
    public Boolean getHasSubcategory() { return hasSubcategory; }
    public void setHasSubcategory(Boolean hasSubcategory) { this.hasSubcategory = hasSubcategory; }
    public String getParentCategory() { return parentCategory; }
    public void setParentCategory(String parentCategory) { this.parentCategory = parentCategory; }
}
