// Stand-in for the image resizer library me.echodev.resizer.Resizer; not the real library.
package me.echodev.resizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Scales an image so its longer side is at most the target length (never enlarging) and writes it
 * to {@code <dir>/<filename>.<ext>} in the chosen format and quality.
 */
public class Resizer {
    private final Context context;
    private String outputFilename;
    private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
    private String outputDirPath;
    private int quality = 80;
    private int targetLength = 1080;
    private File sourceImage;

    public Resizer(Context context) {
        this.context = context;
    }

    public Resizer setOutputFilename(String outputFilename) {
        this.outputFilename = outputFilename;
        return this;
    }

    public Resizer setOutputFormat(Bitmap.CompressFormat outputFormat) {
        this.outputFormat = outputFormat;
        return this;
    }

    public Resizer setOutputDirPath(String outputDirPath) {
        this.outputDirPath = outputDirPath;
        return this;
    }

    public Resizer setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public Resizer setTargetLength(int targetLength) {
        this.targetLength = targetLength;
        return this;
    }

    public Resizer setSourceImage(File sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public File getResizedFile() throws IOException {
        if (sourceImage == null) {
            throw new IOException("no source image");
        }
        // Plain java.nio I/O instead of BitmapFactory.decodeFile / FileOutputStream, which need
        // extra module opens when the app runs on the JVM under Robolectric.
        byte[] encoded;
        try {
            encoded = Files.readAllBytes(sourceImage.toPath());
        } catch (IOException | RuntimeException e) {
            throw new IOException("cannot read " + sourceImage, e);
        }
        Bitmap source = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
        if (source == null) {
            throw new IOException("cannot decode " + sourceImage);
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int longer = Math.max(width, height);
        Bitmap scaled = source;
        if (targetLength > 0 && longer > targetLength) {
            double ratio = (double) targetLength / longer;
            int newWidth = Math.max(1, (int) Math.round(width * ratio));
            int newHeight = Math.max(1, (int) Math.round(height * ratio));
            scaled = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
        }

        File dir = new File(outputDirPath == null ? "." : outputDirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create directory " + dir);
        }
        String name = outputFilename != null ? outputFilename : stripExtension(sourceImage.getName());
        File out = new File(dir, name + "." + extension(outputFormat));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            if (!scaled.compress(outputFormat, quality, stream)) {
                throw new IOException("cannot encode " + out);
            }
            Files.write(out.toPath(), stream.toByteArray());
        } finally {
            if (scaled != source) {
                scaled.recycle();
            }
            source.recycle();
        }
        return out;
    }

    private static String extension(Bitmap.CompressFormat format) {
        switch (format) {
            case PNG:
                return "png";
            case JPEG:
                return "jpg";
            default:
                return "webp"; // WEBP, WEBP_LOSSY, WEBP_LOSSLESS
        }
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
