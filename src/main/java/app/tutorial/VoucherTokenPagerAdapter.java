package app.tutorial;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.m_2;
import androidx.fragment.app.t_2;

import app.base.MainActivity2;

/**
 * Creates one VoucherTokenTutorialPage per position and hands each page this adapter for its
 * destination.
 */
public class VoucherTokenPagerAdapter extends t_2 {

    private MainActivity2.Screen destination;
    private int pageCount;

    public MainActivity2.Screen getDestination() {
        return destination;
    }

    public VoucherTokenPagerAdapter(m_2 fm, int pageCount, MainActivity2.Screen destination) {
        super(fm);
        this.pageCount = pageCount;
        this.destination = destination;
    }

    @Override
    public Fragment q(int position) {
        return VoucherTokenTutorialPage.newInstance(position, this);

    }

    @Override
    public int d() {
        return this.pageCount;
    }
}
