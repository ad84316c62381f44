/*
 * Drives a receipt-scanning screen. It launches the camera to write a photo into a file it
 * creates, then shows that photo in a crop view. The crop is written back over the same file,
 * which is then uploaded as the multipart part "image" to "upload_receipt". The server's reply
 * fills the points panel: zero points shows the reply's message as a warning, and any other value
 * shows the points plus a dispute option that posts the returned receipt id. imageUri and
 * imagePath are set together when a capture starts, and the loading, cropping and upload steps all
 * read them. Both the permission request and the camera launch use request code 1.
 */
package app.fragments;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.core.AppContext;
import app.core.Preferences;
import org.apache.commons.lang3.StringUtils;
import app.util2.BitmapUtils;
import app.util2.JsonUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import ro.talbetro.bsc.ListAllActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.ScanReceiptTutorialActivity;
import ro.talbetro.bsc.WebViewActivity;

/**
 * One instance handles clicks for all seven views wired in onCreateView, and it also receives crop
 * results, because onCreateView registers it on the crop view.
 */
public class ScanReceiptFragment extends BaseContentFragment implements View.OnClickListener, CropImageView.OnCropImageCompleteListener {
    /**
     * Set to false the first time onResume launches the camera and never set back to true here, so
     * the camera opens automatically at most once per fragment instance.
     */
    private boolean autoStartScan = true;
    private String pendingImageName = null;

    View imagePanel, imageActionButtonsPanel, pointsPanel;
    CropImageView cropImageView;
    Button cancelButton, retryButton, confirmButton,
            newScanButton, pointsHistoryButton, pointsAllocationButton;
    TextView scanWarning, pointsText;
    View scanOkPanel;

    ConstraintLayout disputeLayout;
    /**
     * Content URI that FileProvider gives for the current photo file. It stays null until
     * startCamera creates a file, and onResume treats null as meaning no capture has been started
     * yet.
     */
    Uri imageUri;
    /**
     * Absolute path of the same file that imageUri points to. It is set by createImageFile, and
     * the bitmap loader and getImageFile read it.
     */
    String imagePath;
    /**
     * Taken from an upload or dispute reply that reports points, and sent back by disputeReceipt.
     * It stays 0 until such a reply arrives.
     */
    long receiptId;

