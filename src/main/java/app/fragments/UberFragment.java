/*
 * Offers a ride through an external ride app. The screen adapts its title and text to whether that
 * app's package is installed. Its button opens the app with pickup set to the current location, or
 * opens a web address when the app is missing. The installed check queries PackageManager on each
 * call, so a newly installed app is picked up on the next click.
 */
package app.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.base.BaseContentFragment;
import app.base.NavBarFragmentActivity;

import ro.talbetro.bsc.R;

public class UberFragment extends BaseContentFragment implements View.OnClickListener {

    private TextView titleView;
    private TextView textView;
    private Button actionButton;

    /**
     * The package lookup throws NameNotFoundException when the app is absent, which maps to false.
     * Any other exception, such as one from a null activity, is not caught.
     */
    private boolean isUberInstalled() {
        try {
            PackageManager manager = getActivity().getPackageManager();
            manager.getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static UberFragment newInstance(int sectionNumber) {
        UberFragment f = new UberFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        f.setArguments(args);
        return f;
    }

    /**
     * The target is chosen at click time. For example, if the app was uninstalled after the screen
     * opened, the web address is used.
     */
    private void openUber() {
        String uberUrl = "uber://?action=setPickup&pickup=my_location";
        if (!isUberInstalled())
            uberUrl = "https://get.uber.com/go/BSC40";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uberUrl));
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uber, container, false);
        actionButton = view.findViewById(R.id.action_btn);
        actionButton.setOnClickListener(this);
        titleView = view.findViewById(R.id.title);
        textView = view.findViewById(R.id.text);
        // When the app is installed, the title changes and the explanatory text is hidden;
        // otherwise the layout's defaults remain.
        if (isUberInstalled()){
            titleView.setText(R.string.get_an_uber);
            textView.setVisibility(View.GONE);
        }
        if (getActivity() instanceof NavBarFragmentActivity)
            ((NavBarFragmentActivity)getActivity()).setTitle(R.string.ride_with_uber);
        return view;
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        // Only the action button is handled; clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.action_btn:
                openUber();
                break;
        }
    }
}
