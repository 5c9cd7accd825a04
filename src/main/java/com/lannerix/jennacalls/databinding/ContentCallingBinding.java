/*
 * Binds the content_calling layout, which holds one remember-SIM setting made of a row, its
 * description text and a MaterialSwitch. Both inflate overloads hand the new hierarchy to bind,
 * which finds the three views in order and fails with a NullPointerException naming the first one
 * absent. The switch and the row are separate fields, so reading or setting the toggle goes
 * through rememberSimSwitch, not the row.
 */
package com.lannerix.jennacalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannerix.jennacalls.R;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Exposes typed references to the calling layout's views; the root stays private and is reachable
 * only through getRoot.
 */
public final class ContentCallingBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView rememberSimDescription;

  @NonNull
  public final LinearLayout rememberSimSetting;

  @NonNull
  public final MaterialSwitch rememberSimSwitch;

  /**
   * Only bind constructs instances, and only after confirming that each view exists.
   */
  private ContentCallingBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView rememberSimDescription, @NonNull LinearLayout rememberSimSetting,
      @NonNull MaterialSwitch rememberSimSwitch) {
    this.rootView = rootView;
    this.rememberSimDescription = rememberSimDescription;
    this.rememberSimSetting = rememberSimSetting;
    this.rememberSimSwitch = rememberSimSwitch;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the NestedScrollView root that bind cast, the view to place in a container.
    return rootView;
  }

  @NonNull
  public static ContentCallingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentCallingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, sets the root's layout params, but attaching is left to the addView
    // below.
    View root = inflater.inflate(R.layout.content_calling, parent, false);
    // attachToParent true with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentCallingBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // Ids are checked in a fixed order, description, row, then switch, and the first missing one
    // stops the search.
    missingId: {
      id = R.id.remember_sim_description;
      TextView rememberSimDescription = ViewBindings.findChildViewById(rootView, id);
      if (rememberSimDescription == null) {
        break missingId;
      }

      id = R.id.remember_sim_setting;
      LinearLayout rememberSimSetting = ViewBindings.findChildViewById(rootView, id);
      if (rememberSimSetting == null) {
        break missingId;
      }

      id = R.id.remember_sim_switch;
      MaterialSwitch rememberSimSwitch = ViewBindings.findChildViewById(rootView, id);
      if (rememberSimSwitch == null) {
        break missingId;
      }

      // The root must be a NestedScrollView; any other type throws ClassCastException here after
      // all lookups succeed.
      return new ContentCallingBinding((NestedScrollView) rootView, rememberSimDescription,
          rememberSimSetting, rememberSimSwitch);
    }
    // Names the missing view, e.g. "com.lannerix.jennacalls:id/remember_sim_switch".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
