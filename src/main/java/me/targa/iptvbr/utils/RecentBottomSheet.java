/*
 * Shows a bottom sheet with play and delete actions for the recent item at a given position,
 * reusing the favorites layout. Each button calls the matching RecentActions method with the
 * captured position and then dismisses the dialog. show() only creates the instance, whose
 * constructor does all the work.
 */
package me.targa.iptvbr.utils;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import me.targa.iptvbr.R;
import me.targa.iptvbr.fragment.RecentActions;

public class RecentBottomSheet {

    public RecentBottomSheet(final Context context, final RecentActions actions, final int position) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        // Reuses the favorites layout: home_button is play and home_button1 is remove, as in
        // FavoriteBottomSheet.
        final View bottomSheetView = LayoutInflater.from(context).inflate(R.layout.bottomsheet_favorite, null);

        Button removeButton = (Button) bottomSheetView.findViewById(R.id.home_button1);
        Button playButton = (Button) bottomSheetView.findViewById(R.id.home_button);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete goes through confirmDelete, so this sheet removes nothing itself.
                actions.confirmDelete(position);
                dialog.dismiss();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.playItem(position);
                dialog.dismiss();
            }
        });

        dialog.setContentView(bottomSheetView);
        dialog.show();
    }

    /**
     * No reference is kept, and the dialog stays up on its own after construction.
     */
    public static void show(final Context context, final RecentActions actions, final int position) {
        new RecentBottomSheet(context, actions, position);
    }

}
