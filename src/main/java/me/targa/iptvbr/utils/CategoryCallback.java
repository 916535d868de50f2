/*
 * Callback contract through which a playlist parse reports its categories or a cancellation.
 */
package me.targa.iptvbr.utils;

import java.util.List;

import me.targa.iptvbr.model.Category;

public interface CategoryCallback {
    void onCategoriesLoaded(List<Category> categories, Boolean forced);
    void onLoadCancelled();
}
