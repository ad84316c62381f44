/*
 * Holds typed references to the views of the fragment_zen_parking_maneuvers layout, whose root is
 * a LinearLayout. inflate creates the tree and hands it to bind, and bind can also be used on an
 * existing tree. bind checks seven required children in order and either returns a binding or
 * throws, naming the first missing id.
 */
package app.zen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import ro.talbetro.bsc.R;

public final class ZenParkingManeuversBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView animation;

  @NonNull
  public final LinearLayout callCenter;

  @NonNull
  public final TextView parkingInfo;

  @NonNull
  public final Button leftHiddenButton;

  @NonNull
  public final TextView parkingLocation;

  @NonNull
  public final Button rightHiddenButton;

  @NonNull
  public final TextView maneuverTimer;

  private ZenParkingManeuversBinding(@NonNull LinearLayout rootView, @NonNull ImageView animation,
      @NonNull LinearLayout callCenter, @NonNull TextView parkingInfo,
      @NonNull Button leftHiddenButton, @NonNull TextView parkingLocation,
      @NonNull Button rightHiddenButton, @NonNull TextView maneuverTimer) {
    this.rootView = rootView;
    this.animation = animation;
    this.callCenter = callCenter;
    this.parkingInfo = parkingInfo;
    this.leftHiddenButton = leftHiddenButton;
    this.parkingLocation = parkingLocation;
    this.rightHiddenButton = rightHiddenButton;
    this.maneuverTimer = maneuverTimer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZenParkingManeuversBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so root is the layout's own LinearLayout; parent, when given,
    // only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_zen_parking_maneuvers, parent, false);
    // With attachToParent true, a null parent fails at addView, so callers that attach must pass a
    // container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Several field names differ from their ids: parkingInfo comes from infoparcare, parkingLocation
   * from locParcare and maneuverTimer from timerManevre. A missing child breaks out of the labeled
   * block with id still set to its resource.
   */
  @NonNull
  public static ZenParkingManeuversBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.animation;
      ImageView animation = ViewBindings.findChildViewById(rootView, id);
      if (animation == null) {
        break missingId;
      }

      id = R.id.callCenter;
      LinearLayout callCenter = ViewBindings.findChildViewById(rootView, id);
      if (callCenter == null) {
        break missingId;
      }

      id = R.id.infoparcare;
      TextView parkingInfo = ViewBindings.findChildViewById(rootView, id);
      if (parkingInfo == null) {
        break missingId;
      }

      id = R.id.leftHiddenButton;
      Button leftHiddenButton = ViewBindings.findChildViewById(rootView, id);
      if (leftHiddenButton == null) {
        break missingId;
      }

      id = R.id.locParcare;
      TextView parkingLocation = ViewBindings.findChildViewById(rootView, id);
      if (parkingLocation == null) {
        break missingId;
      }

      id = R.id.rightHiddenButton;
      Button rightHiddenButton = ViewBindings.findChildViewById(rootView, id);
      if (rightHiddenButton == null) {
        break missingId;
      }

      id = R.id.timerManevre;
      TextView maneuverTimer = ViewBindings.findChildViewById(rootView, id);
      if (maneuverTimer == null) {
        break missingId;
      }

      // Casting to LinearLayout throws ClassCastException if the bound root is another view type,
      // even when all children were found.
      return new ZenParkingManeuversBinding((LinearLayout) rootView, animation, callCenter,
          parkingInfo, leftHiddenButton, parkingLocation, rightHiddenButton, maneuverTimer);
    }
    // Reached only after a break; the message carries the resource name of the first absent view
    // in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
