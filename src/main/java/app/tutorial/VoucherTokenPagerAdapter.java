/*
 * Supplies a view pager with a fixed number of voucher-token tutorial pages; each page receives
 * this adapter and reads its destination to decide whether to bind and fill its views.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.base.BaseActivity;

public class VoucherTokenPagerAdapter extends FragmentStatePagerAdapter {

    private BaseActivity.Screen destination;
    private int pageCount;

    public BaseActivity.Screen getDestination() {
        return destination;
    }

    public VoucherTokenPagerAdapter(FragmentManager fm, int pageCount, BaseActivity.Screen destination) {
        super(fm);
        this.pageCount = pageCount;
        this.destination = destination;
    }

    @Override
    public Fragment getItem(int position) {
        // The position becomes the page's section number, which selects its content.
        return VoucherTokenTutorialPage.newInstance(position, this);

    }

    @Override
    public int getCount() {
        return this.pageCount;
    }
}
