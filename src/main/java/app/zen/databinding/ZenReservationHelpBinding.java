/*
 * Binds the fragment_zen_reservation_help layout, whose ConstraintLayout root holds one ImageView
 * and four TextViews. inflate inflates without attaching, adds the root to parent when asked, then
 * calls bind. bind looks up each child in a fixed order and either returns a binding or throws a
 * NullPointerException naming the first id not found.
 */
package app.zen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;
import ro.talbetro.bsc.R;

public final class ZenReservationHelpBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView helpImage;

  @NonNull
  public final TextView helpReservation;

  @NonNull
  public final TextView helpReservationFree;

  @NonNull
  public final TextView helpReservationPaid;

  @NonNull
  public final TextView helpTitle;

  private ZenReservationHelpBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView helpImage, @NonNull TextView helpReservation,
      @NonNull TextView helpReservationFree, @NonNull TextView helpReservationPaid,
      @NonNull TextView helpTitle) {
    this.rootView = rootView;
    this.helpImage = helpImage;
    this.helpReservation = helpReservation;
    this.helpReservationFree = helpReservationFree;
    this.helpReservationPaid = helpReservationPaid;
    this.helpTitle = helpTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZenReservationHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root as the inflated layout rather than parent; with attachToParent
    // true, parent must not be null or addView fails.
    View root = inflater.inflate(R.layout.fragment_zen_reservation_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Three fields take names that differ from their ids: helpReservation, helpReservationFree and
   * helpReservationPaid come from helpRezervare, helpRezervareFree and helpRezervarePaid.
   */
  @NonNull
  public static ZenReservationHelpBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this block with id still holding the failed resource, skipping
    // the return.
    missingId: {
      id = R.id.helpImage;
      ImageView helpImage = ViewBindings.findChildViewById(rootView, id);
      if (helpImage == null) {
        break missingId;
      }

      id = R.id.helpRezervare;
      TextView helpReservation = ViewBindings.findChildViewById(rootView, id);
      if (helpReservation == null) {
        break missingId;
      }

      id = R.id.helpRezervareFree;
      TextView helpReservationFree = ViewBindings.findChildViewById(rootView, id);
      if (helpReservationFree == null) {
        break missingId;
      }

      id = R.id.helpRezervarePaid;
      TextView helpReservationPaid = ViewBindings.findChildViewById(rootView, id);
      if (helpReservationPaid == null) {
        break missingId;
      }

      id = R.id.helpTitle;
      TextView helpTitle = ViewBindings.findChildViewById(rootView, id);
      if (helpTitle == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other type throws ClassCastException here.
      return new ZenReservationHelpBinding((ConstraintLayout) rootView, helpImage, helpReservation,
          helpReservationFree, helpReservationPaid, helpTitle);
    }
    // Example: if only helpTitle is missing, the four earlier lookups pass, id is left at
    // helpTitle, and the message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
