/*
 * Turns row_dialer_number_actions into typed access to its three MaterialButtons: add contact,
 * call number and message number. The inflate overloads funnel into bind, which looks up each
 * button by id in that order. bind builds the binding only when every lookup succeeds and
 * otherwise throws a NullPointerException naming the first id not found.
 */
package com.lannerix.jennacalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannerix.jennacalls.R;
import com.google.android.material.button.MaterialButton;

/**
 * Typed handles for the row_dialer_number_actions item, rooted at a LinearLayout.
 */
public final class RowDialerNumberActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton addContactButton;

  @NonNull
  public final MaterialButton callNumberButton;

  @NonNull
  public final MaterialButton messageNumberButton;

  /**
   * The constructor is private, so a binding with a null button can only come from outside this
   * class's checks, which bind never lets through.
   */
  private RowDialerNumberActionsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton addContactButton, @NonNull MaterialButton callNumberButton, @NonNull MaterialButton messageNumberButton) {
    this.rootView = rootView;
    this.addContactButton = addContactButton;
    this.callNumberButton = callNumberButton;
    this.messageNumberButton = messageNumberButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowDialerNumberActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without parent layout params; the caller must add the returned root to
    // a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowDialerNumberActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; passing false keeps the returned view as the
    // row's root, and attaching is handled below.
    View root = inflater.inflate(R.layout.row_dialer_number_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowDialerNumberActionsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The order of lookups decides which id is reported: if add_contact_button is present and
      // call_number_button and message_number_button are both absent, only call_number_button is
      // named.
      id = R.id.add_contact_button;
      MaterialButton addContactButton = ViewBindings.findChildViewById(rootView, id);
      if (addContactButton == null) {
        break missingId;
      }

      id = R.id.call_number_button;
      MaterialButton callNumberButton = ViewBindings.findChildViewById(rootView, id);
      if (callNumberButton == null) {
        break missingId;
      }

      id = R.id.message_number_button;
      // The assignment casts to MaterialButton, so a view with this id of another class throws
      // ClassCastException instead of breaking out.
      MaterialButton messageNumberButton = ViewBindings.findChildViewById(rootView, id);
      if (messageNumberButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new RowDialerNumberActionsBinding((LinearLayout) rootView, addContactButton, callNumberButton, messageNumberButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
