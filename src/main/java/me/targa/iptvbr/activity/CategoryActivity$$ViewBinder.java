/*
 * Binds the nine views of a CategoryActivity layout to the activity's fields and releases them
 * again. It matches each view by resource id, casts it to the field's type and stores it. unbind
 * sets the same nine fields back to null. Both methods touch the same fields in the same order, so
 * adding a bound field means editing both.
 */
package me.targa.iptvbr.activity;

import android.view.View;

import butterknife.ButterKnife;

import me.targa.iptvbr.R;

public class CategoryActivity$$ViewBinder<T extends CategoryActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field takes two steps: findRequiredView looks up the id in the source, then castView
   * converts the result to the field's declared type. The quoted field name is only used in the
   * error report when a required view is missing.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progressText, "field 'progressText'");
    target.progressText = finder.castView(view, R.id.progressText, "field 'progressText'");
    view = finder.findRequiredView(source, R.id.progress_wheel, "field 'progressWheel'");
    target.progressWheel = finder.castView(view, R.id.progress_wheel, "field 'progressWheel'");
    view = finder.findRequiredView(source, R.id.list, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.list, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.collapsing_toolbar, "field 'collapse'");
    target.collapse = finder.castView(view, R.id.collapsing_toolbar, "field 'collapse'");
    view = finder.findRequiredView(source, R.id.app_bar_layout, "field 'appBarLayout'");
    target.appBarLayout = finder.castView(view, R.id.app_bar_layout, "field 'appBarLayout'");
    view = finder.findRequiredView(source, R.id.expandedImage, "field 'expandedImage'");
    target.expandedImage = finder.castView(view, R.id.expandedImage, "field 'expandedImage'");
    view = finder.findRequiredView(source, R.id.toolbar_header_view, "field 'toolbarHeaderView'");
    target.toolbarHeaderView = finder.castView(view, R.id.toolbar_header_view, "field 'toolbarHeaderView'");
    view = finder.findRequiredView(source, R.id.float_header_view, "field 'floatHeaderView'");
    target.floatHeaderView = finder.castView(view, R.id.float_header_view, "field 'floatHeaderView'");
  }

  /**
   * Nulling every field lets the activity stop holding its views after unbinding; any field added
   * to bind must also be cleared here.
   */
  @Override public void unbind(T target) {
    target.progressText = null;
    target.progressWheel = null;
    target.recyclerView = null;
    target.toolbar = null;
    target.collapse = null;
    target.appBarLayout = null;
    target.expandedImage = null;
    target.toolbarHeaderView = null;
    target.floatHeaderView = null;
  }
}
