/*
 * Holds typed references to the views of the fragment_zen_parking layout, so callers reach its
 * header, info, price, spots and action widgets without repeated lookups. Callers either call
 * inflate, which creates the tree and passes it to bind, or pass an existing root straight to
 * bind. bind looks up each required child by resource id in a fixed order. It either returns an
 * instance holding all twenty-one children plus the root, or throws on the first id it cannot
 * find.
 */
package app.zen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;
import ro.talbetro.bsc.R;

public final class ZenParkingBinding {
  /**
   * Root of the bound tree, exposed through getRoot; it is typed ConstraintLayout because bind
   * casts the passed root to that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Several public fields are named differently from the layout id they come from, for example
   * parkingAccessButton is looked up as butonAccesareParcare, so search the layout by the id used
   * in bind, not by the field name.
   */
  @NonNull
  public final LinearLayout actionLayout;

  @NonNull
  public final Button parkingAccessButton;

  @NonNull
  public final Button parkingReservationButton;

  @NonNull
  public final ProgressBar contentProgress;

  @NonNull
  public final View delimiter;

  @NonNull
  public final Button parkingMapButton;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final LinearLayout helpLayout;

  @NonNull
  public final ImageButton helpReservationButton;

  @NonNull
  public final LinearLayout infoLayout;

  @NonNull
  public final Button istoricParcare;

  @NonNull
  public final TextView parkingAddress;

  @NonNull
  public final TextView parkingTitle;

  @NonNull
  public final LinearLayout priceLayout;

  @NonNull
  public final LinearLayout spotsContainer;

  @NonNull
  public final ImageView spotsImage;

  @NonNull
  public final LinearLayout spotsLayout;

  @NonNull
  public final TextView spotsMessage;

  @NonNull
  public final TextView spotsTitle;

  @NonNull
  public final TextView parkingRate;

  @NonNull
  public final TextView reservationRate;

