/*
 * Binds the content_diagnostics_unlock layout: a TextInputLayout, the TextInputEditText inside it,
 * and an unlock button. Both inflate overloads pass the inflated root to bind, which resolves the
 * three ids in order and builds the binding only when all are found. The field and its input come
 * from separate lookups by their own ids, so the text is read through passwordInput while
 * passwordField is the wrapper around it.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Holds the unlock screen's views as final references; none is null after construction.
 */
public final class ContentDiagnosticsUnlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputLayout passwordField;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final MaterialButton unlockDiagnostics;

  /**
   * Reached only from bind, which has verified each argument.
   */
  private ContentDiagnosticsUnlockBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputLayout passwordField, @NonNull TextInputEditText passwordInput,
      @NonNull MaterialButton unlockDiagnostics) {
    this.rootView = rootView;
    this.passwordField = passwordField;
    this.passwordInput = passwordInput;
    this.unlockDiagnostics = unlockDiagnostics;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The LinearLayout root, as cast in bind.
    return rootView;
  }

  @NonNull
  public static ContentDiagnosticsUnlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentDiagnosticsUnlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A supplied parent gives the root its LayoutParams, while attaching is done separately so
    // bind always gets the layout's own root.
    View root = inflater.inflate(R.layout.content_diagnostics_unlock, parent, false);
    // Passing true without a parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentDiagnosticsUnlockBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // The first of the three ids that fails to resolve ends the block; the remaining ones go
    // unchecked.
    missingId: {
      id = R.id.password_field;
      TextInputLayout passwordField = ViewBindings.findChildViewById(rootView, id);
      if (passwordField == null) {
        break missingId;
      }

      id = R.id.password_input;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.unlock_diagnostics;
      MaterialButton unlockDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (unlockDiagnostics == null) {
        break missingId;
      }

      // Casting the root fails with ClassCastException when it is not a LinearLayout.
      return new ContentDiagnosticsUnlockBinding((LinearLayout) rootView, passwordField,
          passwordInput, unlockDiagnostics);
    }
    // Names the missing view, e.g. "com.lannerix.jennacalls:id/password_input".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
