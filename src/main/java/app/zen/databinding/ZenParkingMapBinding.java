/*
 * Binds the fragment_zen_parking_map layout, a LinearLayout root with two required TextViews,
 * parkingDescription and parkingTitle; inflate delegates to bind, which throws naming the first
 * missing id.
 */
package app.zen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import ro.talbetro.bsc.R;

public final class ZenParkingMapBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView parkingDescription;

  @NonNull
  public final TextView parkingTitle;

  private ZenParkingMapBinding(@NonNull LinearLayout rootView,
      @NonNull TextView parkingDescription, @NonNull TextView parkingTitle) {
    this.rootView = rootView;
    this.parkingDescription = parkingDescription;
    this.parkingTitle = parkingTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZenParkingMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so the returned view is the layout root that bind expects;
    // attaching requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_zen_parking_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZenParkingMapBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.parkingDescription;
      TextView parkingDescription = ViewBindings.findChildViewById(rootView, id);
      if (parkingDescription == null) {
        break missingId;
      }

      id = R.id.parkingTitle;
      TextView parkingTitle = ViewBindings.findChildViewById(rootView, id);
      if (parkingTitle == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the cast fails with ClassCastException if the
      // root is not a LinearLayout.
      return new ZenParkingMapBinding((LinearLayout) rootView, parkingDescription, parkingTitle);
    }
    // If both views are absent, the message names parkingDescription, since it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