  private ZenParkingBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout actionLayout,
      @NonNull Button parkingAccessButton, @NonNull Button parkingReservationButton,
      @NonNull ProgressBar contentProgress, @NonNull View delimiter,
      @NonNull Button parkingMapButton, @NonNull LinearLayout headerLayout,
      @NonNull LinearLayout helpLayout, @NonNull ImageButton helpReservationButton,
      @NonNull LinearLayout infoLayout, @NonNull Button istoricParcare,
      @NonNull TextView parkingAddress, @NonNull TextView parkingTitle,
      @NonNull LinearLayout priceLayout, @NonNull LinearLayout spotsContainer,
      @NonNull ImageView spotsImage, @NonNull LinearLayout spotsLayout,
      @NonNull TextView spotsMessage, @NonNull TextView spotsTitle, @NonNull TextView parkingRate,
      @NonNull TextView reservationRate) {
    this.rootView = rootView;
    this.actionLayout = actionLayout;
    this.parkingAccessButton = parkingAccessButton;
    this.parkingReservationButton = parkingReservationButton;
    this.contentProgress = contentProgress;
    this.delimiter = delimiter;
    this.parkingMapButton = parkingMapButton;
    this.headerLayout = headerLayout;
    this.helpLayout = helpLayout;
    this.helpReservationButton = helpReservationButton;
    this.infoLayout = infoLayout;
    this.istoricParcare = istoricParcare;
    this.parkingAddress = parkingAddress;
    this.parkingTitle = parkingTitle;
    this.priceLayout = priceLayout;
    this.spotsContainer = spotsContainer;
    this.spotsImage = spotsImage;
    this.spotsLayout = spotsLayout;
    this.spotsMessage = spotsMessage;
    this.spotsTitle = spotsTitle;
    this.parkingRate = parkingRate;
    this.reservationRate = reservationRate;
  }

  /**
   * Returns the root passed to bind or produced by inflate; every view in the fields sits under
   * it.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates and binds in one step; when attachToParent is true, parent must be non-null, because
   * the root is added to it with addView.
   */
  @NonNull
  public static ZenParkingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes inflate return the layout's own root rather than
    // parent, which bind needs; parent is still passed so the root gets layout params suited to
    // that container.
    View root = inflater.inflate(R.layout.fragment_zen_parking, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks every required child and builds the binding, or throws a NullPointerException naming
   * the first missing id. Lookup order matters only for that message: if both helpLayout and
   * spotsImage were absent, the message names helpLayout, because it is checked earlier.
   */
  @NonNull
  public static ZenParkingBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id of the
    // lookup that failed.
    int id;
    // Any missing child breaks out of this block, skipping the return and falling through to the
    // exception below; reaching the end of the block means all lookups succeeded.
    missingId: {
      // Each step assigns id before its lookup, so the failing id is always the last one written.
      id = R.id.actionLayout;
      LinearLayout actionLayout = ViewBindings.findChildViewById(rootView, id);
      if (actionLayout == null) {
        break missingId;
      }

      id = R.id.butonAccesareParcare;
      Button parkingAccessButton = ViewBindings.findChildViewById(rootView, id);
      if (parkingAccessButton == null) {
        break missingId;
      }

      id = R.id.butonRezervaParcare;
      Button parkingReservationButton = ViewBindings.findChildViewById(rootView, id);
      if (parkingReservationButton == null) {
        break missingId;
      }

      id = R.id.content_progress;
      ProgressBar contentProgress = ViewBindings.findChildViewById(rootView, id);
      if (contentProgress == null) {
        break missingId;
      }

      id = R.id.delimiter;
      View delimiter = ViewBindings.findChildViewById(rootView, id);
      if (delimiter == null) {
        break missingId;
      }

      id = R.id.hartaParcarii;
      Button parkingMapButton = ViewBindings.findChildViewById(rootView, id);
      if (parkingMapButton == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.helpLayout;
      LinearLayout helpLayout = ViewBindings.findChildViewById(rootView, id);
      if (helpLayout == null) {
        break missingId;
      }

      id = R.id.helpRezervareButton;
      ImageButton helpReservationButton = ViewBindings.findChildViewById(rootView, id);
      if (helpReservationButton == null) {
        break missingId;
      }

      id = R.id.infoLayout;
      LinearLayout infoLayout = ViewBindings.findChildViewById(rootView, id);
      if (infoLayout == null) {
        break missingId;
      }

      id = R.id.istoricParcare;
      Button istoricParcare = ViewBindings.findChildViewById(rootView, id);
      if (istoricParcare == null) {
        break missingId;
      }

      id = R.id.parkingAddress;
      TextView parkingAddress = ViewBindings.findChildViewById(rootView, id);
      if (parkingAddress == null) {
        break missingId;
      }

      id = R.id.parkingTitle;
      TextView parkingTitle = ViewBindings.findChildViewById(rootView, id);
      if (parkingTitle == null) {
        break missingId;
      }

      id = R.id.priceLayout;
      LinearLayout priceLayout = ViewBindings.findChildViewById(rootView, id);
      if (priceLayout == null) {
        break missingId;
      }

      id = R.id.spotsContainer;
      LinearLayout spotsContainer = ViewBindings.findChildViewById(rootView, id);
      if (spotsContainer == null) {
        break missingId;
      }

      id = R.id.spotsImage;
      ImageView spotsImage = ViewBindings.findChildViewById(rootView, id);
      if (spotsImage == null) {
        break missingId;
      }

      id = R.id.spotsLayout;
      LinearLayout spotsLayout = ViewBindings.findChildViewById(rootView, id);
      if (spotsLayout == null) {
        break missingId;
      }

      id = R.id.spotsMessage;
      TextView spotsMessage = ViewBindings.findChildViewById(rootView, id);
      if (spotsMessage == null) {
        break missingId;
      }

      id = R.id.spotsTitle;
      TextView spotsTitle = ViewBindings.findChildViewById(rootView, id);
      if (spotsTitle == null) {
        break missingId;
      }

      id = R.id.tarifParcare;
      TextView parkingRate = ViewBindings.findChildViewById(rootView, id);
      if (parkingRate == null) {
        break missingId;
      }

      id = R.id.tarifRezervare;
      TextView reservationRate = ViewBindings.findChildViewById(rootView, id);
      if (reservationRate == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type fails here
      // with ClassCastException, even after all children were found.
      return new ZenParkingBinding((ConstraintLayout) rootView, actionLayout,
          parkingAccessButton, parkingReservationButton, contentProgress, delimiter,
          parkingMapButton, headerLayout, helpLayout, helpReservationButton, infoLayout,
          istoricParcare, parkingAddress, parkingTitle, priceLayout, spotsContainer, spotsImage,
          spotsLayout, spotsMessage, spotsTitle, parkingRate, reservationRate);
    }
    // Only reached through a break, so id is the resource whose view was not found;
    // getResourceName turns it into a readable package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
