package me.targa.iptvbr.utils;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * Starts true so the first batch of items counts as page 1 without calling onLoadMore.
     */
    private boolean loading = true;
    private int initialPage = 0;

    public EndlessScrollListener() {}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A shrinking total means the list was replaced or cleared, so paging restarts from
        // initialPage, and the rows now shown (or the next batch, if none) count as the first page.
        if (totalItemCount < previousTotal) {
            this.currentPage = this.initialPage;
            this.previousTotal = 0;
            this.loading = true;
        }
        // Growth since the last request means that load finished, so the page number advances.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }

        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to
        // fetch the data.
        if (!loading && ((totalItemCount - visibleItemCount)<=(firstVisibleItem + this.visibleThreshold))) {
            // The subclass's return value becomes the loading flag. Returning false lets the very
            // next scroll event request again.
            loading = onLoadMore(currentPage, totalItemCount);
        }
    }

    public abstract boolean onLoadMore(int currentPage, int totalItemsCount);
}
