// Stand-in for the RecyclerView-FlexibleDivider library (not served here): hands on to
// recyclerview's DividerItemDecoration, a line between rows.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

public class HorizontalDividerItemDecoration extends DividerItemDecoration {

    private HorizontalDividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(context);
        }
    }
}
