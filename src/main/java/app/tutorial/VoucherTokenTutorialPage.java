/*
 * Shows the voucher-token tutorial inside a pager. The factory puts the page position into the
 * arguments and keeps the adapter in a field. onCreateView binds views only for the voucher-token
 * destination, hides the step label, then calls logScreenView, which reads the position and fills
 * section 0. The close button finishes the hosting activity.
 */
package app.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseContentFragment;
import app.base.BaseActivity;
import ro.talbetro.bsc.R;
import app.util2.Logger;

public class VoucherTokenTutorialPage extends BaseContentFragment implements View.OnClickListener {

    /**
     * As with the scan-receipt page, only the position survives in the arguments; a page recreated
     * without this factory has a null adapter and binds nothing.
     */
    public static VoucherTokenTutorialPage newInstance(int sectionNumber, VoucherTokenPagerAdapter adapter) {
        VoucherTokenTutorialPage f = new VoucherTokenTutorialPage();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        f.setArguments(args);
        f.adapter = adapter;
        return f;
    }

    public VoucherTokenPagerAdapter adapter;
    public ImageView illustration;
    public Button closeButton;
    public TextView titleView;
    public TextView descriptionView;
    public TextView stepView;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private int sectionNumber = -1;

    public VoucherTokenTutorialPage() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_voucher_token_tutorial_page, container, false);

        if (this.adapter != null && this.adapter.getDestination() == BaseActivity.Screen.VOUCHER_TOKEN_TUTORIAL) {
            illustration = rootView.findViewById(R.id.image);
            titleView = rootView.findViewById(R.id.title);
            descriptionView = rootView.findViewById(R.id.text);
            closeButton = rootView.findViewById(R.id.close_btn);
            closeButton.setOnClickListener(this);
            stepView = rootView.findViewById(R.id.image_ckech_text);
            // INVISIBLE keeps the label's space in the layout while showing nothing; no step label
            // is used for this tutorial.
            stepView.setVisibility(View.INVISIBLE);
        }

        // Runs after the lookups so the views it fills are already bound.
        logScreenView();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.illustration != null)
            this.illustration.setImageDrawable(null);
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        if (this.adapter == null) {
            return;
        }
        Bundle args = this.getArguments();
        // A missing argument yields -1, which matches no case and leaves the layout defaults.
        sectionNumber = args.getInt(ARG_SECTION_NUMBER, -1);
        Logger.log( "VoucherTokenPageFragment: " + sectionNumber);

        switch (this.adapter.getDestination()) {
            case VOUCHER_TOKEN_TUTORIAL:

                applyTutorialStep();
                break;

        }
    }

    private void applyTutorialStep() {
        if (this.illustration == null) {
            return;
        }

        // Only section 0 has content; any other position, such as 1 when the adapter reports more
        // pages, keeps the inflated layout's defaults.
        switch (sectionNumber) {
            case 0:
                titleView.setText(R.string.voucher_token_tutorial_title);
                descriptionView.setText(R.string.voucher_token_tutorial_text);
                illustration.setImageResource(R.drawable.voucher_token_tutorial_01);
                break;

        }

    }

    @Override
    public void onClick(View v) {
        if (null == v)
            return;

        int id = v.getId();
        // Closing ends the hosting activity.
        if (id == R.id.close_btn) {
            this.getActivity().finish();

        }
    }
}
