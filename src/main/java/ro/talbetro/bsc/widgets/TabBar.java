/*
 * Inflates a tab bar and keeps at most one TabButton selected, tracked in selectedTab. Every
 * TabButton in the view tree becomes clickable and is routed to onClick, which moves the selection
 * and then notifies the OnTabClickListener. The profile tab's badge shows
 * AppContext.getUnreadCount() when the bar is created and again whenever refreshProfileTab is
 * called.
 */
package ro.talbetro.bsc.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.core.AppContext;
import app.util2.Logger;
import app.util2.UiUtils;

import ro.talbetro.bsc.R;

public class TabBar extends RelativeLayout implements View.OnClickListener {
    /**
     * The tab currently shown as selected; it stays null until a news tab or a click sets it.
     */
    private TabButton selectedTab;

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyle, int style) {
        if (context == null)
            return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_bar, this);

        // The news tab starts selected, and the profile tab's badge is set from
        // AppContext.getUnreadCount().
        ArrayList<View> tabButtons = UiUtils.flattenViewTree(this);
        for (View tabButton : tabButtons) {
            if (tabButton instanceof TabButton) {
                tabButton.setClickable(true);
                tabButton.setOnClickListener(this);
                if (tabButton.getId() == R.id.tab_button_profile) {
                    ((TabButton) tabButton).setBadgeValue(AppContext.getUnreadCount());
                } else if (tabButton.getId() == R.id.tab_button_news) {
                    selectedTab = ((TabButton) tabButton);
                    selectedTab.setSelected(true);
                }
            }
        }

        if (attributeSet == null) {
            return;
        }
        // Skipped while the layout editor renders a preview.
        if (!isInEditMode()) {
            Logger.log(this);
        }
    }

    public interface OnTabClickListener {
        /**
         * Called to notify the view was clicked
         */
        void onTabClick(View tab);
    }

    // Listeners
    public OnTabClickListener listener;

    /**
     * Goes through onClick, so selecting by id also notifies the listener; an id that matches no
     * TabButton does nothing.
     */
    public void selectTabById(int id) {
        for (View view : UiUtils.flattenViewTree(this)) {
            if (view instanceof TabButton && view.getId() == id) {
                onClick(view);
                break;
            }
        }
    }

    /**
     * Call this after the unread count changes; the badge hides itself when the count is zero or
     * less.
     */
    public void refreshProfileTab() {
        for (View view : UiUtils.flattenViewTree(this)) {
            if (view instanceof TabButton && view.getId() == R.id.tab_button_profile) {
                ((TabButton) view).setBadgeValue(AppContext.getUnreadCount());
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (v instanceof TabButton) {
            // The old tab is deselected first so that only one tab shows as selected; clicking the
            // selected tab deselects it and then selects it again.
            if (selectedTab != null) {
                selectedTab.setSelected(false);
            }
            selectedTab = ((TabButton) v);
            selectedTab.setSelected(true);
        }

        if (listener == null)
            return;
        listener.onTabClick(v);
    }
}
