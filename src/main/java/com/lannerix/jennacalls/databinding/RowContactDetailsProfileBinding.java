/*
 * Builds the row_contact_details_profile row and gathers its call button, name and number texts,
 * and ContactPhotoView photo into one object. bind resolves the four ids in a fixed order and
 * constructs the binding only when all four are present. Otherwise it throws a
 * NullPointerException carrying the resource name of the first id that was missing.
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
 * Typed handles for the row_contact_details_profile item, rooted at a LinearLayout.
 */
public final class RowContactDetailsProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton callButton;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView number;

  @NonNull
  public final ContactPhotoView photo;

  private RowContactDetailsProfileBinding(@NonNull LinearLayout rootView, @NonNull ImageButton callButton, @NonNull TextView name, @NonNull TextView number, @NonNull ContactPhotoView photo) {
    this.rootView = rootView;
    this.callButton = callButton;
    this.name = name;
    this.number = number;
    this.photo = photo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowContactDetailsProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root comes back detached and without parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowContactDetailsProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done below by addView rather than by the inflater, so this call always returns
    // the row's root.
    View root = inflater.inflate(R.layout.row_contact_details_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowContactDetailsProfileBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order is call_button, name, number, photo; if both name and photo are missing, the
      // error names name, because the first failure breaks out.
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

      id = R.id.photo;
      // The generic lookup takes its type from the variable, so a view with this id that is not a
      // ContactPhotoView causes a ClassCastException rather than a null.
      ContactPhotoView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      return new RowContactDetailsProfileBinding((LinearLayout) rootView, callButton, name, number, photo);
    }
    // The resource name is fetched only on this failure path, so a successful bind does no
    // resource lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
