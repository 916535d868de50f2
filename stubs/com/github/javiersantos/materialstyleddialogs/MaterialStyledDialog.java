// Stand-in for the MaterialStyledDialogs library (not served here): a small replacement that hands
// on to material-dialogs' MaterialDialog (header image as its icon, title, description, buttons).
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.afollestad.materialdialogs.MaterialDialog;

public class MaterialStyledDialog {
    private final MaterialDialog.Builder builder;
    private MaterialDialog dialog;

    public MaterialStyledDialog(Context context) {
        builder = new MaterialDialog.Builder(context);
    }

    public MaterialStyledDialog setHeaderDrawable(Drawable drawable) {
        // The header drawable becomes the dialog's icon, capped at 256, unlike the library, which
        // draws it as a banner across the dialog's top.
        builder.icon(drawable).maxIconSize(256);
        return this;
    }

    public MaterialStyledDialog setTitle(String title) {
        builder.title(title);
        return this;
    }

    public MaterialStyledDialog setDescription(String description) {
        builder.content(description);
        return this;
    }

    public MaterialStyledDialog setCancelable(boolean cancelable) {
        builder.cancelable(cancelable);
        return this;
    }

    public MaterialStyledDialog setPositive(String text, MaterialDialog.SingleButtonCallback callback) {
        builder.positiveText(text).onPositive(callback);
        return this;
    }

    public MaterialStyledDialog setNegative(String text, MaterialDialog.SingleButtonCallback callback) {
        builder.negativeText(text).onNegative(callback);
        return this;
    }

    public MaterialDialog build() {
        dialog = builder.build();
        return dialog;
    }

    public void show() {
        if (dialog == null)
            build();
        dialog.show();
    }
}
