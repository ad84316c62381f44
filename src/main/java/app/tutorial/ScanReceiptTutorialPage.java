/*
 * Shows one step of a scan-receipt tutorial inside a pager. The factory stores the page position
 * in the arguments and keeps the adapter in a field. onCreateView inflates the layout and binds
 * the views only when the adapter's destination is the scan-receipt tutorial, then calls
 * logScreenView, which reads the position back and fills the title, description, illustration and
 * step label. The close button finishes the hosting activity.
 */
package app.tutorial;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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

public class ScanReceiptTutorialPage extends BaseContentFragment implements View.OnClickListener {

    /**
     * The section number travels in the arguments bundle, but the adapter is only set on the
     * field, so an instance built through the no-argument constructor, as the framework does when
     * restoring a page, has a null adapter and skips all binding and content.
     */
    public static ScanReceiptTutorialPage newInstance(int sectionNumber, ScanReceiptPagerAdapter adapter) {
        ScanReceiptTutorialPage f = new ScanReceiptTutorialPage();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        f.setArguments(args);
        f.adapter = adapter;
        return f;
    }

    public ScanReceiptPagerAdapter adapter;
    public ImageView illustration;
    public Button closeButton;
    public TextView titleView;
    public TextView descriptionView;
    public TextView stepView;
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Stays -1 until logScreenView reads the argument; applyTutorialStep relies on it being set
     * first.
     */
    private int sectionNumber = -1;

