/*
 * Shows the receipt scanning tutorial as a swipeable pager with a dot indicator. It records in
 * Preferences that the tutorial was shown as soon as its view is created. The pager adapter gets
 * the child fragment manager, so the pages live inside this fragment.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseContentFragment;
import app.base.BaseActivity;
import app.core.Preferences;
import app.tutorial.ScanReceiptPagerAdapter;

import me.relex.circleindicator.CircleIndicator;

import ro.talbetro.bsc.R;

public class ScanReceiptTutorialFragment extends BaseContentFragment {
    CircleIndicator indicator;
    ViewPager pager;
    PagerAdapter pagerAdapter;

    public ScanReceiptTutorialFragment() {
    }

    public static ScanReceiptTutorialFragment newInstance(int sectionNumber) {
        ScanReceiptTutorialFragment fragment = new ScanReceiptTutorialFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scan_receipt_tutorial, container, false);
        pager = v.findViewById(R.id.pager);
        pagerAdapter = new ScanReceiptPagerAdapter(getChildFragmentManager(), 12, BaseActivity.Screen.SCAN_RECEIPT_TUTORIAL);
        pager.setAdapter(pagerAdapter);
        indicator = v.findViewById(R.id.circle_indicator);
        // The indicator is attached after the adapter is set, so it can read the pages from the
        // pager.
        indicator.setViewPager(pager);
        // The flag is stored when the view is created, before any page has been swiped.
        Preferences.setScanTutorialShown(true);

        return v;
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
    }
}
