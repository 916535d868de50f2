/*
 * Connects the views of an inflated MainActivity layout to the activity's four bound fields, and
 * clears them again. bind looks up each view by its resource id in the source and casts it to the
 * field's type. The field name is passed along as the description used in error messages. unbind
 * sets the same four fields back to null, so the fields must not be used after it.
 */
package me.targa.iptvbr.activity;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import butterknife.ButterKnife;

import me.targa.iptvbr.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'drawerLayout'");
    target.drawerLayout = finder.castView(view, R.id.drawer_layout, "field 'drawerLayout'");
    view = finder.findRequiredView(source, R.id.tabLayout, "field 'tabLayout'");
    target.tabLayout = finder.castView(view, R.id.tabLayout, "field 'tabLayout'");
    view = finder.findRequiredView(source, R.id.tabspager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.tabspager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.fab, "field 'myFab'");
    target.myFab = finder.castView(view, R.id.fab, "field 'myFab'");
  }

  @Override public void unbind(T target) {
    target.drawerLayout = null;
    target.tabLayout = null;
    target.viewPager = null;
    target.myFab = null;
  }
}
