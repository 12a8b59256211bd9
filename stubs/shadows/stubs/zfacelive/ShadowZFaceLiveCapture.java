package stubs.zfacelive;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import zallenix.zfacelive.ZFaceLiveCapture;

/**
 * Stand-in for the vendor face-liveness library behind zallenix.zfacelive.ZFaceLiveCapture (a native
 * binary we can't have). It is a Robolectric shadow: __staticInitializer__ replaces the
 * System.loadLibrary block and the methods below replace the natives. It is a plain stand-in, not a
 * face detector; it answers from each frame by this rule:
 * <ul>
 * <li>Only NV21 frames (ImageFormat.NV21 = 17) of the size given to setFrameSize are read, and of
 * them only the luma plane; any other format, a missing size or a short buffer gives "no face".</li>
 * <li>The frame is turned by the rotate mode as the screen turns its bitmap (0 none, 1 by 270
 * degrees, 2 by 90 degrees, 3 by 180 degrees, clockwise); every answer is in the turned frame's
 * coordinates.</li>
 * <li>The background is the mean luma of the frame's outermost rows and columns. A pixel stands out
 * when its luma differs from the background by more than 40. The face box spans the rows and the
 * columns holding at least (shorter side / 20) standing-out pixels; a face is found when the box is
 * at least an eighth of the shorter side both ways.</li>
 * <li>The face's upper half is split at the box's middle column: the left part is the left eye,
 * the right part the right eye (as seen in the turned frame). An eye's openness is the mean luma of
 * its part divided by 255 (bright is open, dark is closed); the eye is open when its openness
 * reaches the threshold given by setParameter.</li>
 * <li>With no face the region is {0, 0, 0, 0}, both openness values are 0 and every flag is false.
 * The zoom multiplier is not used.</li>
 * </ul>
 * Each extractFaceInfo result is kept under a handle until releaseFaceInfo; init drops the results
 * never released, release drops all and makes later frames give "no face". All methods lock the
 * instance, so the screen's worker threads may call them.
 */
@Implements(value = ZFaceLiveCapture.class, isInAndroidSdk = false)
public class ShadowZFaceLiveCapture {

	private static final int NV21 = 17;
	private static final int STAND_OUT = 40;

	private static final class FaceResult {
		int[] region = new int[] { 0, 0, 0, 0 };
		boolean detected;
		float leftValue;
		float rightValue;
		boolean leftOpen;
		boolean rightOpen;
	}

	private static final FaceResult NO_FACE = new FaceResult();

	private final Map<Long, FaceResult> results = new HashMap<Long, FaceResult>();
	private long nextHandle = 1;
	private boolean created;
	private float threshold;
	private int frameWidth;
	private int frameHeight;
	private int rotateMode;

	@Implementation
	protected static void __staticInitializer__() {
		// Nothing to load: the natives are the methods of this shadow.
	}

	@Implementation
	protected synchronized void n_create() {
		results.clear();
		created = true;
	}

	@Implementation
	protected synchronized void n_setParameter(float threshold) {
		this.threshold = threshold;
	}

	@Implementation
	protected synchronized void n_setFrameSize(int inputWidth, int inputHeight) {
		frameWidth = inputWidth;
		frameHeight = inputHeight;
	}

	@Implementation
	protected synchronized void n_setRotateMode(int dir) {
		rotateMode = dir;
	}

	@Implementation
	protected synchronized void n_init() {
		results.clear();
	}

	@Implementation
	protected synchronized void n_release() {
		results.clear();
		created = false;
	}

	@Implementation
	protected synchronized long n_extractFaceInfo(byte[] buffer, int nImageFormat, float zoomMultiplier) {
		FaceResult result = new FaceResult();
		if (created && nImageFormat == NV21 && frameWidth > 0 && frameHeight > 0 && buffer != null
				&& buffer.length >= frameWidth * frameHeight) {
			findFace(buffer, result);
		}
		long handle = nextHandle++;
		results.put(handle, result);
		return handle;
	}

	@Implementation
	protected synchronized void n_releaseFaceInfo(long nObjectFaceInfo) {
		results.remove(nObjectFaceInfo);
	}

	@Implementation
	protected synchronized int[] n_faceInfo_region(long nObjectFaceInfo) {
		return lookup(nObjectFaceInfo).region.clone();
	}

	@Implementation
	protected synchronized boolean n_faceInfo_detectedFace(long nObjectFaceInfo) {
		return lookup(nObjectFaceInfo).detected;
	}

