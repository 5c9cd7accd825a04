/*
 * Wraps the inflated activity_main layout so callers reach its toolbar, setup panel, call-alert
 * card, dialer and alert buttons, fragment container and bottom navigation through typed fields
 * instead of repeated findViewById calls. Both inflate overloads funnel into bind, which looks up
 * every required child by id in a fixed order and only then hands them all to the private
 * constructor. The binding keeps nothing but these view references and has no state of its own to
 * update. A missing child stops binding with a NullPointerException naming that id, and a root
 * that isn't a FrameLayout fails on the cast instead.
 */
package com.lannerix.jennacalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannerix.jennacalls.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * One reference per required child view; because instances come only from bind, every field is
 * non-null from construction on.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout appPanel;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final FrameLayout bottomNavigationContainer;

  @NonNull
  public final MaterialCardView callAlertCard;

  @NonNull
  public final TextView callAlertDescription;

  @NonNull
  public final TextView callAlertTitle;

  @NonNull
  public final MaterialButton defaultDialerButton;

  @NonNull
  public final MaterialButton fixCallAlertsButton;

  @NonNull
  public final FragmentContainerView mainFragmentContainer;

  @NonNull
  public final TextView setupDescription;

  @NonNull
  public final LinearLayout setupPanel;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private so the only way in is bind, which passes views it has already checked for null; each
   * field is assigned once here and never changes.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout appPanel,
      @NonNull BottomNavigationView bottomNavigation,
      @NonNull FrameLayout bottomNavigationContainer, @NonNull MaterialCardView callAlertCard,
      @NonNull TextView callAlertDescription, @NonNull TextView callAlertTitle,
      @NonNull MaterialButton defaultDialerButton, @NonNull MaterialButton fixCallAlertsButton,
      @NonNull FragmentContainerView mainFragmentContainer, @NonNull TextView setupDescription,
      @NonNull LinearLayout setupPanel, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appPanel = appPanel;
    this.bottomNavigation = bottomNavigation;
    this.bottomNavigationContainer = bottomNavigationContainer;
    this.callAlertCard = callAlertCard;
    this.callAlertDescription = callAlertDescription;
    this.callAlertTitle = callAlertTitle;
    this.defaultDialerButton = defaultDialerButton;
    this.fixCallAlertsButton = fixCallAlertsButton;
    this.mainFragmentContainer = mainFragmentContainer;
    this.setupDescription = setupDescription;
    this.setupPanel = setupPanel;
    this.toolbar = toolbar;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout, the same type bind casts the root to.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container and stays detached, so the
    // caller must add it somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false: a non-null parent still supplies LayoutParams for the root's
    // layout_ attributes, and the addView below does the attaching, so the view passed to bind is
    // the layout's own root and never the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent true needs a non-null parent, otherwise addView throws NullPointerException
    // before any binding is made.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // Lookups run in this fixed order, so when several views are missing only the first one is
    // reported; with both app_panel and toolbar gone, the message names app_panel.
    missingId: {
      // id is set before each lookup so that a break leaves it holding exactly the id that failed.
      id = R.id.app_panel;
      LinearLayout appPanel = ViewBindings.findChildViewById(rootView, id);
      if (appPanel == null) {
        break missingId;
      }

      id = R.id.bottom_navigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.bottom_navigation_container;
      FrameLayout bottomNavigationContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigationContainer == null) {
        break missingId;
      }

      id = R.id.call_alert_card;
      MaterialCardView callAlertCard = ViewBindings.findChildViewById(rootView, id);
      if (callAlertCard == null) {
        break missingId;
      }

      id = R.id.call_alert_description;
      TextView callAlertDescription = ViewBindings.findChildViewById(rootView, id);
      if (callAlertDescription == null) {
        break missingId;
      }

      id = R.id.call_alert_title;
      TextView callAlertTitle = ViewBindings.findChildViewById(rootView, id);
      if (callAlertTitle == null) {
        break missingId;
      }

      id = R.id.default_dialer_button;
      MaterialButton defaultDialerButton = ViewBindings.findChildViewById(rootView, id);
      if (defaultDialerButton == null) {
        break missingId;
      }

      id = R.id.fix_call_alerts_button;
      MaterialButton fixCallAlertsButton = ViewBindings.findChildViewById(rootView, id);
      if (fixCallAlertsButton == null) {
        break missingId;
      }

      id = R.id.main_fragment_container;
      FragmentContainerView mainFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainFragmentContainer == null) {
        break missingId;
      }

      id = R.id.setup_description;
      TextView setupDescription = ViewBindings.findChildViewById(rootView, id);
      if (setupDescription == null) {
        break missingId;
      }

      id = R.id.setup_panel;
      LinearLayout setupPanel = ViewBindings.findChildViewById(rootView, id);
      if (setupPanel == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast runs only after all twelve lookups succeed; a root of another type throws
      // ClassCastException here rather than the missing-view error.
      return new ActivityMainBinding((FrameLayout) rootView, appPanel, bottomNavigation,
          bottomNavigationContainer, callAlertCard, callAlertDescription, callAlertTitle,
          defaultDialerButton, fixCallAlertsButton, mainFragmentContainer, setupDescription,
          setupPanel, toolbar);
    }
    // The message gets the readable name, e.g. "com.lannerix.jennacalls:id/toolbar", rather than
    // the bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, since the block's success path always returns.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
