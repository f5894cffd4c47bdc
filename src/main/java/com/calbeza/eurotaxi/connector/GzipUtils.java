/*
 * Converts strings to and from gzip-compressed byte arrays, and recognizes gzip data by its
 * two-byte header. Both directions use the platform default charset, so text survives a round trip
 * only when both ends share that charset.
 */
package com.calbeza.eurotaxi.connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class GzipUtils {

    public static byte[] compress(String str) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzos = new GZIPOutputStream(baos);
        try {
            gzos.write(str.getBytes());
        } finally {
            // Closing the gzip stream writes its trailer into baos, which is why toByteArray is
            // read only after the finally block.
            gzos.close();
            baos.close();
        }
        return baos.toByteArray();
    }

    
    
    public static String decompress(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        GZIPInputStream gzis = new GZIPInputStream(bais, 1024);
        InputStreamReader inputReader = new InputStreamReader(gzis);
        try {
            return IOUtils.toString(inputReader);
        } finally {
            inputReader.close();
            gzis.close();
            bais.close();
        }
    }

    
    
    public static boolean isGzipped(byte[] data) {
        if (data == null || data.length < 2) {
            return false;
        } else {
            // GZIP_MAGIC's low byte comes first in the stream, so data starting 0x1F 0x8B returns
            // true. The casts turn each half into Java's signed byte so the comparison matches.
            return data[0] == (byte) ( GZIPInputStream.GZIP_MAGIC        ) && data[1] == (byte) ( GZIPInputStream.GZIP_MAGIC >> 8 );
        }
    }
}
