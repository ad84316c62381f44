package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.api.ApiClient;
import app.base.NavBarFragmentActivity;
import app.core.Preferences;

import ro.talbetro.bsc.R;

public class BenefitsFragment extends WebViewFragment {
    public static BenefitsFragment newInstance(int sectionNumber) {
        BenefitsFragment fragment = new BenefitsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The URL is built from the base URL plus "benefits/" and the language, for example base +
     * "benefits/en". It is assigned before super.onCreateView runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageUrl = ApiClient.getBaseUrl() + "benefits/" + Preferences.getLanguage();
        // The title is set only when the host activity is a NavBarFragmentActivity.
        if (getActivity() instanceof NavBarFragmentActivity)
            ((NavBarFragmentActivity) getActivity()).setTitle(R.string.partners_and_benefits);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
