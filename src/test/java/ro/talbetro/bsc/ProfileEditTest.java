/*
 * Drives the profile edit screen through AppDriver and checks what the stub server stored
 * afterwards. openEdit signs a new user up and opens the edit screen from the settings drawer, so
 * each test starts logged in with a fresh account. image fetches bytes the server serves under
 * /img/, and storedPhoto decodes the photo the server keeps for a user, so uploads can be compared
 * byte for byte. The user JSONObject from AppDriver.server().find is polled after later uploads,
 * so the tests rely on it being the server's own record and not a snapshot.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import app.core.AppContext;
import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;

/** Profile edit, the photo from the camera, and deleting the account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfileEditTest {

    /** One of the stand-in's placeholder images (each name has its own colour). */
    static byte[] image(String name) throws Exception {
        // Reads the whole body the server returns for /img/<name>; try-with-resources closes the
        // stream even when reading fails.
        try (InputStream in = new URL(AppDriver.server().origin() + "/img/" + name).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The photo field holds a URL whose last path segment is the key into the server's "photos"
     * object, and that value is Base64. For example ".../account/photo/x-2.jpg" looks up "x-2.jpg"
     * and decodes its text to raw bytes.
     */
    static byte[] storedPhoto(JSONObject user) throws Exception {
        String photo = user.getString("photo");
        return Base64.getDecoder().decode(AppDriver.server().data.getJSONObject("photos")
                .getString(photo.substring(photo.lastIndexOf('/') + 1)));
    }

    /**
     * The user is signed up with the fixed password "start123". The wait on the e-mail field makes
     * sure the screen has loaded the profile before any test types into it.
     */
    static AppDriver openEdit(String email) throws Exception {
        AppDriver app = ProfileLoginTest.signUp(email, "start123");
        ProfileLoginTest.drawer(app, R.string.action_settings).tap("edit_profile");
        assertTrue(app.current() instanceof ProfileEditActivity);
        assertTrue(app.screen(), app.waitUntil(5, () -> email.equals(ProfileTabTest.text(app, "email"))));
        return app;
    }

    @Test
    public void saveStoresWhatWasTypedAndTheCameraPhotoIsUploaded() throws Exception {
        AppDriver app = openEdit("elena@example.com");
        app.type("firstname", "Elena").type("lastname", "Marin").type("phone", "0733111222");
        app.tap("birthday_date_picker_btn");
        // The date is passed with month 3 and the server stores 1992-03-05, so the month given
        // here is counted from 1.
        app.date(1992, 3, 5).tap("OK").waitFor(0.1);
        app.pick("gender", "Female");
        app.tap("save_btn");
        assertTrue(app.waitUntil(5, () -> app.current().getString(R.string.profile_updated).equals(app.toast())));
        JSONObject user = AppDriver.server().find("users", "email", "elena@example.com");
        // All five fields are joined with spaces so a single assertion shows every stored value
        // when it fails; "Female" must arrive as "f".
        assertEquals("Elena Marin 0733111222 1992-03-05 f", user.getString("first_name") + " " + user.getString("last_name")
                + " " + user.getString("phone") + " " + user.getString("birthday") + " " + user.getString("gender"));

        shadowOf(app.current().getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // The camera result is a temp file holding a known image, so the uploaded bytes can be
        // checked exactly.
        Path image = Files.write(Files.createTempFile("photo", ".png"), image("elena.png"));
        app.tap("change_photo_btn").tap(app.current().getString(R.string.take_new_photo));
        app.photo(image.toString());
        assertTrue(app.waitUntil(5, () -> app.current().getString(R.string.profile_image_updated).equals(app.toast())));
        assertArrayEquals(Files.readAllBytes(image), storedPhoto(user));

        File picked = new File(app.current().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picked.png");
        Files.write(picked.toPath(), image("picked.png"));
        app.tap("change_photo_btn").tap(app.current().getString(R.string.choose_existing));
        // The pick intent is taken off AppDriver's list of launched external intents, and the test
        // then answers it itself.
        Intent pick = app.external.remove(app.external.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The toast count taken before the result lets the wait below notice a new toast even when
        // its text matches an earlier one.
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        // A FileProvider content URI for a file in the app's external pictures folder is returned
        // as the picked image.
        shadowOf(app.current()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app.current(), "ro.talbetro.bsc.fileprovider", picked)));
        // The second upload is stored under a name ending in "-2.jpg". The wait polls the user
        // record fetched before this upload.
        assertTrue(app.waitUntil(5, () -> user.optString("photo").endsWith("-2.jpg")
                && org.robolectric.shadows.ShadowToast.shownToastCount() > toasts));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), storedPhoto(user));
        String name = user.getString("photo").substring(user.getString("photo").lastIndexOf('/') + 1);

        app.back().back();
        assertTrue(app.screen(), app.waitForText("Elena Marin"));
        // The app keeps the photo URL with "http:" switched to "https:", the /account/photo/ path
        // and the stored name.
        assertEquals(AppDriver.server().origin().replace("http:", "https:") + "/account/photo/" + name, AppContext.profile.photo);
    }

    @Test
    public void saveWithoutAPickedDateSendsNoBirthday() throws Exception {
        AppDriver app = openEdit("radu@example.com");
        app.type("firstname", "Radu").tap("save_btn");
        assertTrue(app.waitUntil(5, () -> app.current().getString(R.string.profile_updated).equals(app.toast())));
        JSONObject user = AppDriver.server().find("users", "email", "radu@example.com");
        assertEquals("Radu", user.getString("first_name"));
        // No date was picked, so the birthday is stored as an empty string rather than as a date.
        assertEquals("", user.getString("birthday"));
    }

    @Test
    public void deleteAsksThenDeletesOnTheServerAndLogsOutButNotOnAnError() throws Exception {
        AppDriver app = openEdit("victor@example.com");
        // Dropping the session on the server makes the delete request fail as logged out. The app
        // must show the server's message, keep its own token and stay on the edit screen.
        AppDriver.server().sessions.remove(Preferences.getSessionToken());
        app.tap("delete_btn").tap(app.current().getString(R.string.q_yes));
        // A lambda needs an effectively final variable, and app is reassigned below, so the wait
        // reads this copy.
        AppDriver firstApp = app;
        assertTrue(app.waitUntil(5, () -> "Please log in first\n".equals(firstApp.toast())));
        assertNotNull(Preferences.getSessionToken());
        assertTrue(app.current() instanceof ProfileEditActivity);

        app = openEdit("victor2@example.com");
        // "No" leaves the user on the server. The later "Yes" deletes the user, clears the token
        // and sets the device's user_id to 0.
        app.tap("delete_btn").tap(app.current().getString(R.string.q_no));
        assertNotNull(AppDriver.server().find("users", "email", "victor2@example.com"));
        app.tap("delete_btn").tap(app.current().getString(R.string.q_yes));
        String deleted = app.current().getString(R.string.profile_deleted);
        assertTrue(app.waitUntil(5, () -> ShadowToast.showedToast(deleted)));
        assertNull(AppDriver.server().find("users", "email", "victor2@example.com"));
        assertNull(Preferences.getSessionToken());
        assertEquals(0, ProfileLoginTest.device().getInt("user_id"));
    }
}
