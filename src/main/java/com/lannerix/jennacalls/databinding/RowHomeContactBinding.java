/*
 * Inflates row_home_contact, or wraps an inflated one, and resolves its avatar ContactPhotoView
 * and name TextView. bind looks up avatar first, then name, inside a labeled block. The first
 * lookup that finds nothing breaks out with id still set, and the NullPointerException message
 * carries that id's resource name.
 */
package com.lannerix.jennacalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannerix.jennacalls.R;
import com.lannerix.jennacalls.ui.ContactPhotoView;

/**
 * Typed handles for one row_home_contact item, rooted at a LinearLayout.
 */
public final class RowHomeContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ContactPhotoView avatar;

  @NonNull
  public final TextView name;

  private RowHomeContactBinding(@NonNull LinearLayout rootView, @NonNull ContactPhotoView avatar, @NonNull TextView name) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowHomeContactBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is returned detached and with no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowHomeContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params; attaching happens below so this call returns the row
    // root.
    View root = inflater.inflate(R.layout.row_home_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowHomeContactBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Storing the id before each lookup is what makes the error precise: if avatar is missing,
      // the message names avatar, and name is not looked up.
      id = R.id.avatar;
      // The variable's type drives the cast, so a non-ContactPhotoView with this id throws
      // ClassCastException.
      ContactPhotoView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new RowHomeContactBinding((LinearLayout) rootView, avatar, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
