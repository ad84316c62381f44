/*
 * Binds the eight views of fragment_zen_active_parking that have IDs into final public fields,
 * with a LinearLayout root holding a LinearLayout named callCenter, two buttons and five text
 * views. Callers either call inflate, which delegates to bind, or pass an existing root to bind
 * directly. bind finds the views in a fixed order and stops at the first one it cannot find. The
 * constructor is private, so every instance comes out of bind with all fields set.
 */
package app.zen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import ro.talbetro.bsc.R;

/**
 * Views of fragment_zen_active_parking that have IDs; bind guarantees each is non-null.
 */
public final class ZenActiveParkingBinding {
  /**
   * Private. getRoot exposes it typed as LinearLayout, which is the type bind casts the root to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout callCenter;

  @NonNull
  public final Button leftHiddenButton;

  @NonNull
  public final TextView parkingAddressActive;

  @NonNull
  public final TextView parkingLocation;

  @NonNull
  public final TextView parkingTitleActive;

  @NonNull
  public final Button rightHiddenButton;

  @NonNull
  public final TextView timerParking;

  @NonNull
  public final TextView totalPayment;

  /**
   * Only bind calls this, after every lookup has succeeded, so none of the arguments are null
   * here.
   */
  private ZenActiveParkingBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout callCenter,
      @NonNull Button leftHiddenButton, @NonNull TextView parkingAddressActive,
      @NonNull TextView parkingLocation, @NonNull TextView parkingTitleActive,
      @NonNull Button rightHiddenButton, @NonNull TextView timerParking,
      @NonNull TextView totalPayment) {
    this.rootView = rootView;
    this.callCenter = callCenter;
    this.leftHiddenButton = leftHiddenButton;
    this.parkingAddressActive = parkingAddressActive;
    this.parkingLocation = parkingLocation;
    this.parkingTitleActive = parkingTitleActive;
    this.rightHiddenButton = rightHiddenButton;
    this.timerParking = timerParking;
    this.totalPayment = totalPayment;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZenActiveParkingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, then added by hand, so bind always gets the layout's own root.
    View root = inflater.inflate(R.layout.fragment_zen_active_parking, parent, false);
    // Callers that pass attachToParent as true must also pass a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZenActiveParkingBinding bind(@NonNull View rootView) {
    // The ID looked up last, which names the missing view after a break.
    int id;
    // Lookups run in field order, from callCenter first to totalPayment last. The first one that
    // returns null leaves id pointing at its ID and jumps past the return.
    missingId: {
      id = R.id.callCenter;
      LinearLayout callCenter = ViewBindings.findChildViewById(rootView, id);
      if (callCenter == null) {
        break missingId;
      }

      id = R.id.leftHiddenButton;
      Button leftHiddenButton = ViewBindings.findChildViewById(rootView, id);
      if (leftHiddenButton == null) {
        break missingId;
      }

      id = R.id.parkingAddressActive;
      TextView parkingAddressActive = ViewBindings.findChildViewById(rootView, id);
      if (parkingAddressActive == null) {
        break missingId;
      }

      id = R.id.parkingLocation;
      TextView parkingLocation = ViewBindings.findChildViewById(rootView, id);
      if (parkingLocation == null) {
        break missingId;
      }

      id = R.id.parkingTitleActive;
      TextView parkingTitleActive = ViewBindings.findChildViewById(rootView, id);
      if (parkingTitleActive == null) {
        break missingId;
      }

      id = R.id.rightHiddenButton;
      Button rightHiddenButton = ViewBindings.findChildViewById(rootView, id);
      if (rightHiddenButton == null) {
        break missingId;
      }

      id = R.id.timerParking;
      TextView timerParking = ViewBindings.findChildViewById(rootView, id);
      if (timerParking == null) {
        break missingId;
      }

      id = R.id.totalPayment;
      TextView totalPayment = ViewBindings.findChildViewById(rootView, id);
      if (totalPayment == null) {
        break missingId;
      }

      // The cast needs rootView to be a LinearLayout. Any other root type fails here with a
      // ClassCastException, even when every child was found.
      return new ZenActiveParkingBinding((LinearLayout) rootView, callCenter, leftHiddenButton,
          parkingAddressActive, parkingLocation, parkingTitleActive, rightHiddenButton,
          timerParking, totalPayment);
    }
    // Worked case: if timerParking is absent, id still holds R.id.timerParking, getResourceName
    // turns it into a name ending in id/timerParking, and the exception message carries that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
