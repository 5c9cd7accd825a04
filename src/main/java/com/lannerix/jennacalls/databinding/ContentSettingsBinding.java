/*
 * Binds the content_settings layout, whose four LinearLayout rows lead to account, appearance,
 * calling and diagnostics settings. Either inflate overload produces the view tree and calls bind,
 * which requires each of the four ids to resolve in order before building the binding. The rows
 * are plain LinearLayouts, so click handling and navigation belong to the caller. If any id is
 * absent, bind throws a NullPointerException naming it.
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

/**
 * Four public rows and a private root, all final and set once in the constructor.
 */
public final class ContentSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout accountSetting;

  @NonNull
  public final LinearLayout appearanceSetting;

  @NonNull
  public final LinearLayout callingSetting;

  @NonNull
  public final LinearLayout diagnosticsSetting;

  /**
   * Private, so every instance has passed bind's checks and no row field is null.
   */
  private ContentSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accountSetting, @NonNull LinearLayout appearanceSetting,
      @NonNull LinearLayout callingSetting, @NonNull LinearLayout diagnosticsSetting) {
    this.rootView = rootView;
    this.accountSetting = accountSetting;
    this.appearanceSetting = appearanceSetting;
    this.callingSetting = callingSetting;
    this.diagnosticsSetting = diagnosticsSetting;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout root that bind cast.
    return rootView;
  }

  @NonNull
  public static ContentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the root as the returned view; a non-null parent still supplies its
    // layout params.
    View root = inflater.inflate(R.layout.content_settings, parent, false);
    // With this flag true, a null parent causes NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // Checked in this order, account, appearance, calling, diagnostics, so the first absent row is
    // the one named.
    missingId: {
      id = R.id.account_setting;
      LinearLayout accountSetting = ViewBindings.findChildViewById(rootView, id);
      if (accountSetting == null) {
        break missingId;
      }

      id = R.id.appearance_setting;
      LinearLayout appearanceSetting = ViewBindings.findChildViewById(rootView, id);
      if (appearanceSetting == null) {
        break missingId;
      }

      id = R.id.calling_setting;
      LinearLayout callingSetting = ViewBindings.findChildViewById(rootView, id);
      if (callingSetting == null) {
        break missingId;
      }

      id = R.id.diagnostics_setting;
      LinearLayout diagnosticsSetting = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsSetting == null) {
        break missingId;
      }

      // Constructed only once all four rows resolve; a root of another type throws
      // ClassCastException at the cast.
      return new ContentSettingsBinding((LinearLayout) rootView, accountSetting, appearanceSetting,
          callingSetting, diagnosticsSetting);
    }
    // Names the missing view, e.g. "com.lannerix.jennacalls:id/calling_setting".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
