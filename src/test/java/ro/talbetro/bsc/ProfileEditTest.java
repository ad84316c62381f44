package ro.talbetro.bsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import app.core.AppContext;
import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;

/** Issue 7, job 4: profile edit, the photo from the camera, and deleting the account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfileEditTest {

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
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1992, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor(0.1);
        ((Spinner) app.find("gender")).setSelection(1);
        app.tap("save_btn");
        assertTrue(app.waitUntil(5, () -> app.current().getString(R.string.profile_updated).equals(app.toast())));
        JSONObject user = AppDriver.server().find("users", "email", "elena@example.com");
        assertEquals("Elena Marin 0733111222 1992-03-05 f", user.getString("first_name") + " " + user.getString("last_name")
                + " " + user.getString("phone") + " " + user.getString("birthday") + " " + user.getString("gender"));

        shadowOf(app.current().getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        Path image = Files.createTempFile("photo", ".png");
        try (InputStream in = new URL(AppDriver.server().origin() + "/img/elena.png").openStream()) {
            Files.write(image, in.readAllBytes());
        }
        app.tap("change_photo_btn").tap(app.current().getString(R.string.take_new_photo));
        app.photo(image.toString());
        assertTrue(app.waitUntil(5, () -> app.current().getString(R.string.profile_image_updated).equals(app.toast())));
        String photo = user.getString("photo");
        String name = photo.substring(photo.lastIndexOf('/') + 1);
        assertArrayEquals(Files.readAllBytes(image),
                Base64.getDecoder().decode(AppDriver.server().data.getJSONObject("photos").getString(name)));

        app.back().back();
        assertTrue(app.screen(), app.waitForText("Elena Marin"));
        assertEquals(AppDriver.server().origin().replace("http:", "https:") + "/account/photo/" + name, AppContext.profile.photo);
    }

    @Test
    public void deleteAsksThenDeletesOnTheServerAndLogsOutButNotOnAnError() throws Exception {
        AppDriver app = openEdit("victor@example.com");
        AppDriver.server().sessions.remove(Preferences.getSessionToken());
        app.tap("delete_btn").tap(app.current().getString(R.string.q_yes));
        AppDriver firstApp = app;
        assertTrue(app.waitUntil(5, () -> "Please log in first\n".equals(firstApp.toast())));
        assertNotNull(Preferences.getSessionToken());
        assertTrue(app.current() instanceof ProfileEditActivity);

        app = openEdit("victor2@example.com");
        app.tap("delete_btn").tap(app.current().getString(R.string.q_no));
        assertNotNull(AppDriver.server().find("users", "email", "victor2@example.com"));
        app.tap("delete_btn").tap(app.current().getString(R.string.q_yes));
        AppDriver finalApp = app;
        assertTrue(app.waitUntil(5, () -> finalApp.current().getString(R.string.profile_deleted).equals(finalApp.toast())));
        assertNull(AppDriver.server().find("users", "email", "victor2@example.com"));
        assertNull(Preferences.getSessionToken());
        assertEquals(0, ProfileLoginTest.device().getInt("user_id"));
    }
}
