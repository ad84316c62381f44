package app.tutorial;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.base.MainActivity2;

/**
 * Creates one VoucherTokenTutorialPage per position and hands each page this adapter for its
 * destination.
 */
public class VoucherTokenPagerAdapter extends FragmentStatePagerAdapter {

    private MainActivity2.Screen destination;
    private int pageCount;

    public MainActivity2.Screen getDestination() {
        return destination;
    }

    public VoucherTokenPagerAdapter(FragmentManager fm, int pageCount, MainActivity2.Screen destination) {
        super(fm);
        this.pageCount = pageCount;
        this.destination = destination;
    }

    @Override
    public Fragment getItem(int position) {
        return VoucherTokenTutorialPage.newInstance(position, this);

    }

    @Override
    public int getCount() {
        return this.pageCount;
    }
}