    public ScanReceiptTutorialPage() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_scan_receipt_tutorial_page, container, false);

        // Views are looked up only for the scan-receipt destination; for any other destination or
        // a null adapter the fields stay null, which applyTutorialStep detects through the
        // illustration check.
        if (this.adapter != null && this.adapter.getDestination() == BaseActivity.Screen.SCAN_RECEIPT_TUTORIAL) {
            illustration = rootView.findViewById(R.id.image);
            titleView = rootView.findViewById(R.id.title);
            descriptionView = rootView.findViewById(R.id.text);
            closeButton = rootView.findViewById(R.id.close_btn);
            closeButton.setOnClickListener(this);
            stepView = rootView.findViewById(R.id.image_ckech_text);
        }

        // Must run after the lookups above, because it fills the views bound there.
        logScreenView();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Releases the illustration drawable when the page is destroyed; any exception is
            // printed and ignored so destruction still completes.
            if(this.illustration != null)
                this.illustration.setImageDrawable(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        // Without an adapter there is no destination to decide content, so only the base logging
        // runs.
        if (this.adapter == null)
            return;

        Bundle args = this.getArguments();
        // Falls back to -1 when the argument is missing; -1 matches no step case, leaving the
        // layout's default content apart from the indicator.
        sectionNumber = args.getInt(ARG_SECTION_NUMBER, -1);
        Logger.log("ScreenSlidePageFragment: " + sectionNumber);

        // Only the scan-receipt destination applies content; other destinations pass through the
        // switch doing nothing.
        switch (this.adapter.getDestination()) {
            case SCAN_RECEIPT_TUTORIAL:
                applyTutorialStep();
                break;
        }
    }

    private void applyTutorialStep() {
        // A null illustration means the views were never bound, so nothing can be filled.
        if (this.illustration == null) {
            return;
        }

        Resources res= this.getResources();
        Drawable d_circle_grey = res.getDrawable(R.drawable.circle_grey);
        Drawable d_circle_yellow = res.getDrawable(R.drawable.circle_yellow);

        // Even sections get the yellow circle and odd ones the grey one: section 4 gives 4 % 2 ==
        // 0 and yellow, section 5 gives grey, and -1 gives -1 in Java, which is also grey.
        stepView.setCompoundDrawablesWithIntrinsicBounds(sectionNumber % 2 == 0 ? d_circle_yellow : d_circle_grey, null, null, null);

        // Sections come in pairs sharing a title and description while the illustration and step
        // text change per section: 0 and 1 use the first title, 2 and 3 the second, and so on up
        // to 10 and 11. Sections above 11 match no case and keep only the indicator change.
        switch (sectionNumber) {
            case 0:
                titleView.setText(R.string.scan_receipt_tutorial_title_01);
                descriptionView.setText(R.string.scan_receipt_tutorial_description_01);
                illustration.setImageResource(R.drawable.scan_receipt_tutorial_01);
                stepView.setText(R.string.scan_receipt_tutorial_step_01_1);
                break;

            case 1:
                titleView.setText(R.string.scan_receipt_tutorial_title_01);
                descriptionView.setText(R.string.scan_receipt_tutorial_description_01);
                illustration.setImageResource(R.drawable.scan_receipt_tutorial_02);
                stepView.setText(R.string.scan_receipt_tutorial_step_01_2);
                break;

            case 2:
                titleView.setText(R.string.scan_receipt_tutorial_title_02);
                descriptionView.setText(R.string.scan_receipt_tutorial_description_02);
                illustration.setImageResource(R.drawable.scan_receipt_tutorial_03);
                stepView.setText(R.string.scan_receipt_tutorial_step_02_1);
                break;

            case 3:
                titleView.setText(R.string.scan_receipt_tutorial_title_02);
                descriptionView.setText(R.string.scan_receipt_tutorial_description_02);
                illustration.setImageResource(R.drawable.scan_receipt_tutorial_04);
                stepView.setText(R.string.scan_receipt_tutorial_step_02_2);
                break;

            case 4:
                titleView.setText(R.string.scan_receipt_tutorial_title_03);
                descriptionView.setText(R.string.scan_receipt_tutorial_description_03);
                illustration.setImageResource(R.drawable.scan_receipt_tutorial_05);
                stepView.setText(R.string.scan_receipt_tutorial_step_03_1);
                break;

            case 5:
                titleView.setText(R.string.scan_receipt_tutorial_title_03);
                descriptionView.setText(R.string.scan_receipt_tutorial_description_03);
                illustration.setImageResource(R.drawable.scan_receipt_tutorial_06);
                stepView.setText(R.string.scan_receipt_tutorial_step_03_2);
                break;

            case 6:
                titleView.setText(R.string.scan_receipt_tutorial_title_04);
                descriptionView.setText(R.string.scan_receipt_tutorial_description_04);
                illustration.setImageResource(R.drawable.scan_receipt_tutorial_07);
                stepView.setText(R.string.scan_receipt_tutorial_step_04_1);
                break;

            case 7:
                titleView.setText(R.string.scan_receipt_tutorial_title_04);
                descriptionView.setText(R.string.scan_receipt_tutorial_description_04);
                illustration.setImageResource(R.drawable.scan_receipt_tutorial_08);
                stepView.setText(R.string.scan_receipt_tutorial_step_04_2);
                break;

            case 8:
                titleView.setText(R.string.scan_receipt_tutorial_title_05);
                descriptionView.setText(R.string.scan_receipt_tutorial_description_05);
                illustration.setImageResource(R.drawable.scan_receipt_tutorial_09);
                stepView.setText(R.string.scan_receipt_tutorial_step_05_1);
                break;

            case 9:
                titleView.setText(R.string.scan_receipt_tutorial_title_05);
                descriptionView.setText(R.string.scan_receipt_tutorial_description_05);
                illustration.setImageResource(R.drawable.scan_receipt_tutorial_10);
                stepView.setText(R.string.scan_receipt_tutorial_step_05_2);
                break;

            case 10:
                titleView.setText(R.string.scan_receipt_tutorial_title_06);
                descriptionView.setText(R.string.scan_receipt_tutorial_description_06);
                illustration.setImageResource(R.drawable.scan_receipt_tutorial_11);
                stepView.setText(R.string.scan_receipt_tutorial_step_06_1);
                break;

            case 11:
                titleView.setText(R.string.scan_receipt_tutorial_title_06);
                descriptionView.setText(R.string.scan_receipt_tutorial_description_06);
                illustration.setImageResource(R.drawable.scan_receipt_tutorial_12);
                stepView.setText(R.string.scan_receipt_tutorial_step_06_2);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (null == v)
            return;

        int id = v.getId();
        // Only the close button is handled; it ends the whole hosting activity rather than moving
        // the pager.
        if (id == R.id.close_btn) {
            this.getActivity().finish();
        }
    }
}
