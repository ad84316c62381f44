/*
 * Drives the app with Robolectric through item detail screens: AppDriver taps views by id or by
 * text and reads the screen as text, and ListsSteps sets up a logged-in user. One test follows a
 * news article into its image gallery, a shop into its details and its outside navigation intent,
 * and a one-time benefit into its full-screen barcode. The other test checks that only the
 * one-time benefit asks for confirmation before it opens. Each test starts with ListsSteps.user,
 * so no session or handed-over screen state from an earlier test in the same JVM leaks in.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.viewpager.widget.ViewPager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ro.talbetro.bsc.run.AppDriver;

/** Item details per type, the gallery, the full-screen barcode; the one-time rule. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ListsDetailTest {

    /**
     * Reads the private mUrl field of the view with this id through reflection, so a test can
     * check which image address the view was given without loading the image.
     */
    private static String url(AppDriver app, String image) {
        return ReflectionHelpers.getField(app.find(image), "mUrl");
    }

    @Test
    public void anArticleShowsItsTextsAndOpensItsGalleryAShopItsFeedAndABenefitItsBarcode() throws Exception {
        ListsSteps.user(101);
        AppDriver app = AppDriver.start();
        app.tap("tab_button_news");
        assertTrue(app.waitForText("Winter sales start"));
        app.tap("Winter sales start");
        assertTrue(app.waitForText("From Friday, 40 shops lower their prices."));
        String screen = app.screen();
        assertTrue(screen, screen.contains("title: Winter sales start\nsubtitle: Up to 50% off in 40 shops"));
        assertTrue(screen, screen.contains("nav_bar_title: Winter sales start"));
        // Only the end of the path is compared, so the host the images come from doesn't affect
        // the check.
        assertTrue(url(app, "thumb").endsWith("img/article-sales.png"));
        app.tap("hero_image");
        assertTrue(app.current() instanceof ListItemGalleryActivity);
        assertEquals(2, ((ViewPager) app.find("gallery_pager")).getAdapter().getCount());
        // Closes the gallery, then backs out of the article so that the tab bar is reachable
        // again.
        app.tap("close_btn").back();

        app.tap("tab_button_shops");
        assertTrue(app.waitForText("Fashion"));
        app.tap("Fashion");
        assertTrue(app.waitForText("Fashion House"));
        app.tap("Fashion House");
        assertTrue(app.screen(), app.waitForText("Second coat half price"));
        assertTrue(app.screen(), app.screen().contains("Clothes for the whole family."));
        assertTrue(url(app, "subtitleIcon").endsWith("img/floor-0.png"));
        assertTrue(app.screen(), app.screen().contains("10% off at Fashion House"));
        // With no navigation app installed, the button's intent is the market link for that app,
        // recorded as the newest entry of app.external.
        app.tap("nav_bar_location_btn");
        assertEquals("market://details?id=com.wearethnk.BaneasaNavigation", app.external.get(app.external.size() - 1).getDataString());
        ComponentName navigation = new ComponentName("com.wearethnk.BaneasaNavigation", "com.wearethnk.BaneasaNavigation.Main");
        // Registers the navigation app's main activity with a launcher filter in the shadow
        // package manager, so the second tap finds it installed and launches it with the shop's
        // location extra, "A12", instead of the market link.
        shadowOf(app.current().getPackageManager()).addActivityIfNotPresent(navigation);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.current().getPackageManager()).addIntentFilterForActivity(navigation, launcher);
        app.tap("nav_bar_location_btn");
        Intent location = app.external.get(app.external.size() - 1);
        assertEquals(navigation, location.getComponent());
        assertEquals("A12", location.getStringExtra("location"));
        // This benefit is one-time, so tapping it first shows the warning dialog; its details open
        // only after the positive button is pressed.
        app.tap("10% off at Fashion House");
        assertTrue(app.screen(), app.screen().contains(app.current().getString(R.string.open_benefit_one_time_warning)));
        ListsSteps.press(app, ListsSteps.YES);
        assertTrue(app.waitForText("Valid once, on any product."));
        // On a benefit's details, the hero image opens the barcode screen rather than the gallery
        // it opens for an article.
        app.tap("hero_image");
        assertTrue(app.current() instanceof BenefitBarcodeActivity);
        assertTrue(url(app, "barcode_image").endsWith("img/barcode-61.png"));
    }

    @Test
    public void aOneTimeBenefitOpensOnlyAfterConfirmingOthersOpenAtOnce() throws Exception {
        ListsSteps.user(101);
        AppDriver app = ListsSteps.profileTab();
        app.tap("profile_button_offers");
        assertTrue(app.waitForText("10% off at Fashion House"));
        app.tap("10% off at Fashion House");
        ListsSteps.press(app, android.content.DialogInterface.BUTTON_NEUTRAL);
        assertTrue(app.current() instanceof ListAllActivity);
        app.tap("10% off at Fashion House");
        ListsSteps.press(app, ListsSteps.YES);
        assertTrue(app.current() instanceof ListItemActivity);
        assertTrue(app.waitForText("Valid once, on any product."));
        app.back();
        app.tap("Free dessert at Pasta Bar");
        assertTrue(app.current() instanceof ListItemActivity);
        assertTrue(app.waitForText("Every day after 18:00."));
    }
}
