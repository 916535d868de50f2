/*
 * Shows a bottom sheet of four actions for the playlist at a given position: view categories,
 * edit, delete and add a home-screen shortcut. The constructor inflates the layout, binds each
 * button to the matching PlaylistActions call with the captured position, and shows the dialog.
 * show() only creates the instance.
 */
package me.targa.iptvbr.utils;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import me.targa.iptvbr.R;
import me.targa.iptvbr.fragment.PlaylistActions;

public class PlaylistBottomSheet {

    public PlaylistBottomSheet(final Context context, final PlaylistActions actions, final int position) {
        // The dialog is final so that each click handler can dismiss it.
        final BottomSheetDialog dialog = new BottomSheetDialog(context);

        View bottomSheetView = LayoutInflater.from(context).inflate(R.layout.bottomsheet_playlist, null);

        // In this layout, home_button is view, home_button2 is edit, home_button1 is remove and
        // home_button3 adds a home-screen shortcut.
        Button viewButton = (Button) bottomSheetView.findViewById(R.id.home_button);
        Button editButton = (Button) bottomSheetView.findViewById(R.id.home_button2);
        Button removeButton = (Button) bottomSheetView.findViewById(R.id.home_button1);
        Button shortcutButton = (Button) bottomSheetView.findViewById(R.id.home_button3);

        // Every button calls its action before dismissing, so the action runs while the sheet is
        // still showing.
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.openCategories(position);
                dialog.dismiss();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.showEditDialog(position);
                dialog.dismiss();
            }
        });

        // Remove goes through confirmDelete, so deletion is left to that method rather than done
        // here.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.confirmDelete(position);
                dialog.dismiss();
            }
        });

        shortcutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.createShortcut(position);
                dialog.dismiss();
            }
        });

        dialog.setContentView(bottomSheetView);
        dialog.show();
    }

    /**
     * Creating the sheet is enough to show it, and the instance is not kept.
     */
    public static void show(final Context context, final PlaylistActions actions, final int position) {
        new PlaylistBottomSheet(context, actions, position);
    }
}
