package me.targa.iptvbr.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import me.targa.iptvbr.R;
import me.targa.iptvbr.fragment.PlaylistActions;

public class PlaylistBottomSheet {

    /**
     * Showing happens in the constructor. show() exists so callers can discard the instance.
     */
    public PlaylistBottomSheet(final Context context, final PlaylistActions actions, final int position) {
        final android.support.design.widget.BottomSheetDialog dialog = new android.support.design.widget.BottomSheetDialog(context);

        View bottomSheetView = LayoutInflater.from(context).inflate(R.layout.bottomsheet_playlist, null);

        // In this layout, home_button is view, home_button2 is edit and home_button1 is remove.
        Button viewButton = (Button) bottomSheetView.findViewById(R.id.home_button);
        Button editButton = (Button) bottomSheetView.findViewById(R.id.home_button2);
        Button removeButton = (Button) bottomSheetView.findViewById(R.id.home_button1);

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each action receives the position captured when the sheet opened, then the sheet
                // closes.
                actions.onViewClicked(position);
                dialog.dismiss();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.onEditClicked(position);
                dialog.dismiss();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.onRemoveClicked(position);
                dialog.dismiss();
            }
        });

        dialog.setContentView(bottomSheetView);
        dialog.show();
    }

    public static void show(final Context context, final PlaylistActions actions, final int position) {
        new PlaylistBottomSheet(context, actions, position);
    }
}
