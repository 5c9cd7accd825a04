/*
 * Binds the content_diagnostics layout, giving typed access to its report TextView and its copy
 * and refresh buttons. Inflate runs the layout through bind, which requires all three ids to
 * resolve before building the binding. The binding only holds these views; filling the report or
 * wiring the buttons is left to the caller.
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
import com.google.android.material.button.MaterialButton;

/**
 * Every public field is final and, once constructed, refers to a view found by bind.
 */
public final class ContentDiagnosticsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton copyDiagnostics;

  @NonNull
  public final TextView diagnosticReport;

  @NonNull
  public final MaterialButton refreshDiagnostics;

  /**
   * Private, so every instance passes through bind's null checks first.
   */
  private ContentDiagnosticsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton copyDiagnostics, @NonNull TextView diagnosticReport,
      @NonNull MaterialButton refreshDiagnostics) {
    this.rootView = rootView;
    this.copyDiagnostics = copyDiagnostics;
    this.diagnosticReport = diagnosticReport;
    this.refreshDiagnostics = refreshDiagnostics;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout root; bind's cast guarantees that type.
    return rootView;
  }

  @NonNull
  public static ContentDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching means the returned root is the layout's top view even when a
    // parent is supplied.
    View root = inflater.inflate(R.layout.content_diagnostics, parent, false);
    // A null parent here makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentDiagnosticsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // Checks run copy, report, refresh, so with two missing the earlier id is the one reported.
    missingId: {
      id = R.id.copy_diagnostics;
      MaterialButton copyDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (copyDiagnostics == null) {
        break missingId;
      }

      id = R.id.diagnostic_report;
      TextView diagnosticReport = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticReport == null) {
        break missingId;
      }

      id = R.id.refresh_diagnostics;
      MaterialButton refreshDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (refreshDiagnostics == null) {
        break missingId;
      }

      // ClassCastException results if the given root is not a LinearLayout, despite all children
      // being present.
      return new ContentDiagnosticsBinding((LinearLayout) rootView, copyDiagnostics,
          diagnosticReport, refreshDiagnostics);
    }
    // Names the missing view, e.g. "com.lannerix.jennacalls:id/diagnostic_report", instead of a
    // bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
