package ro.talbetro.bsc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import app.base.MainActivity3;
import app.state.AppState;
import ro.talbetro.bsc.run.AppDriver;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ListsScratchTest {
    @Test
    public void scratch() throws Exception {
        ListsSteps.user(0);
        AppDriver app = AppDriver.start();
        DrawerLayout d = app.current().findViewById(R.id.drawer_layout);
        View dv = app.current().findViewById(R.id.navigation_drawer);
        System.out.println("SCR before vis=" + dv.getVisibility() + " open=" + d.isDrawerOpen(Gravity.START) + " visible=" + d.isDrawerVisible(Gravity.START)+ " x="+dv.getX()+" w="+dv.getWidth());
        app.tap("nav_bar_menu_btn").waitFor(0.8);
        System.out.println("SCR after vis=" + dv.getVisibility() + " open=" + d.isDrawerOpen(Gravity.START) + " visible=" + d.isDrawerVisible(Gravity.START)+ " x="+dv.getX()+" left="+dv.getLeft());
        System.out.println("SCR screen\n" + app.screen());
        System.out.println("SCR scope=" + appx());
    }
    static Object appx() { return app.core.AppContext.scope;
    }
}
