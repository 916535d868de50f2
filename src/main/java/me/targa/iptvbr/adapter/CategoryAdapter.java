/*
 * Feeds a RecyclerView from two references: categories holds the full set and shown holds the rows
 * on screen, and both start as the same list. The filter builds a new list from categories on the
 * Filter's worker pass and swaps it into shown. getCategory and the bind calls therefore read the
 * filtered rows.
 */
package me.targa.iptvbr.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import me.targa.iptvbr.R;
import me.targa.iptvbr.model.Category;

/**
 * Categories of a list (name, channel count, logo). The filter keeps the rows whose name holds
 * the text, ignoring case; positions refer to the filtered rows.
 */
public class CategoryAdapter extends RecyclerView.Adapter<RowHolder> implements Filterable {
    private final Context context;
    private List<Category> categories;
    private List<Category> shown;

    public CategoryAdapter(Context context, List<Category> categories) {
        this.context = context;
        updateCategories(categories);
    }

    /**
     * Resets the filter too: shown points back at the full list until the filter runs again. It
     * does not notify the view.
     */
    public void updateCategories(List<Category> categories) {
        this.categories = categories;
        this.shown = categories;
    }

    public Category getCategory(int position) {
        return shown.get(position);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        Category category = shown.get(position);
        // Rows reuse the channel item layout; the second line is the channels string formatted
        // with the count.
        holder.bind(category.getName(), context.getString(R.string.channels, category.getChannelcount()), category.getLogo());
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // A null or empty text matches every row, since each name contains the empty
                // string.
                String query = text == null ? "" : text.toString().toLowerCase();
                List<Category> kept = new ArrayList<>();
                for (Category category : categories)
                    if (category.getName().toLowerCase().contains(query))
                        kept.add(category);
                FilterResults results = new FilterResults();
                results.values = kept;
                results.count = kept.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // Replaces the shown list as a whole; categories is left untouched, so later
                // filters still search all rows.
                shown = (List<Category>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
