/*
 * Wraps the activity_contact_details view tree in an object with one final field for each required
 * child view. The inflate overloads build the tree and hand its root to bind. bind looks up
 * favorite_status, progress, recycler_view, toolbar and toolbar_title in that order and throws on
 * the first one that is missing. The root itself must be a LinearLayout, because bind casts it
 * before calling the private constructor.
 */
package com.lannerix.jennacalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannerix.jennacalls.R;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binding for the {@code activity_contact_details} layout: a toolbar with a title and a
 * favorite toggle, a list and a progress indicator.
 */
public final class ActivityContactDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final AppCompatImageButton favoriteStatus;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ProgressBar progress;

  /**
   * Reached only from bind, and only after all five lookups have returned non-null views.
   */
  private ActivityContactDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialToolbar toolbar, @NonNull TextView toolbarTitle,
      @NonNull AppCompatImageButton favoriteStatus, @NonNull RecyclerView recyclerView,
      @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
    this.favoriteStatus = favoriteStatus;
    this.recyclerView = recyclerView;
    this.progress = progress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContactDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContactDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the next step because asking inflate to attach would make it return
    // parent instead of the new root, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.activity_contact_details, parent, false);
    // attachToParent may only be true when parent is non-null, since addView is called on parent
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactDetailsBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block straight to the throw, and id still holds the id
    // that was not found.
    missingId: {
      id = R.id.favorite_status;
      AppCompatImageButton favoriteStatus = ViewBindings.findChildViewById(rootView, id);
      if (favoriteStatus == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      return new ActivityContactDetailsBinding((LinearLayout) rootView, toolbar, toolbarTitle,
          favoriteStatus, recyclerView, progress);
    }
    // getResourceName yields package:type/entry, so a missing progress bar produces "Missing
    // required view with ID: com.lannerix.jennacalls:id/progress".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
