package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.api.ApiClient;
import app.base.NavBarFragmentActivity;
import app.core.Preferences;

import ro.talbetro.bsc.R;

public class ShopsMapFragment extends WebViewFragment {

    public static ShopsMapFragment newInstance(int sectionNumber) {
        ShopsMapFragment fragment = new ShopsMapFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        String language = Preferences.getLanguage();
        // For "ro" the path is "harta" at the site root. Any other language gets its code as a
        // prefix, e.g. "en" gives "en/harta". pageUrl is set before super.onCreateView runs.
        pageUrl = ApiClient.hosted("https://mall.example/") + (language.equals("ro") ? "harta" : language + "/harta");

        // The title is set only for a NavBarFragmentActivity host. Other hosts keep their own
        // title.
        if(getActivity() instanceof NavBarFragmentActivity) {
            NavBarFragmentActivity activity = (NavBarFragmentActivity)getActivity();
            activity.setTitle(R.string.shops_map);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
