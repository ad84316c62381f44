/*
 * Holds a user's profile and refreshes it from the server. update posts a get_profile request
 * through ApiClient and parses the returned profile object with fromJson. It then pushes the user
 * id, email and name to Crashlytics and notifies a single optional listener. Non-forced updates
 * are throttled to one request per second. Every listener notification is posted through a Handler
 * after a random delay and checked again against removeListener.
 */
package ro.talbetro.bsc.models;

import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.api.ApiClient;

import app.util2.UiUtils;
import app.util2.JsonUtils;
import app.util2.Logger;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import org.json.JSONObject;

public class Profile {

    /**
     * Throttle window in milliseconds for non-forced updates.
     */
    private static final long PROFILE_CACHE = 1000L;
    /**
     * 0 marks that no update has been allowed yet. Otherwise it holds the time of the last allowed
     * request, not of the last successful one.
     */
    private long lastUpdated = 0;
    private ProfileListener listener;

    public String birthday;

    public int currentLevel;
    public String currentLevelLabel;
    public int currentLevelPercentage;
    public String email;
    public String facebookId;
    public String firstName;
    public String gender;
    public String lastName;
    public String name;
    public int nextLevel;
    public int nextLevelDifference;
    public String nextLevelLabel;
    public String phone;
    public String photo;
    public int totalPoints;
    public String userId;
    public String geCard;
    public boolean isZenUser;

    public Profile() {

    }

    public Profile(JSONObject json) {
        fromJson(json);
    }