    /**
     * Both parameters are unused. The request uses code 1, the same as the direct request in
     * startCamera, so onRequestPermissionsResult handles both paths alike.
     */
    private void requestCameraPermission(DialogInterface dialog, int button) {
        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);
    }

    /**
     * Builds the fragment with its section number stored in the arguments bundle under
     * "section_number".
     */
    public static ScanReceiptFragment newInstance(int sectionNumber) {
        ScanReceiptFragment fragment = new ScanReceiptFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("section_number", sectionNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shown only when the system reports that a rationale is due. OK repeats the permission
     * request, while Cancel does nothing, so the camera stays closed until the user starts a scan
     * again.
     */
    private void showPermissionExplanation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(),
                R.style.CustomAlertDialogStyle);
        builder.setTitle(R.string.permission_needed);
        builder.setMessage(R.string.permission_explain_receipt_camera);
        builder.setPositiveButton(android.R.string.ok, (dialog, button) -> requestCameraPermission(dialog, button));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Switches to the capture layout before launching the camera. If the permission is missing,
     * startCamera asks for it instead, and the capture layout stays shown.
     */
    private void showNewScan() {
        imagePanel.setVisibility(View.VISIBLE);
        imageActionButtonsPanel.setVisibility(View.VISIBLE);
        pointsPanel.setVisibility(View.GONE);
        startCamera();
    }

    /**
     * Decodes a scaled bitmap of the captured photo from the URI and path. A null bitmap or an
     * IOException shows the generic scan error, and the crop view keeps whatever it showed before.
     */
    private void loadCapturedImage() {

        Context ctx = getContext();
        if (ctx == null) return;

        try {
            Bitmap bitmap = BitmapUtils.loadScaledBitmap(ctx, imageUri, imagePath);
            if (bitmap == null) {
                UiUtils.showAppAlert(ctx, getString(R.string.scan_errors));
                return;
            }
            cropImageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "Error while handling image.", e);
            UiUtils.showAppAlert(ctx, getString(R.string.scan_errors));
        }
    }

    /**
     * The target URL is passed through the shared AppContext.extras map under "url", built as the
     * base URL plus "discounts/" plus the current language.
     */
    private void openDiscounts() {
        AppContext.extras.put("url", ApiClient.getBaseUrl() + "discounts/" + Preferences.getLanguage());
        startActivity(new Intent(getActivity(), WebViewActivity.class));
    }

    private void openPointsHistory() {
        // Shared scope is set before the activity starts, so the list screen can read which list
        // to show.
        AppContext.scope = AppContext.Scope.LIST_SHOW_POINTS;
        startActivity(new Intent(getActivity(), ListAllActivity.class));
    }

    private void uploadReceipt(File file) {
        // The progress view shown here is hidden by showContent in both the success and the error
        // callback.
        this.showProgress();

        HashMap<String, File> files = new HashMap<>();
        files.put("image", file);

        ApiClient.postMultipart("upload_receipt", null, files,
                response -> this.onUploadResponse(response),
                error -> this.onUploadError(error));
    }

    private void closeScreen() {
        getActivity().finish();
    }

    /**
     * If the URI or the crop view is missing, or the crop yields nothing, a fresh capture starts
     * instead. The crop computed in this check is not reused; the saved crop arrives later through
     * onCropImageComplete.
     */
    private void confirmScan() {
        if (imageUri == null || cropImageView == null || cropImageView.getCroppedImage() == null) {
            Logger.log("confirmScan: fileUri or imageView null");
            showNewScan();
            return;
        }
        // Writes the cropped image asynchronously over the photo file behind imageUri. The upload
        // starts only when onCropImageComplete reports the result.
        cropImageView.saveCroppedImageAsync(imageUri);
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        Logger.log(imageUri);
        // The upload sends the file at imagePath. If that file is gone, or the crop could not be
        // written over it, the user is sent back to a new capture.
        File file = getImageFile();
        if (!file.exists() || !result.isSuccessful()) {
            Logger.log("confirmScan: file null or doesn't exists");
            showNewScan();
            return;
        }
        uploadReceipt(file);
    }

    /**
     * Posts the session token as "uuid" and the receipt id as text, so 4521 is sent as "4521",
     * with no files. The reply is handled like an upload reply and can replace the points panel.
     */
    private void disputeReceipt() {
        showProgress();

        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", Preferences.getSessionToken());
        params.put("receipt_id", receiptId + "");

        ApiClient.postMultipart("receipts/dispute", params, null,
                response -> this.onDisputeResponse(response),
                error -> this.onDisputeError(error));
    }

    private File getImageFile() {
        try {
            return new File(imagePath);
        } catch (Exception ex) {

            return new File(imagePath);
        }
    }

    /**
     * The prefix is "JPEG_" plus a second-resolution timestamp plus "_". createTempFile adds
     * random digits and ".jpg", so two captures in the same second still get distinct files in the
     * app's external pictures directory.
     */
    private File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Recording the path here is a side effect that startCamera relies on, since it pairs this
        // path with the URI it derives next.
        imagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Checks the camera permission first. Without it, the method only asks for the permission and
     * returns, and a grant brings control back here through onRequestPermissionsResult.
     */
    private void startCamera() {
        Context ctx = getContext();
        if (ctx == null) return;

        if (ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                showPermissionExplanation();
            } else {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);
            }
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // From API 30 on, this flag keeps the capture intent from resolving to a browser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);

        File photoFile;
        try {
            photoFile = createImageFile();
            // The authority must match the FileProvider declared for the app. Because EXTRA_OUTPUT
            // is set, the camera writes the full photo to this URI, and onActivityResult reads the
            // file rather than the returned intent.
            imageUri = FileProvider.getUriForFile(requireActivity(), "ro.talbetro.bsc.fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(takePictureIntent, 1);
        } catch (ActivityNotFoundException | IOException ex) {
            Log.e(this.getClass().getSimpleName(), "Error while starting the camera.", ex);
        }
    }

    /**
     * When UiUtils.showError returns true, the error has already been shown. Otherwise a dialog
     * appends the error type and any status, for example "ServerError (statusCode: 500)" after a
     * blank line, and it appears only while the fragment is attached.
     */
    private void showError(VolleyError error) {
        Logger.log(error);
        if (UiUtils.showError(error)) {
            return;
        }

        String errorStr = "";
        if (error != null) {
            errorStr = "\n\n" + error.getClass().getSimpleName();
            if (error.networkResponse != null) {
                errorStr += " (statusCode: " + error.networkResponse.statusCode + ")";
            }
        }

        if (isAdded()) {
            UiUtils.showDialog(getActivity(), getString(R.string.upload_errors_title), getString(R.string.upload_errors) + errorStr);
        }
    }

    /**
     * The request code is not checked, so any RESULT_OK loads the photo from the file. A cancelled
     * capture leaves the crop view unchanged, and result 204 is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) return;

        if (resultCode == Activity.RESULT_OK) {
            loadCapturedImage();
        }

        if (resultCode == 204) {
            Log.e(this.getClass().getSimpleName(), "Error getting result image.");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_receipt, container, false);

        // contentView and progressView are the base-class fields that showProgress and showContent
        // toggle.
        contentView = view.findViewById(R.id.content_panel);
        progressView = view.findViewById(R.id.content_progress);
        imagePanel = view.findViewById(R.id.image_panel);
        imageActionButtonsPanel = view.findViewById(R.id.image_action_buttons_panel);
        pointsPanel = view.findViewById(R.id.points_panel);

        cancelButton = view.findViewById(R.id.cancel_btn);
        retryButton = view.findViewById(R.id.retry_btn);
        confirmButton = view.findViewById(R.id.confirm_btn);
        newScanButton = view.findViewById(R.id.new_scan_btn);
        pointsHistoryButton = view.findViewById(R.id.points_history_btn);
        pointsAllocationButton = view.findViewById(R.id.points_allocation_btn);
        disputeLayout = view.findViewById(R.id.cl_dispute);

        cropImageView = view.findViewById(R.id.image);
        cropImageView.setOnCropImageCompleteListener(this);
        scanWarning = view.findViewById(R.id.scan_warning);
        scanOkPanel = view.findViewById(R.id.scan_ok);
        pointsText = view.findViewById(R.id.points);

        cancelButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        newScanButton.setOnClickListener(this);
        pointsHistoryButton.setOnClickListener(this);
        pointsAllocationButton.setOnClickListener(this);
        disputeLayout.setOnClickListener(this);

        // The screen starts in the capture layout; showScanResult reveals the points panel later.
        pointsPanel.setVisibility(View.GONE);

        return view;
    }

    /**
     * Request code 1 comes from both permission paths. An empty grantResults array, as with an
     * interrupted request, counts as a denial and shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Context ctx = getContext();
        Logger.log("permissions");
        Logger.log(permissions);
        Logger.log("grantResults");
        Logger.log(grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(ctx, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Until the tutorial has been shown, only the tutorial opens. autoStartScan stays true, so
        // the camera starts on a later onResume call once the tutorial is done.
        if (!Preferences.isScanTutorialShown()){
            startActivity(new Intent(getActivity(), ScanReceiptTutorialActivity.class));
            return;
        }
        // The camera opens automatically only once, and only while no image exists. Later onResume
        // calls, such as on return from the camera, do not relaunch it.
        if(imageUri == null && autoStartScan) {
            autoStartScan = false;
            showNewScan();
        }


    }

    @Override
    public void showContent() {
        // Only the progress overlay is hidden; the content panels keep whatever visibility the
        // caller set.
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
    }

    /**
     * Dispatches on view id. Retry and new scan both start a fresh capture, and the dispute area
     * posts the current receiptId.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        int id = view.getId();
        if(id == R.id.cancel_btn) {
            closeScreen();
        } else if(id == R.id.retry_btn) {
            showNewScan();
        } else if(id == R.id.confirm_btn) {
            confirmScan();
        } else if(id == R.id.new_scan_btn) {
            showNewScan();
        } else if (id == R.id.points_history_btn) {
            openPointsHistory();
        } else if (id == R.id.points_allocation_btn) {
            openDiscounts();
        } else if (id == R.id.cl_dispute) {
            disputeReceipt();
        }
    }

    private void onUploadResponse(JSONObject response) {
        showContent();
        Logger.log(response);
        // A true result means the reply carried an error that has already been shown, so the
        // points panel updates only when it returns false.
        if (!UiUtils.showError(response)) {
            showScanResult(response);
        }
    }

    private void onUploadError(VolleyError error) {
        showContent();
        showError(error);
    }

    private void onDisputeResponse(JSONObject response) {
        showContent();
        Logger.log(response);
        // A dispute reply goes through the same result display as an upload reply.
        if (!UiUtils.showError(response)) {
            showScanResult(response);
        }
    }

    private void onDisputeError(VolleyError error) {
        showContent();
        showError(error);
    }

    private void showScanResult(JSONObject response) {
        if (response == null) {
            return;
        }

        int points = JsonUtils.getInt(response, "points");
        String message = JsonUtils.getString(response, "message");

        // Messages shorter than two characters, such as "" or "x", are replaced by the generic
        // scan error text.
        if (StringUtils.isEmpty(message) || message.length() < 2) {
            message = getString(R.string.scan_errors);
        }

        // With zero points, the message appears as a warning and the dispute option is hidden.
        // Otherwise the points count is shown, the message is not used, and disputing becomes
        // available.
        if (points == 0) {
            disputeLayout.setVisibility(View.GONE);
            imagePanel.setVisibility(View.GONE);
            pointsPanel.setVisibility(View.VISIBLE);
            scanWarning.setVisibility(View.VISIBLE);
            scanWarning.setText(message);
            scanOkPanel.setVisibility(View.GONE);
        } else {
            // The receipt id is updated only in this branch, so a zero-points reply keeps the id
            // from any earlier reply.
            receiptId = JsonUtils.getInt(response, "receipt_id");
            disputeLayout.setVisibility(View.VISIBLE);
            imagePanel.setVisibility(View.GONE);
            pointsPanel.setVisibility(View.VISIBLE);
            scanWarning.setVisibility(View.GONE);
            scanWarning.setText("");
            scanOkPanel.setVisibility(View.VISIBLE);
            pointsText.setText(String.valueOf(points));
        }
    }
}
