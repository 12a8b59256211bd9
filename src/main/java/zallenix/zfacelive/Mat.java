/*
 * Owns one native matrix created in the constructor and freed by release(), with the handle held
 * in native_obj. The native methods all take that handle explicitly. The three libraries load once
 * per class, with the base and core libraries before zfaceliveness.
 */
package zallenix.zfacelive;

/**
 * Wraps a native matrix handle; call release() when done to free it.
 */
public class Mat {

	private long native_obj = 0L;

	static {
		System.loadLibrary("cvlibbase");
		System.loadLibrary("cvlibcore");
		System.loadLibrary("zfaceliveness");
	}

	public Mat() {
		native_obj = n_createMat();
	}

	public void release() {
		n_destoryMat(native_obj);
		// Clearing the handle keeps the object from holding an address that was just freed.
		native_obj = 0L;
	}

	protected native int n_channels(long native_ptr);

	protected native long n_createMat();
	
	protected native void n_destoryMat(long native_ptr);

	protected native int n_getHeight(long native_ptr);

	protected native int n_getWidth(long native_ptr);

	protected native void n_rotate180(long native_ptr);

	protected native void n_rotateLeft(long native_ptr);

	protected native void n_rotateRight(long native_ptr);

	protected native boolean n_toImage(long native_ptr, String path);
	
	

}