    /**
     * Returns at once when no listener is set. The listener field is read again when the delayed
     * task runs, so a listener set in between receives the call.
     */
    private void callOnUpdatedListener(final boolean updated) {
        if (listener == null) {
            return;
        }

        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the main thread.
        Handler handler = new Handler();
        // The delay comes from UiUtils.randomInt with bounds 600 and 2700, used as milliseconds by
        // postDelayed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // the listener may have been removed while waiting
                if (listener == null) {
                    return;
                }
                listener.onProfileUpdated(updated);
            }
        }, UiUtils.randomInt(600, 2700));

    }

    /**
     * Stamps lastUpdated whenever it returns true. For example, the first call returns true and a
     * call 400 ms later returns false. A call 1500 ms after the stamp returns true and restamps.
     */
    private boolean shouldUpdate() {
        if (lastUpdated == 0) {
            lastUpdated = System.currentTimeMillis();
            return true;
        } else if (System.currentTimeMillis() - lastUpdated < PROFILE_CACHE) {
            return false;
        } else {
            lastUpdated = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Reads the fields set by fromJson, so it must run after parsing to report the current user.
     */
    private void updateCrashlyticsKeys() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        crashlytics.setUserId(userId);
        crashlytics.setCustomKey("userEmail", email);
        crashlytics.setCustomKey("userName", name);
    }

    /**
     * Compares names, contact data, photo, points and level numbers only. userId, facebookId,
     * birthday, gender, the level labels, geCard and isZenUser are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Profile)) {
            return false;
        }

        final Profile given = (Profile) obj;

        return new EqualsBuilder()
                .append(name, given.name)
                .append(email, given.email)
                .append(firstName, given.firstName)
                .append(lastName, given.lastName)
                .append(phone, given.phone)
                .append(photo, given.photo)
                .append(totalPoints, given.totalPoints)
                .append(currentLevel, given.currentLevel)
                .append(currentLevelPercentage, given.currentLevelPercentage)
                .append(nextLevel, given.nextLevel)
                .append(nextLevelDifference, given.nextLevelDifference)
                .isEquals();
    }

    /**
     * A null object leaves the profile untouched; otherwise every field is reassigned from the
     * JSON.
     */
    public void fromJson(JSONObject json) {
        if (json == null) {
            return;
        }

        userId = JsonUtils.getString(json, "user_id");
        name = JsonUtils.getString(json, "name");
        email = JsonUtils.getString(json, "email");
        facebookId = JsonUtils.getString(json, "facebook_id");
        firstName = JsonUtils.getString(json, "first_name");
        lastName = JsonUtils.getString(json, "last_name");
        phone = JsonUtils.getString(json, "phone");
        birthday = JsonUtils.getString(json, "birthday");
        gender = JsonUtils.getString(json, "gender");
        photo = JsonUtils.getString(json, "photo").replace("http://", "https://");
        totalPoints = JsonUtils.getInt(json, "total_points");
        currentLevel = JsonUtils.getInt(json, "current_level");
        currentLevelLabel = JsonUtils.getString(json, "current_level_label");
        currentLevelPercentage = JsonUtils.getInt(json, "current_level_percentage");
        nextLevel = JsonUtils.getInt(json, "next_level");
        nextLevelLabel = JsonUtils.getString(json, "next_level_label");
        nextLevelDifference = JsonUtils.getInt(json, "next_level_difference");
        // ge_card is trimmed. Below, the literal text null in any letter case becomes an empty
        // string, so " NULL " ends up as "".
        geCard = JsonUtils.getString(json, "ge_card").trim();
        // Only the integer 1 counts as true; 0, 2 or any other value gives false.
        isZenUser = (JsonUtils.getInt(json, "is_zenuser") == 1);

        if (geCard.equalsIgnoreCase("null")) {
            geCard = "";
        }
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public ProfileListener getListener() {
        return listener;
    }

    /**
     * Uses the same eleven fields as equals, keeping hashing consistent with equality.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(name)
                .append(email)
                .append(firstName)
                .append(lastName)
                .append(phone)
                .append(photo)
                .append(totalPoints)
                .append(currentLevel)
                .append(currentLevelPercentage)
                .append(nextLevel)
                .append(nextLevelDifference)
                .toHashCode();
    }

    public void removeListener() {
        listener = null;
    }

    /**
     * A null argument is ignored, so the only way to clear the listener is removeListener.
     */
    public void setListener(ProfileListener profileListener) {
        if (profileListener == null) {
            return;
        }

        listener = profileListener;
    }

    /**
     * Writes the same keys fromJson reads except is_zenuser, which is not emitted.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        JsonUtils.putValue(json, "user_id", userId);
        JsonUtils.putValue(json, "name", name);
        JsonUtils.putValue(json, "email", email);
        JsonUtils.putValue(json, "facebook_id", facebookId);
        JsonUtils.putValue(json, "first_name", firstName);
        JsonUtils.putValue(json, "last_name", lastName);
        JsonUtils.putValue(json, "phone", phone);
        JsonUtils.putValue(json, "birthday", birthday);
        JsonUtils.putValue(json, "gender", gender);
        JsonUtils.putValue(json, "photo", photo);
        JsonUtils.putValue(json, "total_points", totalPoints);
        JsonUtils.putValue(json, "current_level", currentLevel);
        JsonUtils.putValue(json, "current_level_label", currentLevelLabel);
        JsonUtils.putValue(json, "current_level_percentage", currentLevelPercentage);
        JsonUtils.putValue(json, "next_level", nextLevel);
        JsonUtils.putValue(json, "next_level_label", nextLevelLabel);
        JsonUtils.putValue(json, "next_level_difference", nextLevelDifference);
        JsonUtils.putValue(json, "ge_card", geCard);

        return json;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public void update() {
        update(false);
    }

    /**
     * A forced update skips the throttle and leaves lastUpdated unchanged. A throttled call still
     * notifies the listener with false.
     */
    public void update(boolean forceUpdate) {
        if (!forceUpdate) {
            if (!shouldUpdate()) {
                callOnUpdatedListener(false);
                return;
            }
        }

        ApiClient.postJson("get_profile", new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log(response);

                        // When showError reports a problem, or below when the response has no
                        // profile object, the method returns without notifying the listener.
                        if (UiUtils.showError(response)) {
                            return;
                        }

                        JSONObject json = JsonUtils.getJsonObject(response, "profile");
                        if (json == null) {
                            return;
                        }

                        // Parse, then update Crashlytics, then notify, so the listener sees the
                        // new values and Crashlytics gets the fresh identity.
                        fromJson(json);
                        updateCrashlyticsKeys();

                        callOnUpdatedListener(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors are shown and reported to the listener as not
                        // updated.
                        UiUtils.showError(error);
                        callOnUpdatedListener(false);
                    }
                });
    }

    public interface ProfileListener {
        void onProfileUpdated(boolean updated);
    }

}
