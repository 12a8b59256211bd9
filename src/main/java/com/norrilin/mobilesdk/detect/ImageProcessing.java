package com.norrilin.mobilesdk.detect;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.Image;
import android.os.Build;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.util.Utils;

import java.nio.ByteBuffer;

/**
 * Conversions between the camera frame formats (YUV_420_888, NV21) and ARGB bitmaps, used by the
 * capture screens and the cropping task.
 */
public class ImageProcessing {

    /**
     * Tag for the memory line that freeMemory logs.
     */
    private static final String TAG = ImageProcessing.class.getName();

    /**
     * Physical widths of the documents in inches: ID-1 cards (85.6 mm) and passport pages
     * (ID-3, 125 mm).
     */
    private static final float ID1_WIDTH_INCHES = 85.6f / 25.4f;
    private static final float PASSPORT_WIDTH_INCHES = 125f / 25.4f;

    /**
     * Packs a YUV_420_888 image into NV21: the full Y plane, then interleaved V and U samples at
     * half resolution. Each plane is read through its own row and pixel strides, so padded rows and
     * semi-planar layouts (pixel stride 2) both come out right.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static byte[] convertYUV420ToNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Rounded up, so an odd 5x3 frame still gets 3x2 V/U pairs.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        Image.Plane[] planes = image.getPlanes();

        // A 640x480 frame needs 307200 luma bytes plus 2 x 320 x 240 = 153600 chroma bytes, 460800
        // in all.
        byte[] nv21 = new byte[width * height + 2 * chromaWidth * chromaHeight];
        int pos = 0;

        ByteBuffer yBuffer = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        for (int row = 0; row < height; row++) {
            // The row stride can be larger than the width, so each row starts at its own offset.
            int offset = row * yRowStride;
            // Contiguous luma is copied a row at a time in one bulk get; the buffer's position is
            // set for each row because padding lies between rows.
            if (yPixelStride == 1) {
                yBuffer.position(offset);
                yBuffer.get(nv21, pos, width);
                pos += width;
            } else {
                for (int col = 0; col < width; col++) {
                    nv21[pos++] = yBuffer.get(offset + col * yPixelStride);
                }
            }
        }

        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                // NV21 puts V before U in each pair, so plane 2 is read before plane 1.
                nv21[pos++] = vBuffer.get(row * vRowStride + col * vPixelStride);
                nv21[pos++] = uBuffer.get(row * uRowStride + col * uPixelStride);
            }
        }
        return nv21;
    }

    /**
     * Turns an NV21 frame of the given size into an ARGB_8888 bitmap (BT.601, video range). With a
     * width or height of 0 the bytes are taken to be an encoded image (JPEG, PNG) and decoded.
     */
    public static Bitmap convertNV21BytesToBMP(byte[] bytes, int width, int height) {
        if (bytes == null) {
            return null;
        }
        if (width == 0 || height == 0) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        int frameSize = width * height;
        // Chroma rows are the width rounded up to even, as convertYUV420ToNV21 lays them out; each
        // pair of luma rows shares one chroma row.
        int chromaRow = ((width + 1) / 2) * 2;
        int[] argb = new int[frameSize];

        for (int j = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * chromaRow;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = (0xff & bytes[j * width + i]) - 16;
                if (y < 0) {
                    y = 0;
                }
                // One V/U pair covers two neighbouring pixels, so it is read only at even columns
                // and kept for the odd one.
                if ((i & 1) == 0) {
                    v = (0xff & bytes[uvp++]) - 128;
                    u = (0xff & bytes[uvp++]) - 128;
                }
                // Fixed point with 10 fraction bits: 1192/1024 is about 1.164, 1634 about 1.596,
                // 833 about 0.813, 400 about 0.391 and 2066 about 2.018.
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // Each channel has 8 integer bits above 10 fraction bits; the shifts move bits 10
                // to 17 into the red, green and blue bytes.
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static int clamp(int value) {
        if (value < 0) {
            return 0;
        }
        // 262143 is 2^18 - 1, the top of 8 integer plus 10 fraction bits, so no channel can go
        // past 255.
        return value > 262143 ? 262143 : value;
    }

    /**
     * Sets the bitmap's density to the resolution at which the document was captured: its width
     * in pixels over the document's printed width (a passport page for card type 2, an ID-1 card
     * otherwise). A 1250 pixel wide licence is about 370 dpi, a 1478 pixel passport 300 dpi.
     */
    public static Bitmap setDpi(Bitmap bitmap, int cardType) {
        if (bitmap == null) {
            return null;
        }
        float inches = cardType == CardType.PASSPORT ? PASSPORT_WIDTH_INCHES : ID1_WIDTH_INCHES;
        // The density is rounded to whole dots per inch.
        bitmap.setDensity(Math.round(bitmap.getWidth() / inches));
        return bitmap;
    }

    /**
     * Asks the VM to reclaim the frame buffers and bitmaps that are no longer referenced.
     */
    public static void freeMemory() {
        // Finalization runs first, so objects that finalizers release can be reclaimed by the
        // collection that follows.
        System.runFinalization();
        Runtime.getRuntime().gc();
        Utils.appendLog(TAG, "free memory " + Runtime.getRuntime().freeMemory());
    }

    /**
     * Returns a copy of the bitmap turned clockwise by the given degrees.
     */
    public static Bitmap rotateBitmap(Bitmap source, float degrees) {
        if (source == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the resampled edges; a turn of 90 or 270 degrees swaps the width and
        // height.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
