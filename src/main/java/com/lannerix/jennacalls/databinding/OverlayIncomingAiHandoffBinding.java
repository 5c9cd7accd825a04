/*
 * Exposes typed, final references to the overlay_incoming_ai_handoff layout's FrameLayout root and
 * its four required views: a close button, a name label, a ContactPhotoView and a second button,
 * jennaAiButton. inflate produces the tree and bind fills every reference or throws, so no field
 * is ever null.
 */
package com.lannerix.jennacalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannerix.jennacalls.R;
import com.lannerix.jennacalls.ui.ContactPhotoView;
import com.google.android.material.button.MaterialButton;

public final class OverlayIncomingAiHandoffBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageButton closeButton;

  @NonNull
  public final TextView contactName;

  @NonNull
  public final ContactPhotoView contactPhoto;

  @NonNull
  public final MaterialButton jennaAiButton;

  private OverlayIncomingAiHandoffBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageButton closeButton, @NonNull TextView contactName,
      @NonNull ContactPhotoView contactPhoto, @NonNull MaterialButton jennaAiButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.contactName = contactName;
    this.contactPhoto = contactPhoto;
    this.jennaAiButton = jennaAiButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayIncomingAiHandoffBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayIncomingAiHandoffBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only supplies LayoutParams; attaching is done by addView, which requires
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.overlay_incoming_ai_handoff, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayIncomingAiHandoffBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // A failed lookup breaks out with id naming the missing view, and the later lookups and the
    // constructor are skipped. Lookups run in alphabetical order, so a missing close_button is
    // reported even if contact_photo is also missing.
    missingId: {
      id = R.id.close_button;
      AppCompatImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.contact_name;
      TextView contactName = ViewBindings.findChildViewById(rootView, id);
      if (contactName == null) {
        break missingId;
      }

      id = R.id.contact_photo;
      // The view at contact_photo must be a ContactPhotoView; any other class throws
      // ClassCastException on this assignment rather than the missing-view error.
      ContactPhotoView contactPhoto = ViewBindings.findChildViewById(rootView, id);
      if (contactPhoto == null) {
        break missingId;
      }

      id = R.id.jenna_ai_button;
      MaterialButton jennaAiButton = ViewBindings.findChildViewById(rootView, id);
      if (jennaAiButton == null) {
        break missingId;
      }

      return new OverlayIncomingAiHandoffBinding((FrameLayout) rootView, closeButton, contactName,
          contactPhoto, jennaAiButton);
    }
    // Produces the package:type/entry name, for example one ending in id/jenna_ai_button when that
    // button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
