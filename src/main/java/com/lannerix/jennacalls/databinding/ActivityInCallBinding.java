/*
 * Holds typed references to the in-call screen's views so callers never search the tree
 * themselves. Either inflate overload creates the activity_in_call tree and passes its root to
 * bind. bind resolves 42 child ids one after another and stops at the first that is absent,
 * throwing NullPointerException with that id's resource name. A binding object exists only when
 * every lookup has succeeded, because the private constructor is reached from bind alone. The root
 * must be a ScrollView, since bind casts it before construction.
 */
package com.lannerix.jennacalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannerix.jennacalls.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Binding for the in-call screen: caller info, mute/speaker/hold/keypad/end controls, the
 * DTMF keypad, incoming-call answer/decline/swipe/reply controls, and the add-call,
 * merge and swap buttons with a card for the second call.
 */
public final class ActivityInCallBinding implements ViewBinding {
  /**
   * The ScrollView root, kept private and returned by getRoot, which narrows ViewBinding's View
   * return type so callers can use ScrollView methods without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is final and set once in the constructor, so a binding keeps pointing at the
   * same view objects for its whole life.
   */
  @NonNull
  public final MaterialButton addCallButton;

  @NonNull
  public final AppCompatImageButton answerButton;

  @NonNull
  public final TextView callControlStatus;

  /**
   * Containers such as this one are typed as LinearLayout or FrameLayout, so callers can change a
   * whole group, for example its visibility, through one reference.
   */
  @NonNull
  public final LinearLayout callManagementControls;

  @NonNull
  public final TextView callRoute;

  @NonNull
  public final TextView callState;

  @NonNull
  public final TextView callerName;

  @NonNull
  public final AppCompatImageButton declineButton;

  /**
   * dtmf0 to dtmf9 are ten MaterialButtons; with dtmfStar and dtmfHash they make twelve keys of
   * the same type. Because they share a type, swapping two of them in the constructor call would
   * still compile.
   */
  @NonNull
  public final MaterialButton dtmf0;

  @NonNull
  public final MaterialButton dtmf1;

  @NonNull
  public final MaterialButton dtmf2;

  @NonNull
  public final MaterialButton dtmf3;

  @NonNull
  public final MaterialButton dtmf4;

  @NonNull
  public final MaterialButton dtmf5;

  @NonNull
  public final MaterialButton dtmf6;

  @NonNull
  public final MaterialButton dtmf7;

  @NonNull
  public final MaterialButton dtmf8;

  @NonNull
  public final MaterialButton dtmf9;

  @NonNull
  public final AppCompatImageButton dtmfBackspaceButton;

  /**
   * Unlike the keys around it, this field is a TextView, not a button.
   */
  @NonNull
  public final TextView dtmfDigits;

  @NonNull
  public final MaterialButton dtmfHash;

  @NonNull
  public final LinearLayout dtmfPanel;

  @NonNull
  public final MaterialButton dtmfStar;

  /**
   * Typed as a FrameLayout, not as a button class, so only View and FrameLayout methods are
   * available on it without a cast.
   */
  @NonNull
  public final FrameLayout endCallButton;

  @NonNull
  public final MaterialButton hideKeypadButton;

  @NonNull
  public final AppCompatImageButton holdButton;

  @NonNull
  public final LinearLayout inCallContent;

  @NonNull
  public final LinearLayout incomingControls;

  @NonNull
  public final LinearLayout incomingReplyControls;

  /**
   * This swipe container is a FrameLayout, while incomingControls and incomingReplyControls are
   * LinearLayouts, so code that handles the three together can rely only on the ViewGroup methods
   * they share.
   */
  @NonNull
  public final FrameLayout incomingSwipeControls;

  @NonNull
  public final AppCompatImageButton keypadButton;

  @NonNull
  public final MaterialButton mergeButton;

  @NonNull
  public final AppCompatImageButton muteButton;

  @NonNull
  public final LinearLayout ongoingControls;

  @NonNull
  public final AppCompatImageButton replyWithMessageButton;

  /**
   * The card is a Material Components MaterialCardView; the text shown for the second call sits in
   * the separate secondCallLabel TextView.
   */
  @NonNull
  public final MaterialCardView secondCallCard;

  @NonNull
  public final TextView secondCallLabel;

  @NonNull
  public final AppCompatImageButton speakerButton;

  @NonNull
  public final MaterialButton swapButton;

  /**
   * An AppCompatImageView, not a button, unlike answerButton and declineButton.
   */
  @NonNull
  public final AppCompatImageView swipeAnswerHandle;

  @NonNull
  public final TextView swipeAnswerHint;

  @NonNull
  public final TextView swipeDeclineHint;

