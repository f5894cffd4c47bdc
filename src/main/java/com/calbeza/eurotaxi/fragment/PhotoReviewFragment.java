/*
 * Handles one photo through capture, review and save using two paths: photoPath for the photo
 * already kept, and capturedPath for the resized capture not yet saved. showPhoto prefers
 * capturedPath and enables save only while one exists. The flow is takePhoto, then
 * onActivityResult, processCapture and showCapture; after that, savePhoto or handleBack clears
 * capturedPath. Subclasses bind the four views and then call setupViews, and may override
 * processCapture and showCapture to move the file work to another thread and back. The listener is
 * told when loading starts or ends and when a photo is saved.
 */
package com.calbeza.eurotaxi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.imagecache.ImageCache;
import com.calbeza.eurotaxi.utils.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Shows the photo of one photo type and lets the driver replace it: the camera writes into
 * temp_images, the capture is resized to "<photoTypeId>.jpg" and shown; save moves it to
 * photoReportImages and reports it to the listener, back drops it.
 */
public abstract class PhotoReviewFragment extends Fragment {

    public static final String TAG = PhotoReviewFragment.class.getCanonicalName();

    /**
     * onActivityResult uses this code to pick out the camera's answer.
     */
    static final int REQUEST_CAPTURE = 1;
    /**
     * Every capture is requested under this one file name.
     */
    static final String CAPTURE_FILE = "capture.jpg";
    /**
     * Must match a FileProvider authority declared for the app, or getUriForFile throws.
     */
    static final String FILE_PROVIDER_AUTHORITY = "com.calbeza.ataxi.fileprovider";

    /**
     * In PhotoReviewFragmentImpl, both callbacks are made on the UI thread.
     */
    public interface PhotoReviewListener {
        void onPhotoSaved(String photoTypeId, String localPath);

        void onLoadingChanged(boolean loading);
    }

    ImageView photoImageView;
    Button takePhotoButton;
    Button savePhotoButton;
    ProgressBar progressBar;

    /**
     * Until setPhotoPath is called, showPhoto shows the placeholder.
     */
    String photoPath = "";
    /**
     * Names the resized file "<photoTypeId>.jpg". It must be set before a capture is processed,
     * saved or dropped.
     */
    String photoTypeId;
    /** The resized capture not saved yet, or null. */
    String capturedPath;
    PhotoReviewListener listener;

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setPhotoTypeId(String photoTypeId) {
        this.photoTypeId = photoTypeId;
    }

    public void setListener(PhotoReviewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across recreation, so a capture still being resized reaches the new activity.
        setRetainInstance(true);
        // Used when the fragment is rebuilt from saved state; a retained instance keeps its fields
        // without this step.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath");
            photoTypeId = savedInstanceState.getString("photoTypeId");
            capturedPath = savedInstanceState.getString("capturedPath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", photoPath);
        outState.putString("photoTypeId", photoTypeId);
        outState.putString("capturedPath", capturedPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_review_fragment, container, false);
    }

    /**
     * Runs once the views are bound.
     */
    void setupViews() {
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });
        savePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePhoto();
            }
        });
        showPhoto();
    }

    void showPhoto() {
        String path = capturedPath != null ? capturedPath : photoPath;
        // Save is offered only for a new capture, never for the photo already kept.
        savePhotoButton.setEnabled(capturedPath != null);
        // A path starting with "/" is loaded as a File, and any other string is passed to Glide as
        // it is. A null or empty path shows the placeholder.
        if (path == null || path.isEmpty()) {
            photoImageView.setImageResource(R.drawable.ic_photo_placeholder);
        } else {
            // A capture reuses its file name: the file's time tells a new one from the last.
            Glide.with(getContext().getApplicationContext()).load(path.startsWith("/") ? new File(path) : path)
                    .signature(new StringSignature(String.valueOf(new File(path).lastModified())))
                    .placeholder(R.drawable.ic_photo_placeholder).into(photoImageView);
        }
    }

    void takePhoto() {
        try {
            // If the file cannot be created, the camera is not started and the failure is only
            // logged.
            File file = ImageCache.getInstance(ImageCache.CacheFolder.temp_images).createFile(getContext(), CAPTURE_FILE);
            Uri uri = FileProvider.getUriForFile(getContext(), FILE_PROVIDER_AUTHORITY, file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full image to this file, so onActivityResult
            // reads no image from the returned data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write through the FileProvider URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (IOException e) {
            Logger.warn(TAG, "No file for the camera", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture leaves capturedPath and the shown photo as they were.
        if (requestCode == REQUEST_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Loading is shown first, which disables the take button so a second capture cannot
            // start during processing.
            setLoading(true);
            processCapture();
        }
    }

    /**
     * Resizes the capture to "<photoTypeId>.jpg" in temp_images; reads and writes files.
     */
    void processCapture() {
        ImageCache tempCache = ImageCache.getInstance(ImageCache.CacheFolder.temp_images);
        // Reads CAPTURE_FILE and writes the resized copy under the photo type's name.
        tempCache.compressImage(getContext(), CAPTURE_FILE, photoTypeId + ".jpg");
        File resized = new File(tempCache.getFilePath(getContext(), photoTypeId + ".jpg"));
        // A missing output gives null. showCapture then falls back to the kept photo, with save
        // disabled.
        showCapture(resized.exists() ? resized.getAbsolutePath() : null);
    }

    void showCapture(String resizedPath) {
        capturedPath = resizedPath;
        setLoading(false);
        showPhoto();
    }

    void savePhoto() {
        if (capturedPath == null) {
            return;
        }
        // savedPath may be null, and then the listener is not told.
        String savedPath = ImageCache.getInstance(ImageCache.CacheFolder.temp_images)
                .copyToFolder(getContext(), photoTypeId + ".jpg", ImageCache.CacheFolder.photoReportImages);
        // Cleared whether or not the copy gave a path.
        capturedPath = null;
        if (savedPath != null && listener != null) {
            listener.onPhotoSaved(photoTypeId, savedPath);
        }
    }

    void setLoading(boolean loading) {
        // Only the take button is toggled here; the save button's state is set by showPhoto.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        takePhotoButton.setEnabled(!loading);
        if (listener != null) {
            listener.onLoadingChanged(loading);
        }
    }

    /**
     * True while an unsaved capture is shown.
     */
    public boolean canHandleBack() {
        // Lets the host send a back press here only while a capture is waiting to be saved.
        return capturedPath != null;
    }

    /**
     * Drops the unsaved capture and shows the photo again.
     */
    public void handleBack() {
        // Deletes the resized file, then clears capturedPath so showPhoto returns to the kept
        // photo and disables save.
        ImageCache.getInstance(ImageCache.CacheFolder.temp_images).deleteFile(getContext(), photoTypeId + ".jpg");
        capturedPath = null;
        showPhoto();
    }
}
