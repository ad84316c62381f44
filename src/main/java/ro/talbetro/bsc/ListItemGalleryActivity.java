package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.FragmentContainerActivity;
import app.base.MainActivity2;

/**
 * Full-screen container that opens the gallery for a list item.
 */
public class ListItemGalleryActivity extends FragmentContainerActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(MainActivity2.Screen.LIST_ITEM_GALLERY);
    }
}
