/*
 * Wraps an inflated fragment_parking_history tree and hands out its progress bar and session list
 * as typed fields. inflate builds the tree and passes its root to bind. bind looks up each view
 * once and either returns a binding holding all of them or throws, so callers never see a partly
 * filled binding.
 */
package app.zen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import ro.talbetro.bsc.R;

/**
 * Views of fragment_parking_history that have IDs; bind guarantees each is non-null.
 */
public final class ParkingHistoryBinding {
  /**
   * Kept private and read through getRoot, which returns the same root view that bind received,
   * cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ListView sessionListView;

  private ParkingHistoryBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar progressBar,
      @NonNull ListView sessionListView) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.sessionListView = sessionListView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParkingHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, then added by hand, so bind always gets the layout's own root.
    View root = inflater.inflate(R.layout.fragment_parking_history, parent, false);
    // With attachToParent true, parent must be non-null, since it is used here without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParkingHistoryBinding bind(@NonNull View rootView) {
    // The ID looked up last, which names the missing view after a break.
    int id;
    // A labeled block: the success path returns from inside it, so the code after the block runs
    // only when some lookup returned null.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.sessionListView;
      ListView sessionListView = ViewBindings.findChildViewById(rootView, id);
      if (sessionListView == null) {
        break missingId;
      }

      return new ParkingHistoryBinding((FrameLayout) rootView, progressBar, sessionListView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
