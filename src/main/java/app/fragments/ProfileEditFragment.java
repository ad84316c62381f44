/*
 * Lets the signed-in user edit their profile, change its photo and delete the account.
 * onCreateView binds the form and creates a Profile that reports back through onProfileUpdated,
 * while logScreenView clears the form and starts the load that fills the fields, photo, birthday
 * and gender spinner. Save posts the fields as JSON to "edit_profile", and a photo comes from the
 * camera or gallery after a chain of permission checks and is posted as multipart to
 * "edit_profile_photo". Delete asks for confirmation, posts to "account/delete_account", logs out
 * and finishes the activity. The birthday is picked in the nested DatePickerFragment, which shares
 * the static fields birthdayDate and selectedViewId with this fragment, and showProgress and
 * showContent bracket every request.
 */
package app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.base.BaseActivity;
import app.core.AppContext;
import app.core.Preferences;
import app.util2.DateUtils;
import app.util2.JsonUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.models.ListItem;
import ro.talbetro.bsc.models.Profile;
import ro.talbetro.bsc.widgets.adapters.PaddedStringAdapter;
import ro.talbetro.bsc.widgets.adapters.SimpleItem;

/**
 * Handles clicks on the photo, save and birthday buttons through onClick, and receives load
 * results from Profile through onProfileUpdated; the delete button gets its own method reference
 * instead.
 */
