/*
 * Drives the photo report screen end to end under Robolectric. Each test logs in through
 * OrderService against TestPeers, whose login answer carries the report reasons, and then opens
 * PhotoReportActivity_ with the intent that the login started. Photos stored earlier are files
 * under photoReportImages, registered in AppStorage.photoPaths. A capture is simulated by writing
 * a JPEG to the URI the camera intent carries and then returning RESULT_OK. The review fragment
 * resizes each capture into temp_images in the background, and saving moves the result into
 * photoReportImages, so most steps wait with until, which drains the main looper between polls.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskCacheAdapter;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.fragment.PhotoReviewFragment;
import com.calbeza.eurotaxi.service.OrderService;
import com.calbeza.eurotaxi.utils.AppStorage;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoReportTest {
    // Rows: 0 "Car", 1 Front, 2 "Salon", 3 Seat, 4 Boot (the server has a photo of the boot).
    static final String REASONS = "[{'id':7,'name':'Car','types':[{'id':'front','name':'Front'}],'images':[]},"
            + "{'id':8,'name':'Salon','types':[{'id':'seat','name':'Seat'},{'id':'boot','name':'Boot'}],"
            + "'images':[{'typeId':'boot','path':'/p/boot.jpg'}]}]";
    TestPeers peers;
    Application app;
    /**
     * Kept so that recreationKeepsTheReviewAndItsLoading can recreate the activity; activity must
     * then be read again from it.
     */
    ActivityController<PhotoReportActivity_> controller;
    PhotoReportActivity_ activity;
    /**
     * The intent the login started for the report, or null when it started none; set by open.
     */
    Intent opened;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        peers = new TestPeers(app);
        // Glide and FileProvider keep statics built on an earlier test's application.
        TestPeers.field(Glide.class, "glide").set(null, null);
        ((java.util.Map<?, ?>) TestPeers.field(FileProvider.class, "sCache").get(null)).clear();
        // A stored call sign and password let OrderService send the login request when open
        // creates the service.
        new AppSettings(app).edit().setCallSign().put("5").setPassword().put("pw").apply();
    }

    @After
    public void tearDown() {
        // recreationKeepsTheReviewAndItsLoading swaps the executor for a queue; restoring it here
        // lets later tests run background work again.
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        peers.close();
    }

    /**
     * Polls at most 200 times with 50 ms sleeps, about 10 s, draining the main looper before each
     * sleep so posted callbacks run; the final assert fails the test if the condition never held.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Logs in (the answer carries the reasons), with photos stored before for the given types; the report opens as the login opens it. */
    void open(String reasons, String... stored) throws Exception {
        android.util.ArrayMap<String, String> paths = new android.util.ArrayMap<>();
        for (String id : stored) {
            // Each stored photo is a small file whose bytes are "img-" plus its type id, which
            // parts later looks for in the submit body.
            File file = new File(app.getFilesDir(), "photoReportImages/" + id + ".jpg");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("img-" + id).getBytes());
            paths.put(id, file.getPath());
        }
        // Registering the files makes the report treat those types as already photographed.
        AppStorage.getInstance().photoPaths.put(paths);
        // The reasons are written with single quotes, and this swap turns the whole answer into
        // valid JSON.
        peers.answer("POST /drivers/login", 200, ("{'authToken':'tok','code':'OK','reason':" + reasons + "}").replace('\'', '"'));
        boolean[] loggedIn = {false};
        // The listener is added before the service exists so the login answer cannot be missed.
        ApplicationConfigFactory.getInstance(app).addListener(info -> loggedIn[0] = true);
        Robolectric.buildService(OrderService.class).create();
        until(() -> loggedIn[0]);
        // Null when the login started no activity, as with an empty reason list.
        opened = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(PhotoReportActivity_.class, opened).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Only rows the RecyclerView has laid out have a view holder; any other position gives
        // null here and the call throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    PhotoReviewFragment review() {
        // Null while no review is shown, which the tests use to see that saving or going back
        // closed it.
        return (PhotoReviewFragment) activity.getSupportFragmentManager().findFragmentByTag(PhotoReviewFragment.TAG);
    }

    View reviewView(int id) {
        return review().getView().findViewById(id);
    }

    /** Taps "take photo"; the camera writes a photo of that size to the URI it is given and answers OK. */
    Intent takePhoto(int width, int height) throws Exception {
        reviewView(R.id.takePhotoButton).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The camera output URI is the FileProvider URI checked in
        // reviewTakesResizesAndSavesAPhoto; writing through the content resolver fills the file
        // behind it.
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // A blank image is enough, because only its width and height matter to the resize.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        return camera.intent;
    }

    File file(String path) {
        return new File(app.getFilesDir(), path);
    }

    @Test
    public void listsTheReasonsOfTheLogin() throws Exception {
        // Front and Seat have local photos, while Boot has only the server's copy.
        open(REASONS, "front", "seat");
        assertEquals(PhotoReportActivity_.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());
        assertEquals("Photo report", activity.getSupportActionBar().getTitle());
        assertEquals("Car", text(0, R.id.reasonNameTextView));
        assertEquals("Front", text(1, R.id.photoTypeNameTextView));
        assertEquals("Photo attached", text(1, R.id.photoStateTextView));
        assertEquals("Salon", text(2, R.id.reasonNameTextView));
        assertEquals("Photo attached", text(3, R.id.photoStateTextView));
        assertEquals("Boot", text(4, R.id.photoTypeNameTextView));
        assertEquals("No photo yet", text(4, R.id.photoStateTextView));
        // Submit stays disabled while Boot has no local photo.
        assertFalse(activity.findViewById(R.id.submitButton).isEnabled());
        // Showing Boot fetches the server's image by its remote path, which appears as a request
        // at the peers.
        until(() -> peers.requests.stream().anyMatch(r -> r.path.equals("/p/boot.jpg")));
    }

    @Test
    public void closesAtOnceWithoutReasons() throws Exception {
        open("[]");
        assertNull(opened); // the login does not open it
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reviewTakesResizesAndSavesAPhoto() throws Exception {
        open(REASONS, "front", "seat");
        row(4).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Boot", activity.getSupportActionBar().getTitle());
        // For a type with only a remote photo, the review loads the server URL joined with that
        // path.
        assertEquals(peers.url() + "/p/boot.jpg", TestPeers.field(PhotoReviewFragment.class, "photoPath").get(review()));
        // Nothing has been captured yet, so there is nothing to save.
        assertFalse(reviewView(R.id.savePhotoButton).isEnabled());
        Intent camera = takePhoto(2000, 1500);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("content://com.calbeza.ataxi.fileprovider/temp_images/capture.jpg",
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        until(() -> reviewView(R.id.savePhotoButton).isEnabled());
        // A 2000 x 1500 capture is scaled to width 1080 keeping its 4:3 ratio: 1500 * 1080 / 2000
        // = 810.
        BufferedImage resized = ImageIO.read(file("temp_images/boot.jpg"));
        assertEquals(1080, resized.getWidth());
        assertEquals(810, resized.getHeight());
        // The size is kept to show that saving moves the resized file unchanged.
        long size = file("temp_images/boot.jpg").length();

        reviewView(R.id.savePhotoButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(file("temp_images/boot.jpg").exists());
        assertEquals(size, file("photoReportImages/boot.jpg").length());
        assertEquals(file("photoReportImages/boot.jpg").getPath(), AppStorage.getInstance().photoPaths.get().get("boot"));
        assertNull(review());
        assertEquals("Photo report", activity.getSupportActionBar().getTitle());
        assertEquals("Photo attached", text(4, R.id.photoStateTextView));
        // All three types now have local photos, so the report can be submitted.
        assertTrue(activity.findViewById(R.id.submitButton).isEnabled());
    }

    /** The photo Glide shows in an ImageView, or null while it shows none. */
    static Bitmap photo(View view) {
        android.graphics.drawable.Drawable shown = ((android.widget.ImageView) view).getDrawable();
        if (shown instanceof android.graphics.drawable.TransitionDrawable) { // Glide's cross-fade from the placeholder
            shown = ((android.graphics.drawable.TransitionDrawable) shown).getDrawable(1);
        }
        shown = shown.getCurrent(); // inside Glide's squaring wrapper
        // Any other drawable, such as a placeholder, counts as no photo.
        return shown instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) shown).getBitmap() : null;
    }

    @Test
    public void aSecondCaptureOfATypeShowsInTheReviewAndItsRow() throws Exception {
        // Nothing is stored, so Front starts without a photo and both passes go through a fresh
        // capture.
        open(REASONS);
        Bitmap[] thumbnail = {null};
        // A wide capture first, then a tall one, so the two photos can be told apart by their
        // shape.
        for (boolean wide : new boolean[]{true, false}) {
            row(1).performClick();
            ShadowLooper.idleMainLooper();
            takePhoto(wide ? 2000 : 1500, wide ? 1500 : 2000);
            // Waits until the review can save and shows a photo whose orientation matches this
            // pass's capture.
            until(() -> reviewView(R.id.savePhotoButton).isEnabled() && photo(reviewView(R.id.photoImageView)) != null
                    && photo(reviewView(R.id.photoImageView)).getWidth() > photo(reviewView(R.id.photoImageView)).getHeight() == wide);
            reviewView(R.id.savePhotoButton).performClick();
            // The row crops it square: the new photo is a new image, not the first one again from Glide's cache.
            until(() -> photo(row(1).findViewById(R.id.thumbnailImageView)) != null
                    && photo(row(1).findViewById(R.id.thumbnailImageView)) != thumbnail[0]);
            // The row's bitmap is remembered so the next pass can demand a different instance.
            thumbnail[0] = photo(row(1).findViewById(R.id.thumbnailImageView));
        }
    }

    @Test
    public void backDropsAnUnsavedCaptureAndWaitsWhileLoading() throws Exception {
        open(REASONS, "front");
        row(1).performClick();
        ShadowLooper.idleMainLooper();
        // For a type with a stored photo, the review shows the local file rather than a server
        // URL.
        assertEquals(file("photoReportImages/front.jpg").getPath(), TestPeers.field(PhotoReviewFragment.class, "photoPath").get(review()));
        takePhoto(2000, 1500);
        // The capture is being resized: back and taps do nothing.
        activity.onBackPressed();
        row(3).performClick();
        ShadowLooper.idleMainLooper();
        // The row tap opened no second review, and back did not pop the first.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Front", activity.getSupportActionBar().getTitle());

        until(() -> reviewView(R.id.savePhotoButton).isEnabled());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Once loading ends, the first back drops the unsaved capture and disables save but stays
        // in the review.
        assertFalse(file("temp_images/front.jpg").exists());
        assertFalse(reviewView(R.id.savePhotoButton).isEnabled());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(review());
        assertEquals("Photo report", activity.getSupportActionBar().getTitle());
        // Closing the review leaves the photo stored earlier in place.
        assertTrue(file("photoReportImages/front.jpg").exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void submitSendsEachReasonAndFinishes() throws Exception {
        // All three types are stored, so submit is enabled from the start.
        open(REASONS, "front", "seat", "boot");
        peers.answer("POST /drivers/7/send", 200, "{}");
        // Reason 8 gets no answer: the server's 404 counts as an empty answer.
        activity.findViewById(R.id.submitButton).performClick();
        until(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<String> sent = new ArrayList<>();
        // Every send carries the login token and a multipart body; each is recorded as its path
        // plus the sorted part names.
        for (TestPeers.Request r : peers.requests) {
            if (r.path.endsWith("/send")) {
                assertEquals("tok", r.header("X-Auth-Token"));
                assertTrue(r.header("Content-Type").startsWith("multipart/form-data;boundary="));
                sent.add(r.path + parts(r.bodyText()));
            }
        }
        // Reason 7 sends its Front photo and reason 8 both of its photos, sorted by name.
        assertEquals(List.of("/drivers/7/send[front]", "/drivers/8/send[boot, seat]"), sent);
        // After a full send, the stored reasons and photo paths are all cleared.
        assertTrue(ReportReasonStoreSingleton.getInstance(app).getReportReasons().isEmpty());
        assertTrue(AppStorage.getInstance().photoPaths.get().isEmpty());
    }

    /** The names of the parts, each a file "<name>.jpg" with the stored photo. */
    static String parts(String body) {
        List<String> names = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "name=\"(\\w+)\"; filename=\"\\1\\.jpg\"[\\s\\S]*?\r\n\r\nimg-\\1\r\n").matcher(body);
        while (m.find()) {
            names.add(m.group(1));
        }
        // Sorted so the result does not depend on the order the parts were written.
        java.util.Collections.sort(names);
        return names.toString();
    }

    @Test
    public void failedSendKeepsTheUnsentReasonsAndClearsGlide() throws Exception {
        java.util.concurrent.atomic.AtomicBoolean diskCleared = new java.util.concurrent.atomic.AtomicBoolean();
        // A disk cache whose clear only records that it was called, so the test can see Glide's
        // disk cache being cleared.
        Glide.setup(new GlideBuilder(app).setDiskCache(() -> new DiskCacheAdapter() {
            @Override
            public void clear() {
                diskCleared.set(true);
            }
        }));
        open(REASONS, "front", "seat", "boot");
        peers.answer("POST /drivers/7/send", 200, "{}");
        // Reason 7 succeeds and reason 8 fails, so the send stops partway.
        peers.answer("POST /drivers/8/send", 500, "{}");
        // A bitmap placed in the pool shows whether the failure empties it.
        Glide.get(app).getBitmapPool().put(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        activity.findViewById(R.id.submitButton).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.report_sending_failed), shadowOf(dialog).getMessage());
        List<com.calbeza.eurotaxi.model.ReportReason> left = ReportReasonStoreSingleton.getInstance(app).getReportReasons();
        assertEquals(1, left.size());
        assertEquals(8, left.get(0).getId());
        // Reason 7 was sent and dropped together with its Front path, while the photos of the
        // unsent reason 8 stay.
        assertEquals(java.util.Set.of("seat", "boot"), new java.util.HashSet<>(AppStorage.getInstance().photoPaths.get().keySet()));
        assertTrue(diskCleared.get());
        // An emptied pool has no 10 x 10 bitmap left to hand back.
        assertNull(Glide.get(app).getBitmapPool().get(10, 10, Bitmap.Config.ARGB_8888));
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // The list is rebuilt from the remaining reasons, so Salon is now the first row.
        assertEquals("Salon", text(0, R.id.reasonNameTextView));
    }

    @Test
    public void recreationKeepsTheReviewAndItsLoading() throws Exception {
        open(REASONS, "front", "seat");
        row(4).performClick();
        ShadowLooper.idleMainLooper();
        // The resize waits until the activity has been recreated.
        List<Runnable> held = new ArrayList<>();
        // Background tasks are queued instead of run, so the resize is still pending when the
        // activity is recreated.
        BackgroundExecutor.setExecutor(held::add);
        takePhoto(2000, 1500);
        controller.recreate();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The recreated activity still holds the review and ignores back while the capture is
        // loading.
        assertNotNull(review());
        // The queued tasks now run on their own threads and finish against the recreated activity.
        held.forEach(task -> new Thread(task).start());
        until(() -> reviewView(R.id.savePhotoButton).isEnabled());
        reviewView(R.id.savePhotoButton).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(review());
        assertEquals("Photo attached", text(4, R.id.photoStateTextView));
        assertTrue(activity.findViewById(R.id.submitButton).isEnabled());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Leaving the list without a submit ends with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