	@Implementation
	protected synchronized boolean n_faceInfo_leftEyeOpen(long nObjectFaceInfo) {
		return lookup(nObjectFaceInfo).leftOpen;
	}

	@Implementation
	protected synchronized boolean n_faceInfo_rightEyeOpen(long nObjectFaceInfo) {
		return lookup(nObjectFaceInfo).rightOpen;
	}

	@Implementation
	protected synchronized float n_faceInfo_leftEyeValue(long nObjectFaceInfo) {
		return lookup(nObjectFaceInfo).leftValue;
	}

	@Implementation
	protected synchronized float n_faceInfo_rightEyeValue(long nObjectFaceInfo) {
		return lookup(nObjectFaceInfo).rightValue;
	}

	private FaceResult lookup(long handle) {
		FaceResult result = results.get(handle);
		return result != null ? result : NO_FACE;
	}

	private boolean turned() {
		return rotateMode == 1 || rotateMode == 2;
	}

	/** Luma at (tx, ty) of the turned frame. */
	private int luma(byte[] nv21, int tx, int ty) {
		int w = frameWidth, h = frameHeight;
		int sx, sy;
		if (rotateMode == 1) {
			// 270 degrees clockwise: turned (tx, ty) comes from (w - 1 - ty, tx).
			sx = w - 1 - ty;
			sy = tx;
		} else if (rotateMode == 2) {
			// 90 degrees clockwise: turned (tx, ty) comes from (ty, h - 1 - tx).
			sx = ty;
			sy = h - 1 - tx;
		} else if (rotateMode == 3) {
			sx = w - 1 - tx;
			sy = h - 1 - ty;
		} else {
			sx = tx;
			sy = ty;
		}
		return nv21[sy * w + sx] & 0xff;
	}

	private void findFace(byte[] nv21, FaceResult result) {
		int tw = turned() ? frameHeight : frameWidth;
		int th = turned() ? frameWidth : frameHeight;

		long borderSum = 0;
		int borderCount = 0;
		for (int tx = 0; tx < tw; tx++) {
			borderSum += luma(nv21, tx, 0) + luma(nv21, tx, th - 1);
			borderCount += 2;
		}
		for (int ty = 1; ty < th - 1; ty++) {
			borderSum += luma(nv21, 0, ty) + luma(nv21, tw - 1, ty);
			borderCount += 2;
		}
		int background = (int) (borderSum / borderCount);

		int[] rowCounts = new int[th];
		int[] columnCounts = new int[tw];
		for (int ty = 0; ty < th; ty++) {
			for (int tx = 0; tx < tw; tx++) {
				if (Math.abs(luma(nv21, tx, ty) - background) > STAND_OUT) {
					rowCounts[ty]++;
					columnCounts[tx]++;
				}
			}
		}
		int shorter = Math.min(tw, th);
		int minCount = Math.max(1, shorter / 20);
		int top = first(rowCounts, minCount), bottom = last(rowCounts, minCount);
		int left = first(columnCounts, minCount), right = last(columnCounts, minCount);
		if (top < 0 || left < 0)
			return;
		int width = right - left + 1;
		int height = bottom - top + 1;
		if (width < shorter / 8 || height < shorter / 8 || height < 2 || width < 2)
			return;

		result.detected = true;
		result.region = new int[] { left, top, width, height };
		int middle = left + width / 2;
		int upperBottom = top + height / 2;
		result.leftValue = meanLuma(nv21, left, top, middle, upperBottom) / 255f;
		result.rightValue = meanLuma(nv21, middle, top, right + 1, upperBottom) / 255f;
		result.leftOpen = result.leftValue >= threshold;
		result.rightOpen = result.rightValue >= threshold;
	}

	private float meanLuma(byte[] nv21, int x0, int y0, int x1, int y1) {
		long sum = 0;
		for (int ty = y0; ty < y1; ty++)
			for (int tx = x0; tx < x1; tx++)
				sum += luma(nv21, tx, ty);
		return (float) sum / ((x1 - x0) * (y1 - y0));
	}

	private static int first(int[] counts, int min) {
		for (int i = 0; i < counts.length; i++)
			if (counts[i] >= min)
				return i;
		return -1;
	}

	private static int last(int[] counts, int min) {
		for (int i = counts.length - 1; i >= 0; i--)
			if (counts[i] >= min)
				return i;
		return -1;
	}
}
