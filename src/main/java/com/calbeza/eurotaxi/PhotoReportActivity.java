/*
 * Lets the user attach a photo for each photo type of the pending report reasons and then upload
 * them. Tapping a row opens a PhotoReviewFragment for that type. When the fragment reports a saved
 * photo, onPhotoSaved records the local path on the type and in AppStorage and refreshes the row.
 * startSending uploads one reason at a time, removing each from the store once it is sent. It
 * finishes with RESULT_OK when none remain, or shows an error dialog at the first failure. The
 * loading flag blocks taps and back presses while work is in progress. The views,
 * reportReasonStore and uploadConnector are never assigned in this class, and onCreate and
 * setupViews need them set.
 */
package com.calbeza.eurotaxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.adapter.ReportReasonAdapter;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.fragment.PhotoReviewFragment;
import com.calbeza.eurotaxi.fragment.PhotoReviewFragmentImpl;
import com.calbeza.eurotaxi.imagecache.ImageCache;
import com.calbeza.eurotaxi.model.PhotoType;
import com.calbeza.eurotaxi.model.ReportReason;
import com.calbeza.eurotaxi.orderlist.ItemClickListener;
import com.calbeza.eurotaxi.utils.AppStorage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;

public class PhotoReportActivity extends AppCompatActivity implements PhotoReviewFragment.PhotoReviewListener {

    Button submitButton;

    RecyclerView recyclerView;

    ProgressBar progressBar;

    ReportReasonStore reportReasonStore;

    ConnectionManager uploadConnector;

    private ReportReasonAdapter reasonAdapter;
    private boolean loading = false;
    /**
     * Adapter position of the row whose photo is under review, or -1 when there is none. It is
     * saved across recreation so that row can be refreshed after the photo is saved.
     */
    private int processingPosition = -1;

