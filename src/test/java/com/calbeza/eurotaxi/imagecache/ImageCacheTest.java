/*
 * Robolectric tests of ImageCache for two CacheFolder values, each a folder under the app's files
 * directory. write() creates a file through a cache and fills it with text, and read() reads a
 * path back. The tests cover creating files, moving them between folders, renaming, deleting and
 * clearing, including null results for missing files.
 */
package com.calbeza.eurotaxi.imagecache;

import static org.junit.Assert.*;

import android.content.Context;

import com.calbeza.eurotaxi.imagecache.ImageCache.CacheFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    final Context context = RuntimeEnvironment.getApplication();
    final ImageCache temp = ImageCache.getInstance(CacheFolder.temp_images);
    final ImageCache report = ImageCache.getInstance(CacheFolder.photoReportImages);

    File write(ImageCache cache, String name, String text) throws IOException {
        File file = cache.createFile(context, name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aPhotoIsCreatedInTempAndMovedToTheReportFolder() throws IOException {
        File created = write(temp, "front.jpg", "new");
        assertEquals(new File(context.getFilesDir(), "temp_images/front.jpg"), created);
        assertEquals(created.getAbsolutePath(), temp.getFilePath(context, "front.jpg"));
        // A file of the same name is already in the report folder; the copy below overwrites it.
        write(report, "front.jpg", "older one");

        String moved = temp.copyToFolder(context, "front.jpg", CacheFolder.photoReportImages);
        assertEquals(new File(context.getFilesDir(), "photoReportImages/front.jpg").getAbsolutePath(), moved);
        assertEquals("new", read(moved));
        // The source is gone after copyToFolder, so the copy acts as a move.
        assertFalse(created.exists());
    }

    @Test
    public void createReplacesAndMissingFilesGiveNull() throws IOException {
        write(temp, "a.jpg", "old");
        // createFile on an existing name yields an empty file, dropping the old content.
        assertEquals(0, temp.createFile(context, "a.jpg").length());
        write(temp, "a.jpg", "kept");

        assertEquals(temp.getFilePath(context, "b.jpg"), temp.renameFile(context, "a.jpg", "b.jpg"));
        assertEquals("kept", read(temp.getFilePath(context, "b.jpg")));
        assertFalse(new File(temp.getFilePath(context, "a.jpg")).exists());
        // a.jpg no longer exists after the rename, so both renaming and copying it give null.
        assertNull(temp.renameFile(context, "a.jpg", "c.jpg"));
        assertNull(temp.copyToFolder(context, "a.jpg", CacheFolder.photoReportImages));
    }

    @Test
    public void deleteAndClearRemoveFiles() throws IOException {
        File a = write(temp, "a.jpg", "a");
        File b = write(temp, "b.jpg", "b");
        File other = write(report, "c.jpg", "c");
        temp.deleteFile(context, "a.jpg");
        assertFalse(a.exists());
        assertTrue(b.exists());
        temp.clearFolder(context);
        // clearFolder empties only this cache's folder; the report file stays.
        assertEquals(0, b.getParentFile().list().length);
        assertTrue(other.exists());
        // With the folder itself removed, clearFolder must still return without throwing.
        b.getParentFile().delete();
        temp.clearFolder(context);
    }
}
