/*
 * Shows a full-screen swipeable gallery of image URLs with a circle page indicator. The URL list
 * comes from AppContext.extras under "images", which the list-item screen stores for articles and
 * events before starting this activity. The close button finishes the host activity.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.base.BaseContentFragment;
import app.core.AppContext;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.widgets.adapters.GalleryPagerAdapter;

public class ListItemGalleryFragment extends BaseContentFragment implements View.OnClickListener {
    CircleIndicator indicator;
    ViewPager pager;
    ArrayList<String> images;
    GalleryPagerAdapter galleryAdapter;

    public ListItemGalleryFragment() {
    }

    public static ListItemGalleryFragment newInstance(int sectionNumber) {
        ListItemGalleryFragment fragment = new ListItemGalleryFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_item_gallery, container, false);
        v.findViewById(R.id.close_btn).setOnClickListener(this);
        pager = v.findViewById(R.id.gallery_pager);
        pager.setBackground(null);
        indicator = v.findViewById(R.id.gallery_circle_indicator);
        if (AppContext.extras.get("images") != null) {
            // The cast assumes the stored value is an ArrayList of URL strings.
            images = (ArrayList<String>) AppContext.extras.get("images");
            // The adapter and indicator are attached only for a non-empty list. Otherwise the
            // pager stays empty.
            if (images != null && images.size() > 0) {
                galleryAdapter = new GalleryPagerAdapter(getActivity(), images);
                pager.setAdapter(galleryAdapter);
                indicator.setViewPager(pager);
            }
            // The entry is removed whether or not it held images, so the same list is never shown
            // by a later open.
            AppContext.extras.remove("images");
        }

        return v;
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
    }

    @Override
    public void onClick(View v) {
        // Only the close button uses this listener, so any click ends the gallery activity.
        getActivity().finish();
    }
}
