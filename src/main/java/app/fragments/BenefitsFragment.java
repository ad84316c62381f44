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
    public static BenefitsFragment newInstance2(int sectionNumber) {
        BenefitsFragment fragment = new BenefitsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.P1(args);
        return fragment;
    }

    /**
     * The URL is built from the base URL plus "benefits/" and the language, for example base +
     * "benefits/en". It is assigned before super.K0 runs.
     */
    @Override
    public View K0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageUrl = ApiClient.getBaseUrl() + "benefits/" + Preferences.getLanguage();
        // The title is set only when the host activity is a NavBarFragmentActivity.
        if (y() instanceof NavBarFragmentActivity)
            ((NavBarFragmentActivity) y()).setTitle(R.string.partners_and_benefits);
        return super.K0(inflater, container, savedInstanceState);
    }
}
