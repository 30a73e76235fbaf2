/*
 * Decodes an image stream into a bitmap of exactly the requested size. The stream is first read
 * fully into memory so it can be decoded twice: once for bounds only, to get a sample factor from
 * CardImageView.calculateInSampleSize, and once for pixels at that reduced resolution. The sampled
 * result is then scaled to the exact target dimensions.
 */
package com.CylaRia.card.solitaire.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.CylaRia.card.solitaire.view.CardImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {
	public static Bitmap decodeSampled(InputStream jpegStream, int targetWidth, int targetHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		byte[] jpegBytes;
		try {
			// A stream can be read only once, but the two decode passes each need the whole image,
			// so both decode from this byte array.
			jpegBytes = readAllBytes(jpegStream);
			BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, options);
			options.inSampleSize = CardImageView.calculateInSampleSize(options, targetWidth, targetHeight);
			options.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, options);
			if (bm != null) {
				// Sampling only brings the image near the target size, so this final scale forces
				// the exact width and height.
				return Bitmap.createScaledBitmap(bm, targetWidth, targetHeight, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached when reading throws or the second decode yields null.
		return null;
	}
	
	/**
	 * Reads 1 KB chunks until read reports -1 and returns everything collected; the stream is left
	 * open for the caller.
	 */
	private static byte[] readAllBytes(InputStream finput) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (true) {
            int numRead = finput.read(buf, 0, buf.length);
            if (numRead == -1) {
                break;
            }
            bos.write(buf, 0, numRead);
            bos.flush();
        }
        return bos.toByteArray();
    }
}
