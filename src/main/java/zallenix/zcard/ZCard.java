/*
 * Detects and crops an identity card or passport from a camera frame by forwarding each call to
 * native code in the zcard library, which is loaded after cvlibbase. No Java field holds detector
 * state: create() and release() bracket the native side, a detectBuffer call hands in an ARGB or
 * NV21 frame, and getCardType, crop, cropNV21 and the crop size getters then read from that native
 * state.
 */
package zallenix.zcard;

public class ZCard {
	
	static {
		try {
			System.loadLibrary("cvlibbase");
			System.loadLibrary("zcard");
		} catch (Exception e) {
			e.getMessage();
		}
	}
	public void create() {
		n_create();
	}
	
	public void release() {
		n_release();
	}
	
	public int detectBuffer(int[] pixels, int width, int height) {
		return n_detectBuffer(pixels, width, height);
	}
	
	public int detectBufferNV21(byte[] pixels, int width, int height) {
		return n_detectBufferNV21(pixels, width, height);
	}
	
	public enum CardType {
		id, passport;
	}
	
	public CardType getCardType() {
		int nType = n_getCardType();
		// Only a native value of 0 means id, and every other value, including negatives, is
		// reported as passport.
		if (nType == 0) {
			return CardType.id;
		} else {
			return CardType.passport;
		}
	}
	
	public int[] crop(int cropWidth) {
		return n_crop(cropWidth);
	}
	
	public byte[] cropNV21(int cropWidth){
		return n_cropNV21(cropWidth);
	}
	
	public int getCropWidth() {
		return n_getCropWidth();
	}
	
	public int getCropHeight() {
		return n_getCropHeight();
	}
	
	public byte[] convertJ2KToJPG(byte[] buffer) {
		// The length comes from the array itself, so a null buffer throws NullPointerException
		// here before native code runs.
		return n_convertJ2KToJPG(buffer, buffer.length);
	}
	
	private native int n_detect(String filePath);
	private native int n_detectBuffer(int[] pixels, int width, int height);
	private native int n_detectBufferNV21(byte[] pixels, int width, int height);
	private native int n_detectJPGBuffer(byte[] pixels, int len);
	private native int n_getCardType();
	private native byte[] n_convertJ2KToJPG(byte[] j2kBuffer, int len);
	private native int[] n_crop(int cropSize);
	private native byte[] n_cropNV21(int cropSize);
	private native int n_getCropWidth();
	private native int n_getCropHeight();
	private native void n_create();
	private native void n_release();
}
