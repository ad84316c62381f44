package app.zen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import viewbinding.ViewBindings;
import ro.talbetro.bsc.R;

/**
 * Views of fragment_zen_reservation_help. All five are non-null once bind returns.
 */
public final class ZenReservationHelpBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView helpImage;

  @NonNull
  public final TextView helpRezervare;

  @NonNull
  public final TextView helpRezervareFree;

  @NonNull
  public final TextView helpRezervarePaid;

  @NonNull
  public final TextView helpTitle;

  private ZenReservationHelpBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView helpImage, @NonNull TextView helpRezervare,
      @NonNull TextView helpRezervareFree, @NonNull TextView helpRezervarePaid,
      @NonNull TextView helpTitle) {
    this.rootView = rootView;
    this.helpImage = helpImage;
    this.helpRezervare = helpRezervare;
    this.helpRezervareFree = helpRezervareFree;
    this.helpRezervarePaid = helpRezervarePaid;
    this.helpTitle = helpTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZenReservationHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Kept unattached so bind receives the layout's root, not the parent. When attachToParent is
    // true, parent must not be null.
    View root = inflater.inflate(R.layout.fragment_zen_reservation_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZenReservationHelpBinding bind(@NonNull View rootView) {
    // Holds the ID of the last lookup, which is the missing one after a break.
    int id;
    // Breaking out skips the constructor. IDs are checked in declaration order, so the earliest
    // missing one is reported.
    missingId: {
      id = R.id.helpImage;
      ImageView helpImage = ViewBindings.findChildViewById(rootView, id);
      if (helpImage == null) {
        break missingId;
      }

      id = R.id.helpRezervare;
      TextView helpRezervare = ViewBindings.findChildViewById(rootView, id);
      if (helpRezervare == null) {
        break missingId;
      }

      id = R.id.helpRezervareFree;
      TextView helpRezervareFree = ViewBindings.findChildViewById(rootView, id);
      if (helpRezervareFree == null) {
        break missingId;
      }

      id = R.id.helpRezervarePaid;
      TextView helpRezervarePaid = ViewBindings.findChildViewById(rootView, id);
      if (helpRezervarePaid == null) {
        break missingId;
      }

      id = R.id.helpTitle;
      TextView helpTitle = ViewBindings.findChildViewById(rootView, id);
      if (helpTitle == null) {
        break missingId;
      }

      return new ZenReservationHelpBinding((ConstraintLayout) rootView, helpImage, helpRezervare,
          helpRezervareFree, helpRezervarePaid, helpTitle);
    }
    // Resource name rather than the raw int, so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
