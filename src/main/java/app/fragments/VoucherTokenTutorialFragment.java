/*
 * Shows the voucher token tutorial in a pager with a dot indicator, reusing the scan receipt
 * tutorial layout and its pager and indicator ids. Creating the view sets the same scan tutorial
 * flag in Preferences that the scan receipt tutorial sets.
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
import app.tutorial.VoucherTokenPagerAdapter;

import me.relex.circleindicator.CircleIndicator;

import ro.talbetro.bsc.R;

public class VoucherTokenTutorialFragment extends BaseContentFragment {

    ViewPager pager;
    PagerAdapter pagerAdapter;
    CircleIndicator circleIndicator;

    public static VoucherTokenTutorialFragment newInstance(int sectionNumber) {
        VoucherTokenTutorialFragment fragment = new VoucherTokenTutorialFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public VoucherTokenTutorialFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_receipt_tutorial, container, false);

        pager = view.findViewById(R.id.pager);
        // The adapter gets the child fragment manager, so its pages are owned by this fragment,
        // along with this tutorial's screen value.
        pagerAdapter = new VoucherTokenPagerAdapter(getChildFragmentManager(), 1, BaseActivity.Screen.VOUCHER_TOKEN_TUTORIAL);
        pager.setAdapter(pagerAdapter);

        circleIndicator = view.findViewById(R.id.circle_indicator);
        // setViewPager must follow setAdapter so the indicator can see the pages.
        circleIndicator.setViewPager(pager);

        // Mark the scan tutorial as shown.
        Preferences.setScanTutorialShown(true);

        return view;
    }


    @Override
    public void logScreenView() {
        super.logScreenView();
    }
}
