/*
 * Builds a vertical layout in code, with a larger white title above a white subtitle; setTitles
 * replaces both texts at once.
 */
package me.targa.iptvbr.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title over a subtitle, for the category screen's header.
 */
public class HeaderView extends LinearLayout {
    private final TextView title;
    private final TextView subtitle;

    public HeaderView(Context context, AttributeSet attrs) {
        // Only the constructor used for XML inflation is defined.
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new TextView(context);
        // The size is in sp, the unit setTextSize takes by default; the subtitle keeps the default
        // size.
        title.setTextSize(18);
        title.setTextColor(Color.WHITE);
        subtitle = new TextView(context);
        subtitle.setTextColor(Color.WHITE);
        addView(title);
        addView(subtitle);
    }

    public void setTitles(String title, String subtitle) {
        this.title.setText(title);
        this.subtitle.setText(subtitle);
    }
}