    protected void setupViews() {
        setLoading(false);

        // Submit stays disabled until every photo type has a local path.
        submitButton.setEnabled(allPhotosAttached());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(reasonAdapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // While a fragment is on the back stack, up acts as back so the photo review can close.
        // Otherwise the activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            onBackPressed();
            return false;
        } else {
            finish();
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        reasonAdapter = new ReportReasonAdapter();
        String serverUrl = uploadConnector.getServerUrl();
        if (serverUrl != null) {
            reasonAdapter.setServerUrl(serverUrl);
        }
        reasonAdapter.setReportReasons(reportReasonStore.getReportReasons());

        reasonAdapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int adapterPosition, int groupPosition, int childPosition) {
                // Taps are ignored while loading.
                if (loading)
                    return;

                // This is set before the null checks, so a tap that finds no reason or type still
                // records its position.
                processingPosition = adapterPosition;

                // groupPosition indexes the reasons and childPosition indexes that reason's photo
                // types. An out-of-range group index makes the ArrayList throw rather than return
                // null.
                ReportReason reason = reportReasonStore.getReportReasons().get(groupPosition);
                if (reason == null)
                    return;

                PhotoType type = reason.getPhotoTypeList().get(childPosition);
                if (type == null)
                    return;

                openPhotoReview(type);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With nothing left to report, the activity finishes, and refreshAdapter still runs while
        // it is finishing.
        if (reportReasonStore.getReportReasons().isEmpty()) {
            finish();
        }
        refreshAdapter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isLoading", loading);
        outState.putInt("photoInProcessingPosition", processingPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores loading through onLoadingChanged, which sets the flag without touching the
        // progress bar.
        onLoadingChanged(savedInstanceState.getBoolean("isLoading", false));
        processingPosition = savedInstanceState.getInt("photoInProcessingPosition");
        // Reattaches this activity as the listener of the review fragment, which the fragment
        // manager recreated and which is found by its tag.
        if (processingPosition >= 0) {
            PhotoReviewFragment fragment = (PhotoReviewFragment) getSupportFragmentManager().findFragmentByTag(PhotoReviewFragment.TAG);
            if (fragment != null) {
                fragment.setListener(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (loading)
            return;

        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        int backStackIndex = backStackCount - 1;
        String fragmentTag = null;

        if (backStackIndex >= 0)
            fragmentTag = getSupportFragmentManager().getBackStackEntryAt(backStackIndex).getName();

        // The review counts as on top only when the newest back stack entry carries its tag.
        boolean photoReviewShowed = backStackCount != 0 && fragmentTag != null && fragmentTag.equals(PhotoReviewFragment.TAG);

        PhotoReviewFragment fragment = (PhotoReviewFragment) getSupportFragmentManager().findFragmentByTag(PhotoReviewFragment.TAG);

        // The fragment may use back for its own inner state, and only in that case does the
        // activity skip its own handling.
        if (photoReviewShowed && fragment != null && fragment.canHandleBack()) {
            fragment.handleBack();
            return;
        }

        // Leaving the single review entry restores the report title. Backing out with no entries
        // marks the activity as canceled.
        if (backStackCount == 1) {
            getSupportActionBar().setTitle(R.string.photo_report);
        }
        if (backStackCount == 0) {
            setResult(RESULT_CANCELED, new Intent());
        }

        super.onBackPressed();
    }

    private void openPhotoReview(PhotoType photoType) {
        // A local photo wins. Otherwise the remote path is used, prefixed with the server URL when
        // both exist: server URL S and remote path R give S followed by R. With no remote path,
        // the fragment gets an empty string.
        String photoPath = photoType.getLocalPath();
        if (photoPath == null || photoPath.isEmpty()) {
            photoPath = "";
            String remotePath = photoType.getRemotePath();
            if (remotePath != null) {
                photoPath += remotePath;
            }
            String link = uploadConnector.getServerUrl();
            if (link != null && !photoPath.isEmpty()) {
                photoPath = link + photoPath;
            }
        }

        PhotoReviewFragment fragment = new PhotoReviewFragmentImpl();
        fragment.setPhotoPath(photoPath);
        fragment.setPhotoTypeId(photoType.getId());
        fragment.setListener(this);

        // Added rather than replaced, and put on the back stack under the tag that onBackPressed
        // and onRestoreInstanceState look for.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.photo_review_layout, fragment, PhotoReviewFragment.TAG)
                .addToBackStack(PhotoReviewFragment.TAG).commit();

        getSupportActionBar().setTitle(photoType.getName());
    }

    private void setLoading(boolean newState) {
        loading = newState;
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    protected void startSending() {
        setLoading(true);
        sendPendingPhotos();
    }

    /**
     * Runs on the calling thread and uses each upload's return value directly, so every upload
     * finishes before the loop goes on.
     */
    protected void sendPendingPhotos() {
        ArrayList<ReportReason> reportReasons = reportReasonStore.getReportReasons();

        // Always takes the first reason and removes it after a successful upload. The loop
        // therefore ends when the list is empty, or returns at the first failure, and reasons
        // already sent stay removed.
        while (!reportReasons.isEmpty()) {
            ReportReason reportReason = reportReasons.get(0);

            // Get the cached photos
            ImageCache imageCache = ImageCache.getInstance(ImageCache.CacheFolder.photoReportImages);
            Map<String, FileSystemResource> resources = new HashMap<>();
            for (PhotoType photoType : reportReason.getPhotoTypeList()) {
                // Files are looked up in the photo report cache by type id plus .jpg, whatever
                // local path is stored on the type.
                String tempPath = imageCache.getFilePath(PhotoReportActivity.this, photoType.getId() + ".jpg");
                FileSystemResource resource = new FileSystemResource( tempPath );
                resources.put(photoType.getId(), resource);
            }

            // A null result means the upload or its response failed. The remaining reasons stay in
            // the store, so a later send starts again with the one that failed.
            if (uploadConnector.restClient.sendFilesForReason(reportReason.getId(), resources) == null) {
                // Upload or response receiving failed
                Glide.get(PhotoReportActivity.this).clearDiskCache();
                showSendError();
                return;
            }

            // forget the stored local paths of the sent photos
            ArrayMap<String, String> pathForPhotoTypeIdMap = AppStorage.getInstance().photoPaths.get();
            for (PhotoType photoType : reportReason.getPhotoTypeList()) {
                pathForPhotoTypeIdMap.remove(photoType.getId());
            }
            AppStorage.getInstance().photoPaths.put(pathForPhotoTypeIdMap);
            // Clearing the types as well as removing the reason keeps getAllPhotoTypes, and so
            // allPhotosAttached, in step with what remains.
            reportReason.getPhotoTypeList().clear();
            reportReasons.remove(reportReason);
        }
        finishWithResult();
    }

    protected void refreshAdapter() {
        if (reasonAdapter == null)
            return;

        reasonAdapter.notifyDataSetChanged();
    }

    protected void showSendError() {
        Glide.get(this).clearMemory();
        refreshAdapter();
        setLoading(false);
        new AlertDialog.Builder(PhotoReportActivity.this)
                .setMessage(R.string.report_sending_failed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    protected void finishWithResult() {
        setLoading(false);
        setResult(RESULT_OK);
        finish();
    }

    protected void resetAfterPhotoSaved() {
        setLoading(false);
        if (processingPosition >= 0) {
            // Passing a payload asks RecyclerView to rebind just that row as a partial update.
            reasonAdapter.notifyItemChanged(processingPosition, new Object());
            processingPosition = -1;
        }

        submitButton.setEnabled(allPhotosAttached());
    }

    @Override
    public void onPhotoSaved(String photoId, String localPath) {
        // Loading blocks taps while the path is recorded, and resetAfterPhotoSaved clears it at
        // the end.
        setLoading(true);
        getSupportFragmentManager().popBackStack();
        getSupportActionBar().setTitle(R.string.photo_report);
        // With an unknown id, nothing is recorded, and the review still closes.
        PhotoType type = reportReasonStore.findPhotoType(photoId);
        if (type != null) {
            type.setLocalPath(localPath);
            ArrayMap<String, String> pathForPhotoTypeIdMap =
                    AppStorage.getInstance().photoPaths.get();
            pathForPhotoTypeIdMap.put(photoId, localPath);
            AppStorage.getInstance().photoPaths.put(pathForPhotoTypeIdMap);

            type.setLastUpdateDate(new Date());
        }
        resetAfterPhotoSaved();
    }

    /**
     * True when every photo type across all reasons has a non-empty local path. With no types at
     * all, 0 equals 0 and it returns true.
     */
    private boolean allPhotosAttached() {
        int requiredPhotos = reportReasonStore.getAllPhotoTypes().size();
        int photosAttached = reportReasonStore.getPhotoTypesWithLocalPath().size();
        return photosAttached == requiredPhotos;
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        // Called by the review fragment. Only the flag changes, not the progress bar.
        this.loading = loading;
    }
}
