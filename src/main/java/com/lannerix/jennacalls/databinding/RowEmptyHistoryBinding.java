/*
 * Inflates row_empty_history, whose root view is itself the message TextView. bind therefore does
 * no id lookups: it casts the root once for each field and fails only on a null or non-TextView
 * root.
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
 * Typed handle for the row_empty_history item, whose root is the message itself.
 */
public final class RowEmptyHistoryBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView message;

  /**
   * rootView and message are always the same object when built through bind.
   */
  private RowEmptyHistoryBinding(@NonNull TextView rootView, @NonNull TextView message) {
    this.rootView = rootView;
    this.message = message;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowEmptyHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowEmptyHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the TextView root; attaching is done below.
    View root = inflater.inflate(R.layout.row_empty_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowEmptyHistoryBinding bind(@NonNull View rootView) {
    // Fails early with the parameter name, since there is no missing-id message to report.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Both casts throw ClassCastException if the root is not a TextView.
    return new RowEmptyHistoryBinding((TextView) rootView, (TextView) rootView);
  }
}