  /**
   * Takes the root plus the 42 child views as 43 positional arguments. The order must match the
   * call in bind exactly, and since many neighbours share a type, a misordered pair is not caught
   * at compile time.
   */
  private ActivityInCallBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton addCallButton, @NonNull AppCompatImageButton answerButton,
      @NonNull TextView callControlStatus, @NonNull LinearLayout callManagementControls,
      @NonNull TextView callRoute, @NonNull TextView callState, @NonNull TextView callerName,
      @NonNull AppCompatImageButton declineButton, @NonNull MaterialButton dtmf0,
      @NonNull MaterialButton dtmf1, @NonNull MaterialButton dtmf2, @NonNull MaterialButton dtmf3,
      @NonNull MaterialButton dtmf4, @NonNull MaterialButton dtmf5, @NonNull MaterialButton dtmf6,
      @NonNull MaterialButton dtmf7, @NonNull MaterialButton dtmf8, @NonNull MaterialButton dtmf9,
      @NonNull AppCompatImageButton dtmfBackspaceButton, @NonNull TextView dtmfDigits,
      @NonNull MaterialButton dtmfHash, @NonNull LinearLayout dtmfPanel,
      @NonNull MaterialButton dtmfStar, @NonNull FrameLayout endCallButton,
      @NonNull MaterialButton hideKeypadButton, @NonNull AppCompatImageButton holdButton,
      @NonNull LinearLayout inCallContent, @NonNull LinearLayout incomingControls,
      @NonNull LinearLayout incomingReplyControls, @NonNull FrameLayout incomingSwipeControls,
      @NonNull AppCompatImageButton keypadButton, @NonNull MaterialButton mergeButton,
      @NonNull AppCompatImageButton muteButton, @NonNull LinearLayout ongoingControls,
      @NonNull AppCompatImageButton replyWithMessageButton,
      @NonNull MaterialCardView secondCallCard, @NonNull TextView secondCallLabel,
      @NonNull AppCompatImageButton speakerButton, @NonNull MaterialButton swapButton,
      @NonNull AppCompatImageView swipeAnswerHandle, @NonNull TextView swipeAnswerHint,
      @NonNull TextView swipeDeclineHint) {
    // Each argument is stored as passed, one field per parameter. Nothing here checks for null, so
    // the non-null guarantee rests on bind.
    this.rootView = rootView;
    this.addCallButton = addCallButton;
    this.answerButton = answerButton;
    this.callControlStatus = callControlStatus;
    this.callManagementControls = callManagementControls;
    this.callRoute = callRoute;
    this.callState = callState;
    this.callerName = callerName;
    this.declineButton = declineButton;
    this.dtmf0 = dtmf0;
    this.dtmf1 = dtmf1;
    this.dtmf2 = dtmf2;
    this.dtmf3 = dtmf3;
    this.dtmf4 = dtmf4;
    this.dtmf5 = dtmf5;
    this.dtmf6 = dtmf6;
    this.dtmf7 = dtmf7;
    this.dtmf8 = dtmf8;
    this.dtmf9 = dtmf9;
    this.dtmfBackspaceButton = dtmfBackspaceButton;
    this.dtmfDigits = dtmfDigits;
    this.dtmfHash = dtmfHash;
    this.dtmfPanel = dtmfPanel;
    this.dtmfStar = dtmfStar;
    this.endCallButton = endCallButton;
    this.hideKeypadButton = hideKeypadButton;
    this.holdButton = holdButton;
    this.inCallContent = inCallContent;
    this.incomingControls = incomingControls;
    this.incomingReplyControls = incomingReplyControls;
    this.incomingSwipeControls = incomingSwipeControls;
    this.keypadButton = keypadButton;
    this.mergeButton = mergeButton;
    this.muteButton = muteButton;
    this.ongoingControls = ongoingControls;
    this.replyWithMessageButton = replyWithMessageButton;
    this.secondCallCard = secondCallCard;
    this.secondCallLabel = secondCallLabel;
    this.speakerButton = speakerButton;
    this.swapButton = swapButton;
    this.swipeAnswerHandle = swipeAnswerHandle;
    this.swipeAnswerHint = swipeAnswerHint;
    this.swipeDeclineHint = swipeDeclineHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent and no attachment; the caller places getRoot() wherever it is
    // needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here, even when the caller asks to attach, because inflate with true
    // would return parent instead of the new root and bind would then search the wrong view.
    // Passing parent still lets the inflater derive layout params for the root.
    View root = inflater.inflate(R.layout.activity_in_call, parent, false);
    // attachToParent may only be true when parent is non-null, because addView is called on parent
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInCallBinding bind(@NonNull View rootView) {
    // Declared outside the block so that after a break it still holds the id whose lookup just
    // failed.
    int id;
    // Each failed check breaks out of this labelled block, skipping the return and landing on the
    // throw below. The String named missingId further down is legal despite sharing the label's
    // name, because labels and variables live in separate namespaces.
    missingId: {
      // Lookups run in the alphabetical order of the id names, so when several views are missing,
      // the error names the earliest one in that order. For example, if both dtmf_5 and
      // swap_button are absent, only dtmf_5 is reported.
      id = R.id.add_call_button;
      MaterialButton addCallButton = ViewBindings.findChildViewById(rootView, id);
      if (addCallButton == null) {
        break missingId;
      }

      id = R.id.answer_button;
      AppCompatImageButton answerButton = ViewBindings.findChildViewById(rootView, id);
      if (answerButton == null) {
        break missingId;
      }

      id = R.id.call_control_status;
      TextView callControlStatus = ViewBindings.findChildViewById(rootView, id);
      if (callControlStatus == null) {
        break missingId;
      }

      id = R.id.call_management_controls;
      LinearLayout callManagementControls = ViewBindings.findChildViewById(rootView, id);
      if (callManagementControls == null) {
        break missingId;
      }

      id = R.id.call_route;
      TextView callRoute = ViewBindings.findChildViewById(rootView, id);
      if (callRoute == null) {
        break missingId;
      }

      id = R.id.call_state;
      TextView callState = ViewBindings.findChildViewById(rootView, id);
      if (callState == null) {
        break missingId;
      }

      id = R.id.caller_name;
      TextView callerName = ViewBindings.findChildViewById(rootView, id);
      if (callerName == null) {
        break missingId;
      }

      id = R.id.decline_button;
      AppCompatImageButton declineButton = ViewBindings.findChildViewById(rootView, id);
      if (declineButton == null) {
        break missingId;
      }

      // The ten digit keys are checked one by one. Losing any single one, say dtmf_7, fails the
      // whole bind rather than leaving that field null.
      id = R.id.dtmf_0;
      MaterialButton dtmf0 = ViewBindings.findChildViewById(rootView, id);
      if (dtmf0 == null) {
        break missingId;
      }

      id = R.id.dtmf_1;
      MaterialButton dtmf1 = ViewBindings.findChildViewById(rootView, id);
      if (dtmf1 == null) {
        break missingId;
      }

      id = R.id.dtmf_2;
      MaterialButton dtmf2 = ViewBindings.findChildViewById(rootView, id);
      if (dtmf2 == null) {
        break missingId;
      }

      id = R.id.dtmf_3;
      MaterialButton dtmf3 = ViewBindings.findChildViewById(rootView, id);
      if (dtmf3 == null) {
        break missingId;
      }

      id = R.id.dtmf_4;
      MaterialButton dtmf4 = ViewBindings.findChildViewById(rootView, id);
      if (dtmf4 == null) {
        break missingId;
      }

      id = R.id.dtmf_5;
      MaterialButton dtmf5 = ViewBindings.findChildViewById(rootView, id);
      if (dtmf5 == null) {
        break missingId;
      }

      id = R.id.dtmf_6;
      MaterialButton dtmf6 = ViewBindings.findChildViewById(rootView, id);
      if (dtmf6 == null) {
        break missingId;
      }

      id = R.id.dtmf_7;
      MaterialButton dtmf7 = ViewBindings.findChildViewById(rootView, id);
      if (dtmf7 == null) {
        break missingId;
      }

      id = R.id.dtmf_8;
      MaterialButton dtmf8 = ViewBindings.findChildViewById(rootView, id);
      if (dtmf8 == null) {
        break missingId;
      }

      id = R.id.dtmf_9;
      MaterialButton dtmf9 = ViewBindings.findChildViewById(rootView, id);
      if (dtmf9 == null) {
        break missingId;
      }

      id = R.id.dtmf_backspace_button;
      AppCompatImageButton dtmfBackspaceButton = ViewBindings.findChildViewById(rootView, id);
      if (dtmfBackspaceButton == null) {
        break missingId;
      }

      id = R.id.dtmf_digits;
      TextView dtmfDigits = ViewBindings.findChildViewById(rootView, id);
      if (dtmfDigits == null) {
        break missingId;
      }

      id = R.id.dtmf_hash;
      MaterialButton dtmfHash = ViewBindings.findChildViewById(rootView, id);
      if (dtmfHash == null) {
        break missingId;
      }

      id = R.id.dtmf_panel;
      LinearLayout dtmfPanel = ViewBindings.findChildViewById(rootView, id);
      if (dtmfPanel == null) {
        break missingId;
      }

      id = R.id.dtmf_star;
      MaterialButton dtmfStar = ViewBindings.findChildViewById(rootView, id);
      if (dtmfStar == null) {
        break missingId;
      }

      // findChildViewById returns a generic type, so assigning its result to FrameLayout inserts a
      // cast. If the view with this id were some other class, the result would be a
      // ClassCastException at this line, not the NullPointerException below.
      id = R.id.end_call_button;
      FrameLayout endCallButton = ViewBindings.findChildViewById(rootView, id);
      if (endCallButton == null) {
        break missingId;
      }

      id = R.id.hide_keypad_button;
      MaterialButton hideKeypadButton = ViewBindings.findChildViewById(rootView, id);
      if (hideKeypadButton == null) {
        break missingId;
      }

      id = R.id.hold_button;
      AppCompatImageButton holdButton = ViewBindings.findChildViewById(rootView, id);
      if (holdButton == null) {
        break missingId;
      }

      id = R.id.in_call_content;
      LinearLayout inCallContent = ViewBindings.findChildViewById(rootView, id);
      if (inCallContent == null) {
        break missingId;
      }

      id = R.id.incoming_controls;
      LinearLayout incomingControls = ViewBindings.findChildViewById(rootView, id);
      if (incomingControls == null) {
        break missingId;
      }

      id = R.id.incoming_reply_controls;
      LinearLayout incomingReplyControls = ViewBindings.findChildViewById(rootView, id);
      if (incomingReplyControls == null) {
        break missingId;
      }

      id = R.id.incoming_swipe_controls;
      FrameLayout incomingSwipeControls = ViewBindings.findChildViewById(rootView, id);
      if (incomingSwipeControls == null) {
        break missingId;
      }

      id = R.id.keypad_button;
      AppCompatImageButton keypadButton = ViewBindings.findChildViewById(rootView, id);
      if (keypadButton == null) {
        break missingId;
      }

      id = R.id.merge_button;
      MaterialButton mergeButton = ViewBindings.findChildViewById(rootView, id);
      if (mergeButton == null) {
        break missingId;
      }

      id = R.id.mute_button;
      AppCompatImageButton muteButton = ViewBindings.findChildViewById(rootView, id);
      if (muteButton == null) {
        break missingId;
      }

      id = R.id.ongoing_controls;
      LinearLayout ongoingControls = ViewBindings.findChildViewById(rootView, id);
      if (ongoingControls == null) {
        break missingId;
      }

      id = R.id.reply_with_message_button;
      AppCompatImageButton replyWithMessageButton = ViewBindings.findChildViewById(rootView, id);
      if (replyWithMessageButton == null) {
        break missingId;
      }

      id = R.id.second_call_card;
      MaterialCardView secondCallCard = ViewBindings.findChildViewById(rootView, id);
      if (secondCallCard == null) {
        break missingId;
      }

      id = R.id.second_call_label;
      TextView secondCallLabel = ViewBindings.findChildViewById(rootView, id);
      if (secondCallLabel == null) {
        break missingId;
      }

      id = R.id.speaker_button;
      AppCompatImageButton speakerButton = ViewBindings.findChildViewById(rootView, id);
      if (speakerButton == null) {
        break missingId;
      }

      id = R.id.swap_button;
      MaterialButton swapButton = ViewBindings.findChildViewById(rootView, id);
      if (swapButton == null) {
        break missingId;
      }

      id = R.id.swipe_answer_handle;
      AppCompatImageView swipeAnswerHandle = ViewBindings.findChildViewById(rootView, id);
      if (swipeAnswerHandle == null) {
        break missingId;
      }

      id = R.id.swipe_answer_hint;
      TextView swipeAnswerHint = ViewBindings.findChildViewById(rootView, id);
      if (swipeAnswerHint == null) {
        break missingId;
      }

      id = R.id.swipe_decline_hint;
      TextView swipeDeclineHint = ViewBindings.findChildViewById(rootView, id);
      if (swipeDeclineHint == null) {
        break missingId;
      }

      // The cast requires a ScrollView root. The argument list repeats the constructor's order
      // exactly, from addCallButton through swipeDeclineHint, so any new view must be added in the
      // same position in both places.
      return new ActivityInCallBinding((ScrollView) rootView, addCallButton, answerButton,
          callControlStatus, callManagementControls, callRoute, callState, callerName,
          declineButton, dtmf0, dtmf1, dtmf2, dtmf3, dtmf4, dtmf5, dtmf6, dtmf7, dtmf8, dtmf9,
          dtmfBackspaceButton, dtmfDigits, dtmfHash, dtmfPanel, dtmfStar, endCallButton,
          hideKeypadButton, holdButton, inCallContent, incomingControls, incomingReplyControls,
          incomingSwipeControls, keypadButton, mergeButton, muteButton, ongoingControls,
          replyWithMessageButton, secondCallCard, secondCallLabel, speakerButton, swapButton,
          swipeAnswerHandle, swipeAnswerHint, swipeDeclineHint);
    }
    // getResourceName yields package:type/entry, so a missing swap button produces "Missing
    // required view with ID: com.lannerix.jennacalls:id/swap_button", and no partial binding is
    // ever returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
