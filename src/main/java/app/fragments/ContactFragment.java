/*
 * Shows one of the panels in the contact container, chosen on each screen view from
 * AppContext.scope: location, suggestions or, by default, schedule. The suggestions panel posts
 * five text fields as JSON to the "contact2" endpoint and clears them after a reply with no error.
 * When a session token exists, a private Profile is loaded and its onProfileUpdated callback
 * prefills name, email and phone. Panel changes go through showAnimation and hideAnimation when
 * those are set, and onAnimationEnd then applies the final visibility through shownPanel and
 * hiddenPanel.
 */
package app.fragments;

import app.core.AppContext;
import app.core.Preferences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ScrollView;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.util2.JsonUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.models.Profile;

public class ContactFragment extends BaseContentFragment
        implements View.OnClickListener, Animation.AnimationListener, Profile.ProfileListener {

    // ui
    Animation showAnimation;
    Animation hideAnimation;
    ScrollView scrollView;

    // data
    Profile profile;

    // internal data
    int pendingPanelId = -1;
    /**
     * Panels waiting on an animation: onAnimationEnd makes shownPanel visible and hiddenPanel
     * gone.
     */
    View shownPanel;
    View hiddenPanel;

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static ContactFragment newInstance(int sectionNumber) {
        ContactFragment fragment = new ContactFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        getActivity().setTitle(R.string.contact);

        progressView = view.findViewById(R.id.content_progress);

        scrollView = view.findViewById(R.id.contact_scroll_view);

        // hide all panels by default
        for (View child : UiUtils.getChildViews(view.findViewById(R.id.contact_container_panel))) {
            child.setVisibility(View.GONE);
        }

        // Listeners and durations (400 ms to show, 200 ms to hide) are set only when both
        // animations exist.
        if (showAnimation != null && hideAnimation != null) {
            showAnimation.setAnimationListener(this);
            int durationMs = 400;
            showAnimation.setDuration(durationMs);

            // hide animation
            hideAnimation.setAnimationListener(this);
            int hideDurationMs = 200;
            hideAnimation.setDuration(hideDurationMs);
        }

        // The send button is the only view routed to this fragment's onClick.
        view.findViewById(R.id.contact_suggestions_send_btn).setOnClickListener(this);

        // When logged in, the profile prefills the suggestion fields in onProfileUpdated. Its own
        // Profile, so the shared one keeps the profile tab as its listener.
        if (Preferences.getSessionToken() != null) {
            profile = new Profile();
            profile.setListener(this);
            profile.update();
        }
        return view;
    }

    @Override
    public void showContent() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        // Returning here before the view exists leaves AppContext.scope unconsumed for a later
        // call.
        View view = getView();
        if (view == null) {
            return;
        }

        // check if we have an active scope to know which contact panel to show, if any
        if (AppContext.scope == AppContext.Scope.CONTACT_LOCATION) {
            pendingPanelId = R.id.contact_location_panel;
            getActivity().setTitle(R.string.location);
        } else if (AppContext.scope == AppContext.Scope.CONTACT_SUGGESTIONS) {
            pendingPanelId = R.id.contact_suggestions_panel;
            getActivity().setTitle(R.string.contact);
        }

        // reset scope
        AppContext.scope = AppContext.Scope.NO_SCOPE;

        // pendingPanelId is -1 only until the first screen view without a scope. After that it
        // remembers the last panel, so a later view without a scope shows that panel again through
        // the else branch. The default branch also returns before the scroll reset.
        if (pendingPanelId == -1) {
            // show default panel: schedule
            pendingPanelId = R.id.contact_schedule_panel;
            view.findViewById(R.id.contact_schedule_panel).setVisibility(View.VISIBLE);
            getActivity().setTitle(R.string.schedule);
            return;
        } else {
            // hide all panels except the pending one
            for (View child : UiUtils.getChildViews(view.findViewById(R.id.contact_container_panel))) {
                if (child.getId() == pendingPanelId) {
                    // show the pending panel
                    if (showAnimation != null) {
                        // With an animation, the panel only becomes visible when showAnimation
                        // ends.
                        shownPanel = child;
                        child.setAnimation(showAnimation);
                    } else {
                        child.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide view if visible
                    if (child.getVisibility() == View.VISIBLE) {
                        if (hideAnimation != null) {
                            hiddenPanel = child;
                            child.setAnimation(hideAnimation);
                        } else {
                            child.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        // Scrolls back to the top so the newly shown panel starts at its beginning.
        scrollView.smoothScrollTo(0, 0);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // NOP.
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Any animation other than showAnimation is treated as the hide animation.
        if (animation == showAnimation) {
            shownPanel.setVisibility(View.VISIBLE);
        } else {
            hiddenPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // NOP.
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.contact_suggestions_send_btn) {
            sendSuggestion();
        }
    }

    private void sendSuggestion() {
        JSONObject json = new JSONObject();

        // The fields are read by id from the current view; a click on this view's send button
        // means the view exists.
        EditText name = getView().findViewById(R.id.contact_suggestions_name);
        JsonUtils.putValue(json, "name", name.getText());

        EditText email = getView().findViewById(R.id.contact_suggestions_email);
        JsonUtils.putValue(json, "email", email.getText());

        EditText phone = getView().findViewById(R.id.contact_suggestions_phone);
        JsonUtils.putValue(json, "phone", phone.getText());

        EditText subject = getView().findViewById(R.id.contact_suggestions_subject);
        JsonUtils.putValue(json, "subject", subject.getText());

        EditText details = getView().findViewById(R.id.contact_suggestions_details);
        JsonUtils.putValue(json, "details", details.getText());

        // The five EditTexts are passed to the success callback so that it clears exactly these
        // fields.
        showProgress();
        ApiClient.postJson(
                "contact2",
                json,
                response -> {
                    ContactFragment.this.onSuggestionsSent(name, email, phone, subject, details, response);
                },
                error -> {
                    ContactFragment.this.onSuggestionsError(error);
                }
        );
    }

    private void onSuggestionsSent(EditText name, EditText email, EditText phone, EditText subject,
                                   EditText details, JSONObject response) {
        Logger.log(response);
        showContent();
        if (!UiUtils.showError(response)) {
            // optString returns "" for a missing "message", so in that case no alert is shown.
            String message = response.optString("message");
            if (!message.isEmpty()) {
                UiUtils.showAppAlert(getContext(), message);
            }

            // The fields are cleared only when showError reports nothing; on an error reply the
            // user's input stays.
            name.setText("");
            email.setText("");
            phone.setText("");
            subject.setText("");
            details.setText("");
        }
    }

    private void onSuggestionsError(VolleyError error) {
        // Hides progress and shows the error, leaving the typed input in place.
        showContent();
        UiUtils.showError(error);
    }

    @Override
    public void onProfileUpdated(boolean success) {
        // The success flag is ignored: any non-null name, email or phone the profile holds
        // overwrites its field, and nothing happens once the view is gone.
        View view = getView();
        if (view == null) {
            return;
        }

        // fill suggestion fields with the current  profile info

        if (profile.name != null) {
            ((EditText) view.findViewById(R.id.contact_suggestions_name)).setText(profile.name);
        }
        if (profile.email != null) {
            ((EditText) view.findViewById(R.id.contact_suggestions_email)).setText(profile.email);
        }
        if (profile.phone != null) {
            ((EditText) view.findViewById(R.id.contact_suggestions_phone)).setText(profile.phone);
        }
    }
}
