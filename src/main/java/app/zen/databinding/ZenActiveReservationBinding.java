/*
 * Gives typed, non-null access to the thirteen views of fragment_zen_active_reservation that have
 * IDs, under its LinearLayout root: two buttons, a Switch, two LinearLayout groups named
 * freeReservationLayout and paidReservationLayout, and eight text views. inflate always inflates
 * detached and hands the root to bind, adding it to the parent first if asked. bind can also be
 * called on a root inflated elsewhere. bind checks the views one by one in a fixed order and
 * builds the binding only when all thirteen are found. Otherwise it throws a NullPointerException
 * naming the first missing ID.
 */
package app.zen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import ro.talbetro.bsc.R;

/**
 * Views of fragment_zen_active_reservation that have IDs; bind guarantees each is non-null.
 */
public final class ZenActiveReservationBinding {
  /**
   * Held privately and returned by getRoot. It is the same view object bind received, only cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button accessParkingButton;

  @NonNull
  public final Button cancelButton;

  /**
   * Typed as the framework android.widget.Switch, so the view with this ID in the layout must be
   * that class or a subclass for the assignment in bind to hold.
   */
  @NonNull
  public final Switch extendSwitch;

  @NonNull
  public final TextView extendText;

  @NonNull
  public final LinearLayout freeReservationLayout;

  @NonNull
  public final TextView freeTimeText;

  @NonNull
  public final LinearLayout paidReservationLayout;

  @NonNull
  public final TextView paidTimeText;

  @NonNull
  public final TextView parkingAddress;

  @NonNull
  public final TextView parkingLocation;

  @NonNull
  public final TextView parkingTitle;

  @NonNull
  public final TextView rateText;

  @NonNull
  public final TextView timerRezervare;

  private ZenActiveReservationBinding(@NonNull LinearLayout rootView,
      @NonNull Button accessParkingButton, @NonNull Button cancelButton,
      @NonNull Switch extendSwitch, @NonNull TextView extendText,
      @NonNull LinearLayout freeReservationLayout, @NonNull TextView freeTimeText,
      @NonNull LinearLayout paidReservationLayout, @NonNull TextView paidTimeText,
      @NonNull TextView parkingAddress, @NonNull TextView parkingLocation,
      @NonNull TextView parkingTitle, @NonNull TextView rateText,
      @NonNull TextView timerRezervare) {
    this.rootView = rootView;
    this.accessParkingButton = accessParkingButton;
    this.cancelButton = cancelButton;
    this.extendSwitch = extendSwitch;
    this.extendText = extendText;
    this.freeReservationLayout = freeReservationLayout;
    this.freeTimeText = freeTimeText;
    this.paidReservationLayout = paidReservationLayout;
    this.paidTimeText = paidTimeText;
    this.parkingAddress = parkingAddress;
    this.parkingLocation = parkingLocation;
    this.parkingTitle = parkingTitle;
    this.rateText = rateText;
    this.timerRezervare = timerRezervare;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZenActiveReservationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, then added by hand, so bind always gets the layout's own root.
    View root = inflater.inflate(R.layout.fragment_zen_active_reservation, parent, false);
    // When attachToParent is true, parent must be non-null. The root is added before bind runs,
    // and bind searches only under root, so adding it does not change what is found.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZenActiveReservationBinding bind(@NonNull View rootView) {
    // The ID looked up last, which names the missing view after a break.
    int id;
    // If, say, both cancelButton and rateText are missing, the block breaks at cancelButton
    // because it is checked second. rateText is never looked up, so only cancelButton is reported.
    missingId: {
      id = R.id.accessParkingButton;
      Button accessParkingButton = ViewBindings.findChildViewById(rootView, id);
      if (accessParkingButton == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.extendSwitch;
      Switch extendSwitch = ViewBindings.findChildViewById(rootView, id);
      if (extendSwitch == null) {
        break missingId;
      }

      id = R.id.extendText;
      TextView extendText = ViewBindings.findChildViewById(rootView, id);
      if (extendText == null) {
        break missingId;
      }

      id = R.id.freeReservationLayout;
      LinearLayout freeReservationLayout = ViewBindings.findChildViewById(rootView, id);
      if (freeReservationLayout == null) {
        break missingId;
      }

      id = R.id.freeTimeText;
      TextView freeTimeText = ViewBindings.findChildViewById(rootView, id);
      if (freeTimeText == null) {
        break missingId;
      }

      id = R.id.paidReservationLayout;
      LinearLayout paidReservationLayout = ViewBindings.findChildViewById(rootView, id);
      if (paidReservationLayout == null) {
        break missingId;
      }

      id = R.id.paidTimeText;
      TextView paidTimeText = ViewBindings.findChildViewById(rootView, id);
      if (paidTimeText == null) {
        break missingId;
      }

      id = R.id.parkingAddress;
      TextView parkingAddress = ViewBindings.findChildViewById(rootView, id);
      if (parkingAddress == null) {
        break missingId;
      }

      id = R.id.parkingLocation;
      TextView parkingLocation = ViewBindings.findChildViewById(rootView, id);
      if (parkingLocation == null) {
        break missingId;
      }

      id = R.id.parkingTitle;
      TextView parkingTitle = ViewBindings.findChildViewById(rootView, id);
      if (parkingTitle == null) {
        break missingId;
      }

      id = R.id.rateText;
      TextView rateText = ViewBindings.findChildViewById(rootView, id);
      if (rateText == null) {
        break missingId;
      }

      id = R.id.timerRezervare;
      TextView timerRezervare = ViewBindings.findChildViewById(rootView, id);
      if (timerRezervare == null) {
        break missingId;
      }

      // Every local passed here is non-null, because a null one would already have broken out of
      // the block. The LinearLayout cast is the last way bind can fail.
      return new ZenActiveReservationBinding((LinearLayout) rootView, accessParkingButton,
          cancelButton, extendSwitch, extendText, freeReservationLayout, freeTimeText,
          paidReservationLayout, paidTimeText, parkingAddress, parkingLocation, parkingTitle,
          rateText, timerRezervare);
    }
    // The numeric id is turned back into its resource name, so the message names the view, for
    // example with a name ending in id/timerRezervare, rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
