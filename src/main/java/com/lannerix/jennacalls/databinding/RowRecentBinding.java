/*
 * Builds the row_recent item and holds its avatar, call button, subtitle and title. The inflate
 * overloads delegate to bind, which resolves the four ids in that fixed order. bind returns the
 * binding only when all four are present; otherwise it throws a NullPointerException whose message
 * is the resource name of the first missing id.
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
 * Typed handles for one row_recent item, rooted at a LinearLayout.
 */
public final class RowRecentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ContactPhotoView avatar;

  @NonNull
  public final ImageButton callButton;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private RowRecentBinding(@NonNull LinearLayout rootView, @NonNull ContactPhotoView avatar, @NonNull ImageButton callButton, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.callButton = callButton;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowRecentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached: no parent, no layout params from one, and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowRecentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the row root itself; addView below attaches it only when
    // asked.
    View root = inflater.inflate(R.layout.row_recent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowRecentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups go avatar, call_button, subtitle, title. If subtitle and title are both absent, id
      // is R.id.subtitle at the break, so only subtitle is reported.
      id = R.id.avatar;
      ContactPhotoView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.call_button;
      // The assignment casts to ImageButton, so a view with this id of another class throws
      // ClassCastException.
      ImageButton callButton = ViewBindings.findChildViewById(rootView, id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout root, or ClassCastException is thrown.
      return new RowRecentBinding((LinearLayout) rootView, avatar, callButton, subtitle, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
