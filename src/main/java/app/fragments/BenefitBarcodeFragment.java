/*
 * Shows one barcode image full screen. onCreateView reads the image URL that the list-item screen
 * stored under "barcode" in the shared AppContext.extras map and loads it through the ApiClient
 * image loader. The close button ends the host activity.
 */
package app.fragments;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.core.AppContext;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.apphelpers.CoreApplication;

public class BenefitBarcodeFragment extends BaseContentFragment implements View.OnClickListener {
    NetworkImageView barcodeView;

    public BenefitBarcodeFragment() {
    }

    public static BenefitBarcodeFragment newInstance(int sectionNumber) {
        BenefitBarcodeFragment fragment = new BenefitBarcodeFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_benefit_barcode, container, false);
        v.findViewById(R.id.close_btn).setOnClickListener(this);
        barcodeView = v.findViewById(R.id.barcode_image);
        // The entry is removed once loaded, so each stored URL is used for one open only. If
        // nothing was stored, the image view gets no URL and stays empty.
        if (AppContext.extras.get("barcode") != null) {
            barcodeView.setImageUrl((String) AppContext.extras.get("barcode"), ApiClient.getInstance(null).getImageLoader());
            AppContext.extras.remove("barcode");
        }
        CoreApplication.logScreenView("BarcodeFullscreen");

        return v;
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
    }

    @Override
    public void onClick(View v) {
        // The close button is the only view wired to this listener, so any click here finishes the
        // host activity.
        getActivity().finish();
    }
}
