/*
 * Adds item click and long-click callbacks to a RecyclerView. One instance is stored in the view's
 * tag, so repeated addTo calls on the same view reuse it. An attach listener puts the shared click
 * handlers on each child as the child is attached. Those handlers look up the child's adapter
 * position and pass it to whichever callbacks are set.
 */
package me.targa.iptvbr.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import me.targa.iptvbr.R;

public class ItemClickSupport {
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private final RecyclerView recyclerView;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // The position can be RecyclerView.NO_POSITION while the adapter has pending
                // changes.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                itemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                return itemLongClickListener.onItemLongClicked(recyclerView, holder.getAdapterPosition(), view);
            }
            // Returning false leaves the long press unconsumed when no callback is set.
            return false;
        }
    };
    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Handlers are installed at attach time, so a callback set after a child is attached
            // reaches that child only once it is attached again.
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };
    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets addTo find this instance, so a second addTo call does not register a second
        // attach listener.
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    public interface OnItemLongClickListener{
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View view);
    }
}
