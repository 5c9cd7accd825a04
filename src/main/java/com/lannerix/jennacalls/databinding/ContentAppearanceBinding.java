/*
 * Binds the content_appearance layout, whose scrollable root holds three setting rows for accent,
 * answer style and fallback avatar, each paired with a TextView showing its current value. Callers
 * inflate through either overload or pass an existing view to bind, which checks all six ids and
 * then builds the binding. Rows and their value labels are separate fields, so updating a shown
 * value means writing to the matching current TextView, not the row. A missing id ends in a
 * NullPointerException that names it.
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

/**
 * Six public views plus a private NestedScrollView root; all are final and set once by the
 * constructor.
 */
public final class ContentAppearanceBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout accentSetting;

  @NonNull
  public final LinearLayout answerStyleSetting;

  @NonNull
  public final TextView currentAccent;

  @NonNull
  public final TextView currentAnswerStyle;

  @NonNull
  public final TextView currentFallbackAvatar;

  @NonNull
  public final LinearLayout fallbackAvatarSetting;

  /**
   * Takes views that bind has already checked, so each argument is non-null whenever this runs.
   */
  private ContentAppearanceBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout accentSetting, @NonNull LinearLayout answerStyleSetting,
      @NonNull TextView currentAccent, @NonNull TextView currentAnswerStyle,
      @NonNull TextView currentFallbackAvatar, @NonNull LinearLayout fallbackAvatarSetting) {
    this.rootView = rootView;
    this.accentSetting = accentSetting;
    this.answerStyleSetting = answerStyleSetting;
    this.currentAccent = currentAccent;
    this.currentAnswerStyle = currentAnswerStyle;
    this.currentFallbackAvatar = currentFallbackAvatar;
    this.fallbackAvatarSetting = fallbackAvatarSetting;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Typed as NestedScrollView to match the cast in bind, sparing callers a cast of their own.
    return rootView;
  }

  @NonNull
  public static ContentAppearanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentAppearanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned root equal to the layout's top view while still
    // letting a given parent shape its LayoutParams.
    View root = inflater.inflate(R.layout.content_appearance, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentAppearanceBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // Lookups follow a fixed order, so only the first missing view is named: with accent_setting
    // and current_accent both absent, the message names accent_setting.
    missingId: {
      // Assigning id before each lookup is what lets the break carry the failing id out of the
      // block.
      id = R.id.accent_setting;
      LinearLayout accentSetting = ViewBindings.findChildViewById(rootView, id);
      if (accentSetting == null) {
        break missingId;
      }

      id = R.id.answer_style_setting;
      LinearLayout answerStyleSetting = ViewBindings.findChildViewById(rootView, id);
      if (answerStyleSetting == null) {
        break missingId;
      }

      id = R.id.current_accent;
      TextView currentAccent = ViewBindings.findChildViewById(rootView, id);
      if (currentAccent == null) {
        break missingId;
      }

      id = R.id.current_answer_style;
      TextView currentAnswerStyle = ViewBindings.findChildViewById(rootView, id);
      if (currentAnswerStyle == null) {
        break missingId;
      }

      id = R.id.current_fallback_avatar;
      TextView currentFallbackAvatar = ViewBindings.findChildViewById(rootView, id);
      if (currentFallbackAvatar == null) {
        break missingId;
      }

      id = R.id.fallback_avatar_setting;
      LinearLayout fallbackAvatarSetting = ViewBindings.findChildViewById(rootView, id);
      if (fallbackAvatarSetting == null) {
        break missingId;
      }

      // Built only after all six lookups pass; a root that isn't a NestedScrollView throws
      // ClassCastException at this cast.
      return new ContentAppearanceBinding((NestedScrollView) rootView, accentSetting,
          answerStyleSetting, currentAccent, currentAnswerStyle, currentFallbackAvatar,
          fallbackAvatarSetting);
    }
    // Reports e.g. "com.lannerix.jennacalls:id/current_accent" when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
