/*
 * Inflates row_recent_header, whose root view is itself the dateHeader TextView. bind therefore
 * needs no child lookup: it checks for null and casts the same root into both fields.
 */
package com.lannerix.jennacalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lannerix.jennacalls.R;

/**
 * Typed handle for one row_recent_header item, whose root is the header text itself.
 */
public final class RowRecentHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView dateHeader;

  /**
   * rootView and dateHeader refer to the same view whenever bind creates the instance.
   */
  private RowRecentHeaderBinding(@NonNull TextView rootView, @NonNull TextView dateHeader) {
    this.rootView = rootView;
    this.dateHeader = dateHeader;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowRecentHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowRecentHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the TextView root rather than the parent.
    View root = inflater.inflate(R.layout.row_recent_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowRecentHeaderBinding bind(@NonNull View rootView) {
    // This null check reports the parameter name, since there is no id lookup that could fail.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Both casts throw ClassCastException if the root is not a TextView.
    return new RowRecentHeaderBinding((TextView) rootView, (TextView) rootView);
  }
}
