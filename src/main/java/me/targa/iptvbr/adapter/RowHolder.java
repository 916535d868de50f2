package me.targa.iptvbr.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.targa.iptvbr.R;

/**
 * The views of one row (logo, name, a line of details), shared by the app's lists and grids.
 */
class RowHolder extends RecyclerView.ViewHolder {
    final ImageView logo;
    final TextView name;
    final TextView info;

    RowHolder(View view) {
        super(view);
        logo = (ImageView) view.findViewById(R.id.logo);
        name = (TextView) view.findViewById(R.id.name);
        info = (TextView) view.findViewById(R.id.info);
        view.setTag(this);
    }

    /** The name may hold the parser's HTML markup; an empty logo keeps the placeholder. */
    void bind(String name, String info, String logo) {
        this.name.setText(Html.fromHtml(name == null ? "" : name));
        this.info.setText(info);
        if (logo != null && !logo.isEmpty())
            Picasso.with(itemView.getContext()).load(logo).placeholder(R.drawable.ic_tv).error(R.drawable.ic_tv).into(this.logo);
        else
            this.logo.setImageResource(R.drawable.ic_tv);
    }
}
