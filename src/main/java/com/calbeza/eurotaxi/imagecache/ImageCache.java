/*
 * Manages image files in named subfolders of the app's internal files directory. getInstance keeps
 * one instance per CacheFolder in a static map. Every path is built from context.getFilesDir()
 * plus the folder constant's name, so each method needs a Context. Failures show up as an
 * IOException from createFile, a null path from copyToFolder and renameFile, or a logged warning
 * from compressImage.
 */
package com.calbeza.eurotaxi.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.ArrayMap;

import com.calbeza.eurotaxi.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageCache {

    private static ArrayMap<CacheFolder, ImageCache> instances = new ArrayMap<>();

    public static ImageCache getInstance(CacheFolder folder) {
        if (!instances.containsKey(folder)) {
            instances.put(folder, new ImageCache(folder));
        }

        return instances.get(folder);
    }

    public CacheFolder folder;

    /**
     * Constant names are used as directory names exactly as written, so renaming one points at a
     * different folder on disk.
     */
    public enum CacheFolder {
        photoReportImages,
        temp_images
    }

    public ImageCache(CacheFolder folder) {
        this.folder = folder;
    }

    private String getFolderPath(Context context) {
        return context.getFilesDir() + File.separator + folder.toString();
    }

    public String getFilePath(Context context, String fileName) {
        return new File(getFolderPath(context), fileName).getAbsolutePath();

    }

    private void ensureFolder(Context context) {
        // mkdir creates only the last level, which is enough because the parent is the files
        // directory; its result is ignored.
        File folderFile = new File(getFolderPath(context));
        if (!folderFile.exists()) {
            folderFile.mkdir();
        }
    }

    public File createFile(Context context, String fileName) throws IOException {
        ensureFolder(context);
        File newFile = new File(getFolderPath(context), fileName);

        // An existing file of the same name is deleted first, so createNewFile starts from an
        // empty file; if either step fails, an IOException is thrown.
        if (newFile.exists()) {
            boolean deleted = newFile.delete();
            if (!deleted) {
                throw new IOException("File with path = \"" + newFile.getAbsolutePath() +
                        "\" has not been deleted!");
            }
        }

        boolean created = newFile.createNewFile();
        if (!created) {
            throw new IOException("File with path = \"" + newFile.getAbsolutePath() +
                    "\" has not been created!");
        }

        return newFile;
    }

    public void compressImage(Context context, String photoName, String newName) {
        String fileNoExt;
        try {
            // Only the text after the last dot is cut: "a.b.jpg" gives "a.b"; a name with no dot
            // is used whole.
            int index = newName.lastIndexOf(".");
            if (index != -1) {
                fileNoExt = newName.substring(0, index);
            } else {
                fileNoExt = newName;
            }
            // Reads photoName from this folder and writes the JPEG into the same folder.
            new me.echodev.resizer.Resizer(context)
                    .setOutputFilename(fileNoExt)
                    .setOutputFormat(Bitmap.CompressFormat.JPEG)
                    .setOutputDirPath(getFolderPath(context))
                    .setQuality(80)
                    .setTargetLength(1080)
                    .setSourceImage(new File(getFolderPath(context), photoName))
                    .getResizedFile();
        }
        catch (IOException e) {
            // No file of the new name stays to pass for the failed result (an older or partial one).
            Logger.warn(ImageCache.class.getSimpleName(), "Failed to compress " + photoName, e);
            new File(getFolderPath(context), newName).delete();
        }

    }

    /**
     * Moves rather than copies: the source is deleted only after the stream copy has finished.
     * Returns the destination path, or null on any IOException.
     */
    public String copyToFolder(Context context, String fileName, CacheFolder dstFolder) {

        ImageCache dstCache = ImageCache.getInstance(dstFolder);

        try {

            String srcPath = new File(getFolderPath(context), fileName).getAbsolutePath();
            File dstFile = new File(dstCache.getFolderPath(context), fileName);
            String dstPath;

            dstCache.ensureFolder(context);
            // Removes any earlier file of the same name in the destination before the new one is
            // created.
            dstCache.deleteFile(context, fileName);

            dstFile.createNewFile();
            dstPath = dstFile.getAbsolutePath();


            try (InputStream in = new FileInputStream(srcPath);
                 OutputStream out = new FileOutputStream(dstPath)) {

                byte[] buffer = new byte[1024];
                int length;
                //copy the file content in bytes
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }

                out.flush();
            }

            this.deleteFile(context, fileName);
            return dstPath;
        } catch (IOException e) {
            return null;
        }
    }

    public String renameFile(Context context, String oldName, String newName) {

        File oldFile = new File(getFolderPath(context), oldName);
        File newFile = new File(getFolderPath(context), newName);

        if (oldFile.exists() && oldFile.renameTo(newFile)) {
            return newFile.getAbsolutePath();
        }
        else {
            return null;
        }
    }
    public void deleteFile(Context context, String fileName) {
        File file = new File(getFolderPath(context), fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes only the folder's direct entries and keeps the folder itself; a subfolder that still
     * holds files is not removed.
     */
    public void clearFolder(Context context) {

        String folderPath = getFolderPath(context);
        File folder = new File(folderPath);
        if (folder.isDirectory()) {
            for (String fileName : folder.list()) {
                new File(folderPath, fileName).delete();
            }
        }
    }
}
