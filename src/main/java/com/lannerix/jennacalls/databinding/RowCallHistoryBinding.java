/*
 * Binds the row_call_history layout's LinearLayout root and its three required views, an ImageView
 * and two TextViews, to typed final fields; inflate builds that tree, and bind fills the
 * references or throws on the first missing ID.
 */
package com.lannerix.jennacalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannerix.jennacalls.R;

public final class RowCallHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView direction;

  @NonNull
  public final TextView metadata;

  @NonNull
  public final TextView type;

  private RowCallHistoryBinding(@NonNull LinearLayout rootView, @NonNull ImageView direction,
      @NonNull TextView metadata, @NonNull TextView type) {
    this.rootView = rootView;
    this.direction = direction;
    this.metadata = metadata;
    this.type = type;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowCallHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowCallHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies LayoutParams; addView attaches the row when attachToParent is true,
    // which then needs a non-null parent.
    View root = inflater.inflate(R.layout.row_call_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowCallHistoryBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Lookups run direction, metadata, type; a null breaks out with id holding that ID, so if
    // metadata and type are both absent only metadata is reported.
    missingId: {
      id = R.id.direction;
      ImageView direction = ViewBindings.findChildViewById(rootView, id);
      if (direction == null) {
        break missingId;
      }

      id = R.id.metadata;
      TextView metadata = ViewBindings.findChildViewById(rootView, id);
      if (metadata == null) {
        break missingId;
      }

      id = R.id.type;
      TextView type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      // Reached only when all three views exist; the root must be a LinearLayout, or this cast
      // throws ClassCastException.
      return new RowCallHistoryBinding((LinearLayout) rootView, direction, metadata, type);
    }
    // The message ends with the resource's full name, for example one ending in id/type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
