/*
 * Offers typed, final references to the fragment_recents layout's FrameLayout root and its seven
 * required views, among them a search field, a list, a progress bar and a permission panel with
 * its button. The inflate overloads inflate that layout and pass the root to bind, which finds
 * every view by ID or throws, so a built instance has no null fields.
 */
package com.lannerix.jennacalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannerix.jennacalls.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class FragmentRecentsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView emptyMessage;

  @NonNull
  public final MaterialButton grantPermissionButton;

  @NonNull
  public final LinearLayout permissionPanel;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextInputEditText searchInput;

  /**
   * Private: instances come only from bind, after every view was found.
   */
  private FragmentRecentsBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout content,
      @NonNull TextView emptyMessage, @NonNull MaterialButton grantPermissionButton,
      @NonNull LinearLayout permissionPanel, @NonNull ProgressBar progress,
      @NonNull RecyclerView recyclerView, @NonNull TextInputEditText searchInput) {
    this.rootView = rootView;
    this.content = content;
    this.emptyMessage = emptyMessage;
    this.grantPermissionButton = grantPermissionButton;
    this.permissionPanel = permissionPanel;
    this.progress = progress;
    this.recyclerView = recyclerView;
    this.searchInput = searchInput;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root stays detached and its layout_ attributes are not turned into
   * LayoutParams; the caller attaches getRoot().
   */
  @NonNull
  public static FragmentRecentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only supplies LayoutParams, and addView does the
    // attaching, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_recents, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecentsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // A null lookup breaks out here with id still set to the failed ID, skipping later lookups and
    // the constructor. The order is alphabetical, so with both progress and search_input missing,
    // the message names progress.
    missingId: {
      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.empty_message;
      TextView emptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (emptyMessage == null) {
        break missingId;
      }

      id = R.id.grant_permission_button;
      MaterialButton grantPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (grantPermissionButton == null) {
        break missingId;
      }

      id = R.id.permission_panel;
      LinearLayout permissionPanel = ViewBindings.findChildViewById(rootView, id);
      if (permissionPanel == null) {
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

      id = R.id.search_input;
      // The view with ID search_input must be a TextInputEditText; another class makes this
      // assignment throw ClassCastException instead of the missing-view error.
      TextInputEditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new FragmentRecentsBinding((FrameLayout) rootView, content, emptyMessage,
          grantPermissionButton, permissionPanel, progress, recyclerView, searchInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
