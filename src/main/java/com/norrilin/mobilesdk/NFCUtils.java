package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.task.NdefReaderTask;
import com.norrilin.mobilesdk.util.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.jnbis.api.Jnbis;

import zallenix.zcard.ZCard;

/**
 * Helpers for the data read from a passport chip: decoding the images of DG2 and DG7, and
 * turning the MRZ dates into a readable form.
 */
public class NFCUtils {

	private static final String TAG = NFCUtils.class.getName();

	private static final String MRZ_DATE_FORMAT = "yyMMdd";
	private static final String DISPLAY_DATE_FORMAT = "MM-dd-yyyy";

	/**
	 * Decodes an image read from the chip into a Bitmap. JPEG is decoded directly, JPEG 2000 is
	 * first converted to JPEG by the card library, and WSQ (fingerprint style grey images) is
	 * decoded by JNBIS.
	 *
	 * @param imageBytes the image data
	 * @param imageLength the number of bytes of imageBytes that belong to the image
	 * @param mimeType the mime type the chip gives for the image
	 * @return the decoded image
	 * @throws IOException if the image type is not supported or the data can not be decoded
	 */
	public static Bitmap read(byte[] imageBytes, int imageLength, String mimeType) throws IOException {
		// Rejects null data, a length of zero or less, and a length past the array's end before
		// any decoder sees them.
		if (imageBytes == null || imageLength <= 0 || imageLength > imageBytes.length) {
			throw new IOException("Invalid image data");
		}
		// Copies only when trimming: a 5000-byte buffer with imageLength 4200 becomes a 4200-byte
		// array; a full-length array is used as it is.
		byte[] bytes = imageLength == imageBytes.length ? imageBytes : Arrays.copyOf(imageBytes, imageLength);
		Bitmap bitmap = null;
		// equalsIgnoreCase is false for a null mimeType, so null ends in the unsupported type
		// exception.
		if (NdefReaderTask.JPEG_MIME_TYPE.equalsIgnoreCase(mimeType)) {
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} else if (NdefReaderTask.JPEG2000_MIME_TYPE.equalsIgnoreCase(mimeType)
				|| NdefReaderTask.JPEG2000_ALT_MIME_TYPE.equalsIgnoreCase(mimeType)) {
			ZCard card = new ZCard();
			try {
				card.create();
				byte[] jpeg = card.convertJ2KToJPG(bytes);
				if (jpeg != null && jpeg.length > 0) {
					bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
				}
			} finally {
				// Released even when the conversion throws.
				card.release();
			}
		} else if (NdefReaderTask.WSQ_MIME_TYPE.equalsIgnoreCase(mimeType)) {
			bitmap = decodeWsq(bytes);
		} else {
			throw new IOException("Unsupported image type: " + mimeType);
		}
		// BitmapFactory returns null for data it can not decode; that and an empty conversion both
		// end here.
		if (bitmap == null) {
			throw new IOException("Could not decode the " + mimeType + " image");
		}
		return bitmap;
	}

	private static Bitmap decodeWsq(byte[] bytes) throws IOException {
		org.jnbis.api.model.Bitmap grey;
		try {
			grey = Jnbis.wsq().decode(bytes).asBitmap();
		} catch (RuntimeException e) {
			Utils.appendLog(TAG, "WSQ decoding failed: " + e.getMessage());
			throw new IOException("Could not decode the WSQ image", e);
		}
		int width = grey.getWidth();
		int height = grey.getHeight();
		byte[] pixels = grey.getPixels();
		if (width <= 0 || height <= 0 || pixels == null || pixels.length < width * height) {
			throw new IOException("Could not decode the WSQ image");
		}
		int[] colors = new int[width * height];
		for (int i = 0; i < colors.length; i++) {
			// Masking makes the signed byte unsigned: byte -56 becomes 200.
			int g = pixels[i] & 0xFF;
			// Grey 200 becomes opaque 0xFFC8C8C8, the same value in each colour channel.
			colors[i] = 0xFF000000 | (g << 16) | (g << 8) | g;
		}
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Turns an MRZ date (YYMMDD) into MM-dd-yyyy. The century is chosen as SimpleDateFormat does
	 * for two digit years: within 80 years before and 20 years after today. A value that is not a
	 * valid MRZ date is returned as it is.
	 *
	 * @param yymmdd the date as it stands in the MRZ
	 * @return the date as MM-dd-yyyy
	 */
	public static String changeMrZDateFormat(String yymmdd) {
		// Only six characters can match yyMMdd; anything else is returned unchanged.
		if (yymmdd == null || yymmdd.length() != MRZ_DATE_FORMAT.length()) {
			return yymmdd;
		}
		SimpleDateFormat mrzFormat = new SimpleDateFormat(MRZ_DATE_FORMAT, Locale.US);
		// Non-lenient, so "991332" fails instead of rolling over into a later month.
		mrzFormat.setLenient(false);
		try {
			Date date = mrzFormat.parse(yymmdd);
			// SimpleDateFormat is not thread-safe, so both formats are made per call. Example:
			// "010203" gives "02-03-2001".
			return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.US).format(date);
		} catch (ParseException e) {
			Utils.appendLog(TAG, "Not an MRZ date: " + yymmdd);
			return yymmdd;
		}
	}
}
