/*
 * Binds the content_account layout, exposing its logout row, sign-in row and sign-in title as
 * typed fields. The inflate overloads create the hierarchy and pass it to bind, which checks
 * logout_setting, sign_in_setting and sign_in_title in that order and builds the binding only when
 * all three exist.
 */
package com.lannerix.jennacalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannerix.jennacalls.R;

public final class ContentAccountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout logoutSetting;

  @NonNull
  public final LinearLayout signInSetting;

  @NonNull
  public final TextView signInTitle;

  /**
   * Only bind calls this, after all three views were found, so none of the fields can be null.
   */
  private ContentAccountBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout logoutSetting,
      @NonNull LinearLayout signInSetting, @NonNull TextView signInTitle) {
    this.rootView = rootView;
    this.logoutSetting = logoutSetting;
    this.signInSetting = signInSetting;
    this.signInTitle = signInTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; attaching happens separately
    // below, so bind always receives the layout's root.
    View root = inflater.inflate(R.layout.content_account, parent, false);
    // Requires a non-null parent when true; a null one makes addView throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentAccountBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // The first absent view in this order ends the block; later ones are not checked.
    missingId: {
      id = R.id.logout_setting;
      LinearLayout logoutSetting = ViewBindings.findChildViewById(rootView, id);
      if (logoutSetting == null) {
        break missingId;
      }

      id = R.id.sign_in_setting;
      LinearLayout signInSetting = ViewBindings.findChildViewById(rootView, id);
      if (signInSetting == null) {
        break missingId;
      }

      id = R.id.sign_in_title;
      TextView signInTitle = ViewBindings.findChildViewById(rootView, id);
      if (signInTitle == null) {
        break missingId;
      }

      // Fails with ClassCastException if the root is not a LinearLayout, even though all three
      // children were found.
      return new ContentAccountBinding((LinearLayout) rootView, logoutSetting, signInSetting,
          signInTitle);
    }
    // Names the missing view, e.g. "com.lannerix.jennacalls:id/sign_in_title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
