/*
 * Creates a native rectangle on construction and keeps only the returned handle in nativeObj.
 */
package zallenix.base;

public class RectInvoke {

	private long nativeObj = 0;

	static {
		System.loadLibrary("cvlibbase");
	}

	public RectInvoke(){
		nativeObj = ncreateRect();
	}

	private static native long ncreateRect();
	private static native int[] ngetRect(long nativeObj);
	private static native void nsetRect(long nativeObj, int index, int[] rect);
}
