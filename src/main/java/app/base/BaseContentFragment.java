/*
 * Abstract fragment base that reads a section number from its arguments, logs a screen view on
 * every resume, fades between a progress view and a content view, and places phone calls.
 * Subclasses assign progressView and contentView; showProgress and showContent run the crossfade
 * only while the fragment is added and not detached. callPhone dials at once when CALL_PHONE is
 * granted; otherwise it either shows an explanation dialog whose OK button requests the
 * permission, or requests it directly, both using request code 10.
 */
package app.base;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util2.Logger;

import ro.talbetro.bsc.R;

public abstract class BaseContentFragment extends Fragment {

    public View progressView;
    public View contentView;
    /**
     * Stays -1 when the fragment has no arguments; with arguments but no section_number key,
     * Bundle.getInt returns 0 instead.
     */
    public int  sectionNumber = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            sectionNumber = getArguments().getInt("section_number");

        Logger.log(sectionNumber);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so each return to the foreground is logged
        // again.
        logScreenView();
    }

    public void callPhone(String phoneNo) {
        // Without the grant nothing is dialled in this call; the request goes out with code 10,
        // the same code requestCallPermission uses.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // permission not granted

            if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                showCallPermissionExplanation();
            } else {
                // ask permission directly
                requestPermissions(new String[] {Manifest.permission.CALL_PHONE}, 10);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // The number is appended as given, so "0212345678" becomes "tel:0212345678".
            intent.setData(Uri.parse("tel:" + phoneNo));
            startActivity(intent);
        }
    }

    public void showContent() {
        if (!isDetached()) {
            if (isAdded()) {
                crossfadeProgress(false);
            }
        }
    }

    public void showProgress() {
        if (!isDetached()) {
            if (isAdded()) {
                crossfadeProgress(true);
            }
        }
    }

    public void crossfadeProgress(final boolean hide) {
        // Both fades share the platform's short animation duration.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        if (contentView != null) {
            // Visibility is set before animating so a view being shown is already visible while it
            // fades in; with hide true the content is GONE at once, so only the progress fade-in
            // is seen.
            contentView.setVisibility(hide ? View.GONE : View.VISIBLE);
            contentView.animate().setDuration(shortAnimTime).alpha(hide ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Applied again when the fade ends so the view settles in the state
                            // this call's hide flag asked for.
                            contentView.setVisibility(hide ? View.GONE : View.VISIBLE);
                        }
                    });
        }

        if (progressView != null) {
            // Mirror of the content view: hide true shows progress and fades it to alpha 1, hide
            // false fades it to 0 and leaves it GONE.
            progressView.setVisibility(hide ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(hide ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(hide ? View.VISIBLE : View.GONE);
                        }
                    });
        }
    }

    public void logScreenView() {
        Logger.log(this);
    }

    /** Subclasses reload what they show; the base has nothing to reload. */
    public void refreshContent() {
    }

    /**
     * Has the DialogInterface.OnClickListener shape so it can serve as the dialog's positive
     * action; both arguments are ignored.
     */
    private void requestCallPermission(DialogInterface dialog, int which) {
        requestPermissions(new String[] {Manifest.permission.CALL_PHONE},
                10);
    }

    private void showCallPermissionExplanation() {
        // Cancel has no listener, so dismissing the dialog leaves the permission unrequested and
        // no call placed.
        new AlertDialog.Builder(requireContext(), R.style.CustomAlertDialogStyle)
                .setMessage(R.string.permission_explain_profile_call_phone)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> requestCallPermission(dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .setTitle(R.string.permission_needed)
                .show();
    }
}
