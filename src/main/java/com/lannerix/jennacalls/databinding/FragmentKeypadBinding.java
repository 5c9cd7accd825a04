/*
 * Provides typed, final references to the fragment_keypad layout's LinearLayout root and its
 * sixteen required views: a number field, backspace and call buttons, twelve key buttons and a
 * RecyclerView. The inflate overloads inflate that layout and pass the result to bind, which finds
 * each view by ID and either returns a complete instance or throws. Callers reach the views
 * through the public fields and place the hierarchy via getRoot.
 */
package com.lannerix.jennacalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannerix.jennacalls.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentKeypadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backspaceButton;

  @NonNull
  public final ImageButton callButton;

  /**
   * The digit keys key0 to key9 are bound to the IDs key_0 to key_9, one button per digit.
   */
  @NonNull
  public final MaterialButton key0;

  @NonNull
  public final MaterialButton key1;

  @NonNull
  public final MaterialButton key2;

  @NonNull
  public final MaterialButton key3;

  @NonNull
  public final MaterialButton key4;

  @NonNull
  public final MaterialButton key5;

  @NonNull
  public final MaterialButton key6;

  @NonNull
  public final MaterialButton key7;

  @NonNull
  public final MaterialButton key8;

  @NonNull
  public final MaterialButton key9;

  @NonNull
  public final MaterialButton keyHash;

  @NonNull
  public final MaterialButton keyStar;

  @NonNull
  public final RecyclerView matchesRecyclerView;

  @NonNull
  public final EditText numberInput;

  /**
   * Private: only bind creates instances, and only once all sixteen views were found, so no field
   * is ever null.
   */
  private FragmentKeypadBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton backspaceButton, @NonNull ImageButton callButton,
      @NonNull MaterialButton key0, @NonNull MaterialButton key1, @NonNull MaterialButton key2,
      @NonNull MaterialButton key3, @NonNull MaterialButton key4, @NonNull MaterialButton key5,
      @NonNull MaterialButton key6, @NonNull MaterialButton key7, @NonNull MaterialButton key8,
      @NonNull MaterialButton key9, @NonNull MaterialButton keyHash,
      @NonNull MaterialButton keyStar, @NonNull RecyclerView matchesRecyclerView,
      @NonNull EditText numberInput) {
    this.rootView = rootView;
    this.backspaceButton = backspaceButton;
    this.callButton = callButton;
    this.key0 = key0;
    this.key1 = key1;
    this.key2 = key2;
    this.key3 = key3;
    this.key4 = key4;
    this.key5 = key5;
    this.key6 = key6;
    this.key7 = key7;
    this.key8 = key8;
    this.key9 = key9;
    this.keyHash = keyHash;
    this.keyStar = keyStar;
    this.matchesRecyclerView = matchesRecyclerView;
    this.numberInput = numberInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent: the root is left detached and its layout_ attributes are not
   * resolved into LayoutParams, so the caller attaches getRoot() itself.
   */
  @NonNull
  public static FragmentKeypadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentKeypadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, and parent only supplies LayoutParams.
    // Attaching happens through addView, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_keypad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree from fragment_keypad whose root is a LinearLayout; a different root
   * type makes the final cast throw ClassCastException, but only after every lookup has succeeded.
   */
  @NonNull
  public static FragmentKeypadBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Any null result breaks out of this block, skipping the remaining lookups and the
    // constructor, with id left at the failed ID. Lookups follow alphabetical ID order, so if
    // key_5 and number_input are both missing, key_5 is reported and number_input is never
    // searched.
    missingId: {
      id = R.id.backspace_button;
      ImageButton backspaceButton = ViewBindings.findChildViewById(rootView, id);
      if (backspaceButton == null) {
        break missingId;
      }

      id = R.id.call_button;
      ImageButton callButton = ViewBindings.findChildViewById(rootView, id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.key_0;
      MaterialButton key0 = ViewBindings.findChildViewById(rootView, id);
      if (key0 == null) {
        break missingId;
      }

      id = R.id.key_1;
      MaterialButton key1 = ViewBindings.findChildViewById(rootView, id);
      if (key1 == null) {
        break missingId;
      }

      id = R.id.key_2;
      MaterialButton key2 = ViewBindings.findChildViewById(rootView, id);
      if (key2 == null) {
        break missingId;
      }

      id = R.id.key_3;
      MaterialButton key3 = ViewBindings.findChildViewById(rootView, id);
      if (key3 == null) {
        break missingId;
      }

      id = R.id.key_4;
      MaterialButton key4 = ViewBindings.findChildViewById(rootView, id);
      if (key4 == null) {
        break missingId;
      }

      id = R.id.key_5;
      MaterialButton key5 = ViewBindings.findChildViewById(rootView, id);
      if (key5 == null) {
        break missingId;
      }

      id = R.id.key_6;
      MaterialButton key6 = ViewBindings.findChildViewById(rootView, id);
      if (key6 == null) {
        break missingId;
      }

      id = R.id.key_7;
      MaterialButton key7 = ViewBindings.findChildViewById(rootView, id);
      if (key7 == null) {
        break missingId;
      }

      id = R.id.key_8;
      MaterialButton key8 = ViewBindings.findChildViewById(rootView, id);
      if (key8 == null) {
        break missingId;
      }

      id = R.id.key_9;
      MaterialButton key9 = ViewBindings.findChildViewById(rootView, id);
      if (key9 == null) {
        break missingId;
      }

      id = R.id.key_hash;
      MaterialButton keyHash = ViewBindings.findChildViewById(rootView, id);
      if (keyHash == null) {
        break missingId;
      }

      id = R.id.key_star;
      MaterialButton keyStar = ViewBindings.findChildViewById(rootView, id);
      if (keyStar == null) {
        break missingId;
      }

      id = R.id.matches_recycler_view;
      RecyclerView matchesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (matchesRecyclerView == null) {
        break missingId;
      }

      id = R.id.number_input;
      // findChildViewById casts to the declared type, so a view with this ID that is not an
      // EditText causes ClassCastException here, not the missing-view error.
      EditText numberInput = ViewBindings.findChildViewById(rootView, id);
      if (numberInput == null) {
        break missingId;
      }

      return new FragmentKeypadBinding((LinearLayout) rootView, backspaceButton, callButton, key0,
          key1, key2, key3, key4, key5, key6, key7, key8, key9, keyHash, keyStar,
          matchesRecyclerView, numberInput);
    }
    // getResourceName gives the package:type/entry form, so a missing key_5 yields a message
    // ending in id/key_5.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
