/*
 * Tests two ViewPager tutorials. The token tutorial, opened from the gift card screen, has one
 * page with its title, text and image, and a hidden step label. It sets the tutorial-shown flag
 * and closes back to VoucherActivity. The receipt tutorial, opened from the scan tab, has twelve
 * pages in six sections of two steps each. Each page's title, text, step label, step marker and
 * picture are checked against resources looked up by name, and close returns to MainActivity.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;

/** The voucher token tutorial and the receipt scan tutorial. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // the feed's and the drawer's entries on screen
public class VoucherTutorialTest {

    /**
     * Returns the resource id that the ImageView's drawable was created from, as Robolectric's
     * shadow records it.
     */
    static int drawableOf(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theTokenTutorialShowsItsPageSetsTheFlagAndClosesBackToTheGiftCard() throws Exception {
        AppDriver app = VoucherBalanceTest.fromFeed(VoucherBalanceTest.startLoggedOut());
        // The flag is cleared first, so the later check proves that opening the token tutorial
        // sets it.
        Preferences.setScanTutorialShown(false);
        app.tap("whereIsTokenBtn");
        assertTrue(app.current() instanceof VoucherTokenTutorialActivity);
        ViewPager pager = (ViewPager) app.find("pager");
        assertEquals(1, pager.getAdapter().getCount());
        String screen = app.screen();
        assertTrue(screen, screen.contains("title: " + app.current().getString(R.string.voucher_token_tutorial_title)));
        assertTrue(screen, screen.contains("text: " + app.current().getString(R.string.voucher_token_tutorial_text)));
        // The step label is found through close_btn's root view. In this one-page tutorial the
        // label is INVISIBLE.
        assertEquals(View.INVISIBLE, app.find("close_btn").getRootView().findViewById(R.id.image_ckech_text).getVisibility());
        assertEquals(R.drawable.voucher_token_tutorial_01, drawableOf((ImageView) app.find("image")));
        assertTrue(Preferences.isScanTutorialShown());
        app.tap("close_btn");
        assertTrue(app.current() instanceof VoucherActivity);
    }

    @Test
    public void theReceiptTutorialFromTheScanTabShowsItsTwelvePagesAndSetsTheFlag() throws Exception {
        AppDriver app = ProfileLoginTest.login("dan@example.com", "parola99", "Dan Ionescu");
        // The flag is already true here, so the check after opening only shows that it stays set.
        Preferences.setScanTutorialShown(true);
        app.tap("tab_button_scan").tap("scan_tutorial_btn");
        assertTrue(app.current() instanceof ScanReceiptTutorialActivity);
        assertTrue(Preferences.isScanTutorialShown());
        ViewPager pager = (ViewPager) app.find("pager");
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        assertEquals(12, adapter.getCount());
        for (int n = 0; n < 12; n++) {
            // Jumps to each page without animation and waits briefly, so the page's fragment has
            // its view when instantiateItem hands it back.
            pager.setCurrentItem(n, false);
            app.waitFor(0.05);
            View page = ((Fragment) adapter.instantiateItem(pager, n)).getView();
            // Pages come in pairs: n = 0 and 1 use section 01, and n = 10 and 11 use section 06. n
            // % 2 + 1 picks step 1 or step 2 within the section.
            String section = "0" + (n / 2 + 1);
            assertEquals(app.current().getString(res(app, "string", "scan_receipt_tutorial_title_" + section)),
                    ((TextView) page.findViewById(R.id.title)).getText().toString());
            assertEquals(app.current().getString(res(app, "string", "scan_receipt_tutorial_description_" + section)),
                    ((TextView) page.findViewById(R.id.text)).getText().toString());
            TextView step = page.findViewById(R.id.image_ckech_text);
            assertEquals(app.current().getString(res(app, "string", "scan_receipt_tutorial_step_" + section + "_" + (n % 2 + 1))),
                    step.getText().toString());
            // The first step of each pair shows a yellow circle and the second shows a grey one.
            assertEquals(n % 2 == 0 ? R.drawable.circle_yellow : R.drawable.circle_grey,
                    shadowOf(step.getCompoundDrawables()[0]).getCreatedFromResId());
            int picture = drawableOf(page.findViewById(R.id.image));
            // The pictures have consecutive resource ids starting at scan_receipt_tutorial_01. The
            // entry name check confirms that page n uses picture n + 1, so n = 9 gives
            // scan_receipt_tutorial_10.
            assertEquals(R.drawable.scan_receipt_tutorial_01 + n, picture);
            assertEquals(String.format("scan_receipt_tutorial_%02d", n + 1), app.current().getResources().getResourceEntryName(picture));
        }
        app.tap("close_btn");
        assertTrue(app.current() instanceof MainActivity);
    }

    /**
     * Looks up a resource id by its name and type in the app's package. getIdentifier returns 0
     * when no such resource exists.
     */
    static int res(AppDriver app, String type, String name) {
        return app.current().getResources().getIdentifier(name, type, app.current().getPackageName());
    }
}
