/*
 * Binds drawer entries to RecyclerView rows of icon and title, and turns a tap on a row into two
 * steps in order: the enclosing DrawerLayout closes, then the listener gets the position and the
 * entry. The constructor keeps the caller's list and listener as given. Each DrawerItem carries a
 * title resource, an icon resource, and a Screen section, and the listener decides what to open
 * from these.
 */
package ro.talbetro.bsc.widgets.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.base.BaseActivity;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.widgets.NavigationDrawerFragment;

/**
 * Rows of the navigation drawer menu: icon and title. A tap closes the drawer and hands the row to
 * the listener.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {
    private final List<DrawerItem> items;
    private final NavigationDrawerFragment.NavigationDrawerClickListener listener;

    public MenuAdapter(List<DrawerItem> items, NavigationDrawerFragment.NavigationDrawerClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DrawerItem item = items.get(position);
        holder.title.setText(item.titleRes);
        holder.icon.setImageResource(item.iconRes);
        // The position is read from the holder when the click happens, not taken from the bind
        // argument, because a row that has moved since binding would report a stale index.
        holder.itemView.setOnClickListener(v -> onItemClicked(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void onItemClicked(View view, int position) {
        // NO_POSITION means the row is being removed or its layout is still pending. Returning
        // here avoids calling items.get with -1.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The menu sits inside the drawer, so the nearest DrawerLayout above it is the one to close.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof DrawerLayout) {
                ((DrawerLayout) parent).closeDrawers();
                break;
            }
        }
        // The drawer closes before the listener runs, and a null listener still lets the tap close
        // it. The position also indexes items, so the listener receives the entry that was
        // actually shown in the row.
        if (listener != null) {
            listener.onMenuItemSelected(position, items.get(position));
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View view) {
            super(view);
            // The views are looked up once per holder and reused on every bind of that holder.
            icon = view.findViewById(R.id.menu_item_icon);
            title = view.findViewById(R.id.menu_item_title);
        }
    }

    /**
     * One drawer entry. section decides what a tap opens; itemId tells apart entries of one section.
     */
    public static class DrawerItem {
        public final int itemId;
        public final int titleRes;
        public final int iconRes;
        /**
         * Two entries may share a section, and itemId is what tells them apart.
         */
        public final BaseActivity.Screen section;

        public DrawerItem(int itemId, int titleRes, int iconRes, BaseActivity.Screen section) {
            this.itemId = itemId;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.section = section;
        }

        @Override
        public String toString() {
            // Meant for logs: it shows the section and the id but not the resource ids.
            return "DrawerItem{" + section + ", itemId=" + itemId + "}";
        }
    }
}
