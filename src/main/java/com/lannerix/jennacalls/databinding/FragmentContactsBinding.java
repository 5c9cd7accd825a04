/*
 * Binds the fragment_contacts layout, whose FrameLayout root holds a content area with search
 * input and list, an empty-list message, a permission panel with its grant button, and a progress
 * bar. The inflate overloads hand the inflated tree to bind, which resolves all seven ids in a
 * fixed order before building the binding. The panels, message, progress bar and list are bound
 * together whether or not each is showing, and the binding keeps no visibility state, so choosing
 * what to show is up to the caller. A missing id produces a NullPointerException naming the first
 * absent view.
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

/**
 * Exposes seven child views as final fields; the FrameLayout root stays private and is reached
 * through getRoot.
 */
public final class FragmentContactsBinding implements ViewBinding {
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
   * Only bind calls this, after each of the seven lookups succeeded, so every field is non-null.
   */
  private FragmentContactsBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout content,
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
    // Returns the FrameLayout root, the type bind casts to.
    return rootView;
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root keeps no container layout params and is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToRoot false makes inflate return the layout's root even when a parent is
    // given; the parent only shapes its LayoutParams.
    View root = inflater.inflate(R.layout.fragment_contacts, parent, false);
    // Requires a non-null parent; otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // Order matters for the report: with both content and search_input missing, only content is
    // named because it is checked first.
    missingId: {
      // R.id.content is this app's id from com.lannerix.jennacalls.R, not android.R.id.content.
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

      // The RecyclerView is bound as-is; the binding sets no adapter or layout manager, so it
      // shows nothing until the caller gives it both.
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.search_input;
      TextInputEditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      // This cast runs after all seven views are found, so a root that isn't a FrameLayout fails
      // with ClassCastException rather than the missing-view message.
      return new FragmentContactsBinding((FrameLayout) rootView, content, emptyMessage,
          grantPermissionButton, permissionPanel, progress, recyclerView, searchInput);
    }
    // Names the missing view, e.g. "com.lannerix.jennacalls:id/search_input".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
