/*
 * Holds typed, final references to the views of the fragment_home layout: its NestedScrollView
 * root, fourteen required descendants, and homeScroll, which is the root again. Both inflate
 * overloads inflate that layout and hand the result to bind, and bind can also be called directly
 * on a tree inflated elsewhere. bind either fills every reference or throws, so a built instance
 * never holds a null view. The references are set once in the private constructor and never
 * change.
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannerix.jennacalls.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Same object as homeScroll; getRoot returns it so the caller can place it in a hierarchy.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialCardView authenticationCard;

  @NonNull
  public final RecyclerView favoritesList;

  @NonNull
  public final LinearLayout favoritesSection;

  @NonNull
  public final MaterialButton googleSignInButton;

  @NonNull
  public final MaterialButton grantHomePermissionsButton;

  @NonNull
  public final TextView homeDataError;

  @NonNull
  public final MaterialCardView homePermissionCard;

  @NonNull
  public final TextView homePermissionDescription;

  @NonNull
  public final ProgressBar homeProgress;

  /**
   * Never looked up by ID: bind casts the root itself to fill it, so it equals getRoot().
   */
  @NonNull
  public final NestedScrollView homeScroll;

  @NonNull
  public final RecyclerView recommendedList;

  @NonNull
  public final LinearLayout recommendedSection;

  @NonNull
  public final TextView signInError;

  @NonNull
  public final LinearLayout signedOutContent;

  @NonNull
  public final TextView userSyncError;

  /**
   * Private, so instances come only from bind, which has already found every argument; it stores
   * them without further checks.
   */
  private FragmentHomeBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialCardView authenticationCard, @NonNull RecyclerView favoritesList,
      @NonNull LinearLayout favoritesSection, @NonNull MaterialButton googleSignInButton,
      @NonNull MaterialButton grantHomePermissionsButton, @NonNull TextView homeDataError,
      @NonNull MaterialCardView homePermissionCard, @NonNull TextView homePermissionDescription,
      @NonNull ProgressBar homeProgress, @NonNull NestedScrollView homeScroll,
      @NonNull RecyclerView recommendedList, @NonNull LinearLayout recommendedSection,
      @NonNull TextView signInError, @NonNull LinearLayout signedOutContent,
      @NonNull TextView userSyncError) {
    this.rootView = rootView;
    this.authenticationCard = authenticationCard;
    this.favoritesList = favoritesList;
    this.favoritesSection = favoritesSection;
    this.googleSignInButton = googleSignInButton;
    this.grantHomePermissionsButton = grantHomePermissionsButton;
    this.homeDataError = homeDataError;
    this.homePermissionCard = homePermissionCard;
    this.homePermissionDescription = homePermissionDescription;
    this.homeProgress = homeProgress;
    this.homeScroll = homeScroll;
    this.recommendedList = recommendedList;
    this.recommendedSection = recommendedSection;
    this.signInError = signInError;
    this.signedOutContent = signedOutContent;
    this.userSyncError = userSyncError;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is not attached anywhere and its layout_ attributes have
   * no parent to turn them into LayoutParams; the caller must add getRoot() to a hierarchy.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never allowed to attach the view: parent, when given, only supplies
    // LayoutParams, and addView below does the attaching. If attachToParent is true, parent must
    // not be null.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any tree inflated from fragment_home; the root must be a NestedScrollView, or the cast
   * that fills homeScroll throws ClassCastException.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // The labeled block lets a failed lookup skip every later one and the constructor, landing on
    // the error path with id still holding the ID that failed. Lookups run in alphabetical order,
    // so if both favorites_list and user_sync_error are missing, favorites_list is the one
    // reported.
    missingId: {
      id = R.id.authentication_card;
      MaterialCardView authenticationCard = ViewBindings.findChildViewById(rootView, id);
      if (authenticationCard == null) {
        break missingId;
      }

      id = R.id.favorites_list;
      RecyclerView favoritesList = ViewBindings.findChildViewById(rootView, id);
      if (favoritesList == null) {
        break missingId;
      }

      id = R.id.favorites_section;
      LinearLayout favoritesSection = ViewBindings.findChildViewById(rootView, id);
      if (favoritesSection == null) {
        break missingId;
      }

      id = R.id.google_sign_in_button;
      MaterialButton googleSignInButton = ViewBindings.findChildViewById(rootView, id);
      if (googleSignInButton == null) {
        break missingId;
      }

      id = R.id.grant_home_permissions_button;
      MaterialButton grantHomePermissionsButton = ViewBindings.findChildViewById(rootView, id);
      if (grantHomePermissionsButton == null) {
        break missingId;
      }

      id = R.id.home_data_error;
      TextView homeDataError = ViewBindings.findChildViewById(rootView, id);
      if (homeDataError == null) {
        break missingId;
      }

      id = R.id.home_permission_card;
      MaterialCardView homePermissionCard = ViewBindings.findChildViewById(rootView, id);
      if (homePermissionCard == null) {
        break missingId;
      }

      id = R.id.home_permission_description;
      TextView homePermissionDescription = ViewBindings.findChildViewById(rootView, id);
      if (homePermissionDescription == null) {
        break missingId;
      }

      id = R.id.home_progress;
      ProgressBar homeProgress = ViewBindings.findChildViewById(rootView, id);
      if (homeProgress == null) {
        break missingId;
      }

      // The root is taken as is rather than searched for, because the child search covers only
      // views below the root.
      NestedScrollView homeScroll = (NestedScrollView) rootView;

      id = R.id.recommended_list;
      RecyclerView recommendedList = ViewBindings.findChildViewById(rootView, id);
      if (recommendedList == null) {
        break missingId;
      }

      id = R.id.recommended_section;
      LinearLayout recommendedSection = ViewBindings.findChildViewById(rootView, id);
      if (recommendedSection == null) {
        break missingId;
      }

      id = R.id.sign_in_error;
      TextView signInError = ViewBindings.findChildViewById(rootView, id);
      if (signInError == null) {
        break missingId;
      }

      id = R.id.signed_out_content;
      LinearLayout signedOutContent = ViewBindings.findChildViewById(rootView, id);
      if (signedOutContent == null) {
        break missingId;
      }

      id = R.id.user_sync_error;
      TextView userSyncError = ViewBindings.findChildViewById(rootView, id);
      if (userSyncError == null) {
        break missingId;
      }

      // Reached only after all fourteen searches succeed; rootView is cast a second time here for
      // the root field.
      return new FragmentHomeBinding((NestedScrollView) rootView, authenticationCard, favoritesList,
          favoritesSection, googleSignInButton, grantHomePermissionsButton, homeDataError,
          homePermissionCard, homePermissionDescription, homeProgress, homeScroll, recommendedList,
          recommendedSection, signInError, signedOutContent, userSyncError);
    }
    // Turns the numeric ID into its full package:type/entry resource name, for example one ending
    // in id/home_progress, so the message names the layout entry instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
