package app.tutorial;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.base.MainActivity2;

/**
 * Creates one ScanReceiptTutorialPage per position and hands each page this adapter, so the page
 * can read the destination.
 */
public class ScanReceiptPagerAdapter extends FragmentStatePagerAdapter {

    private MainActivity2.Screen destination;
    private int pageCount;

    public MainActivity2.Screen getDestination() {
        return destination;
    }

    public ScanReceiptPagerAdapter(FragmentManager fm, int pageCount, MainActivity2.Screen destination) {
        super(fm);
        this.pageCount = pageCount;
        this.destination = destination;
    }

    @Override
    public Fragment getItem(int position) {
        return ScanReceiptTutorialPage.newInstance(position, this);

    }

    @Override
    public int getCount() {
        return this.pageCount;
    }
}
