/*
 * Shows a bottom sheet with play and remove actions for the favorite at a given list position. The
 * constructor does all the work: it inflates the layout, makes each button call the matching
 * FavoriteActions method with the captured position and then dismiss the dialog, and shows the
 * dialog. show() only creates an instance and drops it.
 */
package me.targa.iptvbr.utils;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import me.targa.iptvbr.R;
import me.targa.iptvbr.fragment.FavoriteActions;

public class FavoriteBottomSheet {

    public FavoriteBottomSheet(final Context context, final FavoriteActions actions, final int position) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);

        View bottomSheetView = LayoutInflater.from(context).inflate(R.layout.bottomsheet_favorite, null);

        // In this layout, home_button is play and home_button1 is remove.
        Button playButton = (Button) bottomSheetView.findViewById(R.id.home_button);
        Button removeButton = (Button) bottomSheetView.findViewById(R.id.home_button1);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.play(position);
                dialog.dismiss();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.removeFavorite(position);
                dialog.dismiss();
            }
        });

        dialog.setContentView(bottomSheetView);
        dialog.show();
    }

    /**
     * The class has no fields, so discarding the new instance leaves the dialog showing and
     * working.
     */
    public static void show(final Context context, final FavoriteActions actions, final int position) {
        new FavoriteBottomSheet(context, actions, position);
    }
}