public class ProfileEditFragment extends BaseContentFragment
    implements View.OnClickListener, Profile.ProfileListener  {

    /**
     * Key under which newInstance stores the section number in the fragment arguments.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Permission request codes; onRequestPermissionsResult treats all three the same, so the
     * pickingFromGallery flag, not the code, decides which flow is retried after a grant.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 2;
    private static final int REQUEST_READ_MEDIA_IMAGES_PERMISSION = 4;

    /**
     * Activity request codes that onActivityResult matches to tell a gallery pick from a camera
     * capture.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    private static final int PICK_IMAGE_REQUEST_CODE = 300;

    /**
     * Passed to createImageFile to choose the file prefix and extension; any other value makes it
     * return null.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    RoundedImageView profileImage;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText phoneInput;
    /**
     * Static so the static nested DatePickerFragment can write the picked date that saveProfile
     * reads; every instance shares it, which is why onCreateView resets it to null.
     */
    private static Date birthdayDate;
    private Button birthdayButton;
    private TextView birthdayError;
    private Spinner genderSpinner;

    private TextView userIdView;

    Button changePhotoButton;
    Button saveButton;
    Button deleteButton;

    Profile profile;
    /**
     * Set by openCamera before a capture starts, or from the returned intent after a gallery pick,
     * and read by getPhotoFile when uploading.
     */
    private Uri imageUri;
    private ArrayList<SimpleItem> genderOptions = new ArrayList<SimpleItem>();
    /**
     * Records which flow asked for a permission, so a grant in onRequestPermissionsResult resumes
     * that same flow.
     */
    private boolean pickingFromGallery = true;
    /**
     * Static for the same reason as birthdayDate; showDatePicker stores the id of the clicked
     * view, and onDateSet acts only when it is the birthday button.
     */
    private static int selectedViewId = -1;

    /**
     * Rebuilds the list in a fixed order: index 0 is the placeholder with an empty label, 1 has
     * label "f", 2 has label "m". Labels are what saveProfile sends and what findGenderIndex
     * matches, while notes are the text shown in the spinner. The list is cleared first so
     * repeated onProfileUpdated calls do not append duplicates.
     */
    private void loadGenderOptions() {
        genderOptions.clear();

        try {
            SimpleItem emptyItem = new SimpleItem();
            emptyItem.number = 0L;
            emptyItem.label = "";
            emptyItem.note = getString(R.string.gender_select_msg);
            genderOptions.add(emptyItem);

            SimpleItem femaleItem = new SimpleItem();
            femaleItem.number = 1L;
            femaleItem.label = "f";
            femaleItem.note = getString(R.string.gender_f);
            genderOptions.add(femaleItem);

            SimpleItem maleItem = new SimpleItem();
            maleItem.number = 2L;
            maleItem.label = "m";
            maleItem.note = getString(R.string.gender_m);
            genderOptions.add(maleItem);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openCamera() {
        // Set before any permission check so that onRequestPermissionsResult, after a grant,
        // resumes the camera flow rather than the gallery flow.
        pickingFromGallery = false;

        // Checks run one at a time: camera first, then READ_EXTERNAL_STORAGE below API 33 or
        // READ_MEDIA_IMAGES from API 33 on. Each grant re-enters this method through
        // onRequestPermissionsResult, which checks the next missing permission, and the capture
        // starts only once all are granted.
        try {
            // When a rationale is due, the request is made only if the user taps OK in the dialog;
            // Cancel ends the flow with no request and no capture.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    showCameraRationale();
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                }
            } else if (Build.VERSION.SDK_INT < 33
                    && ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showStorageRationale();
                } else {
                    requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
                }
            } else if (Build.VERSION.SDK_INT >= 33
                    && ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)) {
                    showMediaRationale();
                } else {
                    requestPermissions(
                        new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                        REQUEST_READ_MEDIA_IMAGES_PERMISSION);
                }
            } else {
                // start the image capture Intent
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Stored in the field because onActivityResult needs this URI when the capture
                // returns.
                imageUri = getOutputUri(MEDIA_TYPE_IMAGE);
                // With EXTRA_OUTPUT the camera writes the image to the file behind imageUri, so
                // onActivityResult uploads from the field rather than from the returned intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        } catch (Exception e) {
            // Any exception in the checks or the URI setup is only printed, and the user gets no
            // message.
            e.printStackTrace();
        }
    }

    /**
     * Entry point for the change-photo button; the dialog it shows leads to either
     * pickImageFromGallery or openCamera.
     */
    private void showPhotoChooser() {
        showImageSourceDialog();
    }

    /**
     * Clears the error markers on every input and hides the birthday error text; called before
     * each save and by clearForm.
     */
    private void clearErrors() {
        firstNameInput.setError(null);
        lastNameInput.setError(null);
        emailInput.setError(null);
        phoneInput.setError(null);
        birthdayButton.setError(null);
        birthdayError.setVisibility(View.GONE);
    }

    /**
     * Empties only the text inputs and their errors, leaving the birthday button text, gender
     * spinner and photo as they are until the next successful onProfileUpdated overwrites them.
     */
    private void clearForm() {
        firstNameInput.setText(null);
        lastNameInput.setText(null);
        emailInput.setText(null);
        phoneInput.setText(null);

        clearErrors();
    }

    /**
     * Sends an empty POST; success goes to onAccountDeleted and failure to onDeleteError, and both
     * begin with showContent.
     */
    private void deleteAccount() {
        ApiClient.postEmpty("account/delete_account",
            this::onAccountDeleted,
            this::onDeleteError);
    }

    /**
     * Maps each item to its note in the same order, so a spinner position is also an index into
     * genderOptions, which saveProfile and findGenderIndex rely on.
     */
    private PaddedStringAdapter createGenderAdapter(ArrayList<SimpleItem> items) {
        List<String> strings = new ArrayList<String>();
        int n = items.size();
        for (int i = 0; i < n; i++) {
            strings.add(items.get(i).note);
        }
        return new PaddedStringAdapter(getActivity(),
            R.layout.spinner_item,
            strings);
    }

    /**
     * Tries to resolve a content URI to a file path through the DATA column. Any failure,
     * including a null path from the cursor, falls back to the URI's own path. A content URI
     * without a readable path (scoped storage, the camera's FileProvider URI) is copied to a
     * cache file.
     */
    private File getPhotoFile() {
        String path;
        File file;
        try {
            path = getRealPathFromUri(getActivity(), imageUri);
            file = new File(path);
        } catch (Exception e) {
            file = new File(imageUri.getPath());
        }
        // Only content URIs are copied; an unreadable file from another scheme is returned as it
        // is and uploaded anyway. canRead is also false when the file does not exist, so a DATA
        // path that is gone triggers the copy too.
        if (!file.canRead() && "content".equals(imageUri.getScheme())) {
            file = copyToCache(imageUri);
        }

        return file;
    }

    private File copyToCache(Uri uri) {
        // The fixed name means each copy overwrites the previous one. On any exception the stack
        // trace is printed and the same File is still returned, whatever it then holds.
        File copy = new File(requireContext().getCacheDir(), "profile_photo.jpg");
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; each pass writes only the n
            // bytes actually read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * The neutral button starts the gallery flow and the positive button the camera flow;
     * dismissing the dialog starts neither. Each button cancels the dialog before starting its
     * flow.
     */
    private void showImageSourceDialog() {
        // setup the alert builder
        androidx.appcompat.app.AlertDialog.Builder builder =
            new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
                R.style.CustomAlertDialogStyle);
        builder.setTitle(R.string.choose_image);

        // add a gallery button
        builder.setNeutralButton(R.string.choose_existing,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    pickImageFromGallery();
                }
            });

        // add a camera button
        builder.setPositiveButton(R.string.take_new_photo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openCamera();
            }
        });

        builder.show();
    }

    /**
     * Builds only the File object, without creating the file, inside a subfolder of the
     * app-specific pictures directory. It returns null when that folder cannot be created or the
     * type is unknown.
     */
    private static File createImageFile(int type) {
        // app-specific pictures folder, shared with the camera app through the FileProvider
        File mediaStorageDir = new File(
            AppContext.getContext().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES),
            "org.example.mallapp");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Logger.log("Camera: failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Builds a FileProvider content URI for the path from createImageFile.
     */
    private static Uri getOutputUri(int type) {
        File file = createImageFile(type);
        return FileProvider.getUriForFile(AppContext.getContext(), "ro.talbetro.bsc.fileprovider", file);
    }

    /**
     * Matches labels case-insensitively and falls back to 0, the placeholder. For example "M"
     * gives 2, while null or an unknown value such as "x" matches nothing and gives 0.
     */
    private int findGenderIndex(ArrayList<SimpleItem> items, String gender) {
        int i, n;

        n = items.size();
        for (i = 0; i < n; i++) {
            if (items.get(i).label.equalsIgnoreCase(gender)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * UiUtils.showError is given the error first; only when it returns false is a generic dialog
     * built. Its text gets the error's simple class name and, when there was a response, its
     * status, so a failure with a 500 response appends the class name followed by " (statusCode:
     * 500)".
     */
    private void showUploadError(VolleyError error) {
        Logger.log(error);

        if (!UiUtils.showError(error)) {
            String details = "";

            if (error != null) {
                details = "\n\n" + error.getClass().getSimpleName();
                if (error.networkResponse != null) {
                    details += " (statusCode: " + String.valueOf(error.networkResponse.statusCode) + ")";
                }
            }

            UiUtils.showDialog(
                getActivity(),
                getString(R.string.upload_errors_title),
                getString(R.string.upload_errors) + details);
        }
    }

    /**
     * On success profile.update(true) reloads the profile, and onProfileUpdated then shows the new
     * photo.
     */
    private void onPhotoUploaded(JSONObject json) {
        if (!UiUtils.showError(json)) {
            profile.update(true);
            UiUtils.showShortToastRes(getActivity(), R.string.profile_image_updated);
        }
    }

    /**
     * showContent runs before the error check so the progress view is hidden on both paths; on an
     * error the method returns with the user still logged in. The cast requires the host activity
     * to be a BaseActivity, and logout runs before the activity is finished.
     */
    private void onAccountDeleted(JSONObject json) {
        Logger.log(json);

        showContent();
        if (UiUtils.showError(json)) return;
        UiUtils.showShortToastRes(getActivity(), R.string.profile_deleted);

        ((BaseActivity) requireActivity()).performLogout();

        requireActivity().finish();
    }

    /**
     * Hides the progress view and passes the network error to UiUtils.showError.
     */
    private void onDeleteError(VolleyError error) {
        showContent();
        UiUtils.showError(error);
    }

    /**
     * Deleting always goes through the confirmation dialog first.
     */
    private void onDeleteClicked(View view) {
        confirmDeleteProfile();
    }

    /**
     * OK handler of the camera rationale dialog; it issues the request with the same code as a
     * direct request, so the answer reaches onRequestPermissionsResult the same way.
     */
    private void onCameraPermissionOk(DialogInterface dialog, int which) {
        requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * OK handler of the storage rationale dialog, re-requesting READ_EXTERNAL_STORAGE with its
     * usual code.
     */
    private void onStoragePermissionOk(DialogInterface dialog, int which) {
        requestPermissions(
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
            REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
    }

    /**
     * OK handler of the media rationale dialog, re-requesting READ_MEDIA_IMAGES with its usual
     * code.
     */
    private void onMediaPermissionOk(DialogInterface dialog, int which) {
        requestPermissions(
            new String[]{Manifest.permission.READ_MEDIA_IMAGES},
            REQUEST_READ_MEDIA_IMAGES_PERMISSION);
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteAccount();
    }

    /**
     * A null or empty photo hides the image view. When Preferences.getFbToken() is non-null, a URL
     * with no "?" gets "?width=400" appended, while one that already has a query is left alone. A
     * failed load is ignored and leaves whatever bitmap was shown.
     */
    private void loadProfilePhoto(String photo) {
        if (profileImage == null) return;

        if (photo == null || photo.isEmpty()) {
            profileImage.setVisibility(View.GONE);
            return;
        }

        if (Preferences.getFbToken() != null && photo.lastIndexOf("?") < 0) {
            photo += "?width=400";
        }
        // shown again when a profile without a photo hid it before
        profileImage.setVisibility(View.VISIBLE);

        ApiClient.getInstance(getActivity())
            .getImageLoader()
            .get(
                photo,
                new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley's ImageLoader can call this right away with a null bitmap when
                        // the image is not cached, which clears the view until a second call
                        // delivers the loaded bitmap.
                        profileImage.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // ignore
                    }
                });
    }

    /**
     * Creates the fragment with its section number in the arguments, the form the framework can
     * recreate.
     */
    public static ProfileEditFragment newInstance(int sectionNumber) {
        ProfileEditFragment fragment = new ProfileEditFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cancel has no listener, so declining closes the dialog without a request and the camera flow
     * stops.
     */
    private void showCameraRationale() {
        Context context = getContext();
        AlertDialog.Builder alertBuilder =
            new AlertDialog.Builder(
                context,
                R.style.CustomAlertDialogStyle);
        alertBuilder.setTitle(R.string.permission_needed);
        alertBuilder.setMessage(R.string.permission_explain_profile_photo_camera);
        alertBuilder.setPositiveButton(android.R.string.ok,
            (dialog, which) -> onCameraPermissionOk(dialog, which));
        alertBuilder.setNegativeButton(android.R.string.cancel, null);
        alertBuilder.show();
    }

    private void showStorageRationale() {
        Context context = requireContext();
        AlertDialog.Builder alertBuilder =
            new AlertDialog.Builder(
                context,
                R.style.CustomAlertDialogStyle);
        alertBuilder.setTitle(R.string.permission_needed);
        alertBuilder.setMessage(R.string.permission_explain_profile_photo_read_external_storage);
        alertBuilder.setPositiveButton(android.R.string.ok,
            (dialog, which) -> onStoragePermissionOk(dialog, which));
        alertBuilder.setNegativeButton(android.R.string.cancel, null);
        alertBuilder.show();
    }

    /**
     * Uses the same explanation text as the storage rationale, because from API 33 on
     * READ_MEDIA_IMAGES serves the same purpose.
     */
    private void showMediaRationale() {
        Context context = requireContext();
        AlertDialog.Builder alertBuilder =
            new AlertDialog.Builder(
                context,
                R.style.CustomAlertDialogStyle);
        alertBuilder.setTitle(R.string.permission_needed);
        alertBuilder.setMessage(R.string.permission_explain_profile_photo_read_external_storage);
        alertBuilder.setPositiveButton(android.R.string.ok,
            (dialog, which) -> onMediaPermissionOk(dialog, which));
        alertBuilder.setNegativeButton(android.R.string.cancel, null);
        alertBuilder.show();
    }

    /**
     * Sends every field each time, including the email even while its input is disabled. No
     * validation happens here, so any field errors come from the server response through
     * UiUtils.showError. Progress stays visible until one of the two callbacks calls showContent.
     */
    private void saveProfile() {
        clearErrors();

        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();
        String email = emailInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String gender = "";

        try {
            // The spinner position indexes genderOptions, so the placeholder at 0 sends "" and an
            // out-of-range position also leaves gender as "".
            int pos = genderSpinner.getSelectedItemPosition();
            if (pos >= 0 && pos < genderOptions.size()) {
                gender = genderOptions.get(pos).label;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        birthdayError.setVisibility(View.GONE);

        showProgress();
        JSONObject json = new JSONObject();
        JsonUtils.putValue(json, "first_name", firstName);
        JsonUtils.putValue(json, "last_name", lastName);
        JsonUtils.putValue(json, "email", email);
        JsonUtils.putValue(json, "phone", phone);
        // birthdayDate is the profile's birthday or the picked date; with neither (null since
        // onCreateView) no birthday is sent, as gender sends "" for none.
        JsonUtils.putValue(json, "birthday", birthdayDate == null ? "" : DateUtils.formatDate(birthdayDate, true));
        JsonUtils.putValue(json, "gender", gender);

        ApiClient.postJson(
            "edit_profile",
            json,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.log(response);

                    showContent();

                    // On success the profile is reloaded with update(true), and onProfileUpdated
                    // repopulates the form from the server's data.
                    if (!UiUtils.showError(response)) {
                        profile.update(true);
                        UiUtils.showShortToastRes(getActivity(), R.string.profile_updated);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showContent();
                    UiUtils.showError(error);
                }
            });
    }

    private void onGenderSelected(int position) {
    }

    /**
     * A static nested class, so the fragment manager can recreate it without an outer instance; it
     * reaches the edit screen only through the static fields and the activity's views.
     */
    public static class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

        /**
         * The dialog's buttons exist only once the dialog is shown, which has happened by the time
         * super.onStart returns, so their colors are set here.
         */
        @Override // DialogFragment
        public void onStart() {
            super.onStart();

            AlertDialog dialog = (DatePickerDialog) getDialog();
            if (getContext() == null || dialog == null) return;

            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(getResources().getColor(R.color.green));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.green));
        }

        /**
         * The initial date comes from AppContext.profile.birthday, not from birthdayDate, so a
         * date picked earlier but not saved is not preselected; an unparsable birthday leaves
         * today's date.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Default to the current date, or to the profile's birthday when set
            final Calendar c = Calendar.getInstance();

            if (AppContext.profile != null &&
                StringUtils.isNotEmpty(AppContext.profile.birthday)) {
                Date d = DateUtils.parseDate(AppContext.profile.birthday);
                if (d != null) {
                    c.setTime(d);
                }
            }

            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so it is
            // passed through unchanged.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Ignores the result if the fragment is detached or the picker was opened from a view
            // other than the birthday button.
            if (getActivity() == null || selectedViewId != R.id.birthday_date_picker_btn) return;

            // The picked day is kept at noon UTC, so the UTC formatting shows and sends that day.
            Calendar picked = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            picked.set(year, month, day, 12, 0, 0);
            birthdayDate = picked.getTime();
            ((Button) getActivity().findViewById(R.id.birthday_date_picker_btn))
                .setText(DateUtils.formatDayMonthYear(birthdayDate));
        }
    }

    /**
     * The three checks are independent, and a cancelled or failed result does nothing. For a
     * gallery pick the returned URI replaces imageUri before upload, while a capture uploads the
     * URI that openCamera stored. super is called for every request code.
     */
    @Override // BaseContentFragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // an image was picked from the gallery
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Logger.log("Image selected");
            Logger.log(imageUri = data.getData());
            uploadPhoto();
        }

        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Image captured and saved to fileUri specified in the Intent
                Logger.log("Image saved");
                Logger.log(imageUri);
                uploadPhoto();
            }
        }

        if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Video captured and saved to fileUri specified in the Intent
                Logger.log("Video saved");
                Logger.log(imageUri);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the views and buttons and creates the Profile with this fragment as its listener.
     * Loading the data is left to logScreenView. The email input starts disabled, and
     * onProfileUpdated enables it only when the loaded email is empty.
     */
    @Override // BaseContentFragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        getActivity().setTitle(R.string.edit_profile);

        TextView versionView = rootView.findViewById(R.id.version);
        versionView.setText(
            getString(R.string.version_full, "2.7.19", 6163));

        progressView = rootView.findViewById(R.id.content_progress);

        changePhotoButton = rootView.findViewById(R.id.change_photo_btn);
        saveButton = rootView.findViewById(R.id.save_btn);
        deleteButton = rootView.findViewById(R.id.delete_btn);
        changePhotoButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        firstNameInput = rootView.findViewById(R.id.firstname);
        lastNameInput = rootView.findViewById(R.id.lastname);
        emailInput = rootView.findViewById(R.id.email);
        emailInput.setEnabled(false);
        phoneInput = rootView.findViewById(R.id.phone);
        birthdayError = rootView.findViewById(R.id.birthday_error);
        birthdayButton = rootView.findViewById(R.id.birthday_date_picker_btn);
        birthdayButton.setOnClickListener(this);
        // A new screen starts with no date, so another profile's birthday is not kept.
        birthdayDate = null;
        profileImage = rootView.findViewById(R.id.profile_image);
        userIdView = rootView.findViewById(R.id.user_id);

        genderSpinner = rootView.findViewById(R.id.gender);
        genderSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view,
                                           final int position, long id) {
                    onGenderSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

        profile = new Profile();
        profile.setListener(this);

        return rootView;
    }

    /**
     * Queries the DATA column of the URI. A null cursor, a missing column or an empty result makes
     * it throw, and a null column value is returned as null, so callers must expect both. The
     * catch closes the cursor before rethrowing, and since the try block throws only unchecked
     * exceptions, the method needs no throws clause.
     */
    public String getRealPathFromUri(final Context context, final Uri uri) {

        Cursor cursor = null;
        String result;
        try {
            String[] projection = new String[] { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        } catch(Throwable t) {
            if (cursor != null) cursor.close();
            throw t;
        }

        cursor.close();

        return result;
    }

    /**
     * All three codes share one branch: a grant re-runs the flow named by pickingFromGallery,
     * which then checks the next missing permission, and a denial shows a toast. An empty
     * grantResults, as from an interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Context context = getContext();

        Logger.log("permissions");
        Logger.log(permissions);
        Logger.log("grantResults");
        Logger.log(grantResults);

        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
            case REQUEST_READ_EXTERNAL_STORAGE_PERMISSION:
            case REQUEST_READ_MEDIA_IMAGES_PERMISSION: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pickingFromGallery) {
                        pickImageFromGallery();
                    } else {
                        openCamera();
                    }
                } else {
                    Toast.makeText(
                        context,
                        R.string.permission_not_granted,
                        Toast.LENGTH_LONG)
                        .show();
                }

                break;
            }

        }
    }

    /**
     * Stores the view id before showing the dialog, so onDateSet can tell which view opened it;
     * the dialog is shown through the activity's fragment manager under the tag "datePicker".
     */
    public void showDatePicker(View view) {
        selectedViewId = view.getId();
        if (getActivity() != null) {
            DialogFragment newFragment = new DatePickerFragment();
            newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Ends a request: hides the progress view and enables the photo and save buttons again; the
     * delete button is not toggled.
     */
    @Override // BaseContentFragment
    public void showContent() {
        progressView.setVisibility(View.GONE);
        changePhotoButton.setEnabled(true);
        saveButton.setEnabled(true);
    }

    /**
     * Starts a request: shows the progress view and disables the photo and save buttons, so a
     * second save or upload cannot start until showContent runs.
     */
    @Override // BaseContentFragment
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        changePhotoButton.setEnabled(false);
        saveButton.setEnabled(false);
    }

    /**
     * After the base logging it empties the form and reloads the profile, so each logged view of
     * this screen shows freshly loaded data.
     */
    @Override
    public void logScreenView() {
        super.logScreenView();
        clearForm();
        refreshProfile();
    }

    /**
     * Routes the photo, save and birthday clicks; the delete button has its own listener and never
     * reaches this switch.
     */
    @Override // View.OnClickListener
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_photo_btn:
                showPhotoChooser();
                break;

            case R.id.save_btn:
                saveProfile();
                break;

            case R.id.birthday_date_picker_btn:
                showDatePicker(view);
                break;
        }
    }

    /**
     * showContent runs even on failure or when detached, so progress never stays visible; isAdded
     * guards the view updates. An email once enabled stays enabled until onCreateView runs again.
     * A birthday that does not parse leaves both birthdayDate and the button text unchanged, and
     * the gender adapter is rebuilt on each successful call.
     */
    @Override // Profile.ProfileListener
    public void onProfileUpdated(boolean success) {
        showContent();

        if (isAdded() && success) {
            loadProfilePhoto(profile.photo);

            firstNameInput.setText(profile.firstName);
            lastNameInput.setText(profile.lastName);
            emailInput.setText(profile.email);
            if (ListItem.isEmptyValue(profile.email)) {
                emailInput.setEnabled(true);
            }
            phoneInput.setText(profile.phone);
            userIdView.setText(profile.userId);

            Date parsedBirthday = DateUtils.parseDate(profile.birthday);
            if (parsedBirthday != null) {
                birthdayDate = parsedBirthday;
                birthdayButton.setText(profile.birthday);
            }

            loadGenderOptions();
            genderSpinner.setAdapter(createGenderAdapter(genderOptions));
            genderSpinner.setSelection(findGenderIndex(genderOptions, profile.gender));
        }
    }

    /**
     * The gallery needs no camera permission, only the read permission matching the API level. The
     * flag makes onRequestPermissionsResult retry this method after a grant.
     */
    private void pickImageFromGallery() {
        // The flag is set before the checks, so a grant that arrives later resumes the gallery
        // flow and not the camera flow.
        pickingFromGallery = true;

        try {
            if (Build.VERSION.SDK_INT < 33 &&
                ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showStorageRationale();
                } else {
                    requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
                }
            } else if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)) {
                    showMediaRationale();
                } else {
                    requestPermissions(
                        new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                        REQUEST_READ_MEDIA_IMAGES_PERMISSION);
                }
            } else {
                // A successful pick returns the chosen image's URI in the result intent, which
                // onActivityResult reads.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("image/*");
                startActivityForResult(galleryIntent, PICK_IMAGE_REQUEST_CODE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress stays visible until onProfileUpdated calls showContent.
     */
    private void refreshProfile() {
        showProgress();
        profile.update();
    }

    /**
     * The file is resolved, including any cache copy, on the calling thread before the request
     * starts. It is sent under the multipart key "photo" with no other parameters, and on success
     * onPhotoUploaded reloads the profile.
     */
    private void uploadPhoto() {
        File photo = getPhotoFile();
        HashMap<String, File> files = new HashMap<>();

        showProgress();

        files.put("photo", photo);
        ApiClient.postMultipart(
            "edit_profile_photo",
            null,
            files,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    showContent();
                    Logger.log(response);

                    if (!UiUtils.showError(response)) {
                        onPhotoUploaded(response);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showContent();
                    showUploadError(error);
                }
            });
    }

    /**
     * The dialog cannot be cancelled, so Back or a touch outside does not close it; only No, which
     * does nothing, or Yes, which calls deleteAccount, closes it.
     */
    private void confirmDeleteProfile() {
        androidx.appcompat.app.AlertDialog.Builder builder =
            new androidx.appcompat.app.AlertDialog.Builder(requireActivity(),
                R.style.CustomAlertDialogStyle);
        builder.setTitle(R.string.confirm_delete_profile)
            .setCancelable(false /* cancelable */)
            .setMessage(R.string.are_you_sure_delete_profile)
            .setNegativeButton(
                R.string.q_no,
                null)
            .setPositiveButton(
                R.string.q_yes,
                (dialog, which) -> onDeleteConfirmed(dialog, which));
        builder.show();
    }
}
