/*
 * Shows the terms screen as an expandable list whose groups and entries come from an
 * ExpandableTermsAdapter built with the fragment's context.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import app.base.BaseContentFragment;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.widgets.adapters.ExpandableTermsAdapter;

public class TermsFragment extends BaseContentFragment {

    public TermsFragment() {

    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static TermsFragment newInstance(int sectionNumber) {
        TermsFragment fragment = new TermsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // inflate layout
        View rootView = inflater.inflate(R.layout.fragment_terms, container, false);

        // load terms in list
        ExpandableListView expandableListView = rootView.findViewById(R.id.expandableListView);
        // getContext is null while the fragment is detached; the list then gets no adapter and
        // stays empty.
        if(getContext() != null) {
            ExpandableTermsAdapter adapter = new ExpandableTermsAdapter(getContext());
            expandableListView.setAdapter(adapter);
        }

        return rootView;
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
    }


}
