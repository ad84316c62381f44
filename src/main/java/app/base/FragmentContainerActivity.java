/*
 * Activity that inflates activity_with_fragment and exposes its R.id.container frame in the public
 * container field for code that places content there.
 */
package app.base;

import android.os.Bundle;
import android.widget.FrameLayout;

import ro.talbetro.bsc.R;

public class FragmentContainerActivity extends BaseActivity {

    public FrameLayout container;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_with_fragment);
        container = findViewById(R.id.container);
    }
}
