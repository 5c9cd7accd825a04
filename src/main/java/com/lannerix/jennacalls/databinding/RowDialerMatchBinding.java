/*
 * Inflates row_dialer_match, or binds an existing instance, and holds its avatar, call button, and
 * name and number texts. bind checks the ids in declaration order inside a labeled block. When one
 * is missing, it throws a NullPointerException with that id's resource name; when all four are
 * present, it returns the binding.
 */
package com.lannerix.jennacalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannerix.jennacalls.R;
import com.lannerix.jennacalls.ui.ContactPhotoView;

/**
 * Typed handles for one row_dialer_match item, rooted at a LinearLayout.
 */
public final class RowDialerMatchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ContactPhotoView avatar;

  @NonNull
  public final ImageButton callButton;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView number;

  private RowDialerMatchBinding(@NonNull LinearLayout rootView, @NonNull ContactPhotoView avatar, @NonNull ImageButton callButton, @NonNull TextView name, @NonNull TextView number) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.callButton = callButton;
    this.name = name;
    this.number = number;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowDialerMatchBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params from the inflater, and the caller attaches the returned
    // root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowDialerMatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here makes inflate return the row root; the optional attach below then adds that same
    // root to the parent.
    View root = inflater.inflate(R.layout.row_dialer_match, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowDialerMatchBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each step first stores the id it is about to look up, so the throw below can report
      // exactly that id. With avatar and call_button present but name missing, the message names
      // name, and number is never checked.
      id = R.id.avatar;
      // The result is cast to ContactPhotoView through the variable's type, so a view of another
      // class with this id throws ClassCastException.
      ContactPhotoView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.call_button;
      ImageButton callButton = ViewBindings.findChildViewById(rootView, id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.number;
      TextView number = ViewBindings.findChildViewById(rootView, id);
      if (number == null) {
        break missingId;
      }

      // The root cast to LinearLayout fails with ClassCastException if the layout's root is
      // another view type.
      return new RowDialerMatchBinding((LinearLayout) rootView, avatar, callButton, name, number);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
