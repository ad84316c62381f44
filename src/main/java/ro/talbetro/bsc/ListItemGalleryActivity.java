/*
 * Hosts the LIST_ITEM_GALLERY screen in a FragmentContainerActivity, navigating there right after
 * the base onCreate has run.
 */
package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.FragmentContainerActivity;
import app.base.BaseActivity;

public class ListItemGalleryActivity extends FragmentContainerActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(BaseActivity.Screen.LIST_ITEM_GALLERY);
    }
}
