/*
 * Runs native face liveness detection on camera frames and copies per-frame face results into
 * plain Java objects. The constructor creates the native detector and sets its threshold;
 * setFrameSize, setRotateMode and init then configure it before frames go in. Each extractFaceInfo
 * call gets a short-lived native result, reads every field into a ZFaceInfo, then frees it, while
 * getStatus, isDetectedLiveness and getImage read the detector's own state directly.
 */
package zallenix.zfacelive;

import zallenix.base.Rect;

public class ZFaceLiveCapture {

	static {
		System.loadLibrary("cvlibbase");
		System.loadLibrary("cvlibcore");
		System.loadLibrary("zfaceliveness");
	}

	public ZFaceLiveCapture() {
		n_create();
		// Every instance starts with this fixed threshold of 0.45.
		n_setParameter(0.45f);
	}

	public void release() {
		n_release();
	}

	public void setFrameSize(int inputWidth, int inputHeight) {
		this.inputWidth = inputWidth;
		this.inputHeight = inputHeight;
		// The size is kept in Java fields and passed on to the native detector.
		n_setFrameSize(inputWidth, inputHeight);
	}

	public void setRotateMode(int dir) {
		n_setRotateMode(dir);
	}

	public void init() {
		n_init();
	}

	public ZFaceInfo extractFaceInfo(byte[] buffer, int nImageFormat) {
		// The returned handle is valid only until n_releaseFaceInfo below, and the zoom multiplier
		// is always 10.0.
		long nObjectFaceInfo = n_extractFaceInfo(buffer, nImageFormat, 10.0f);
		ZFaceInfo info = new ZFaceInfo();
		info.faceRegion = new Rect(n_faceInfo_region(nObjectFaceInfo));
		info.flagDetectedFace = n_faceInfo_detectedFace(nObjectFaceInfo);
		info.flagLeftEyeOpen = n_faceInfo_leftEyeOpen(nObjectFaceInfo);
		info.flagRightEyeOpen = n_faceInfo_rightEyeOpen(nObjectFaceInfo);
		info.leftEyeValue = n_faceInfo_leftEyeValue(nObjectFaceInfo);
		info.rightEyeValue = n_faceInfo_rightEyeValue(nObjectFaceInfo);
		// Freed only after all six reads, since the returned ZFaceInfo holds Java copies and no
		// native handle.
		n_releaseFaceInfo(nObjectFaceInfo);
		return info;
	}

	private native long n_extractFaceInfo(byte[] buffer, int nImageFormat, float zoomMultiplier);

	private native boolean n_faceInfo_detectedFace(long nObjectFaceInfo);

	private native boolean n_faceInfo_leftEyeOpen(long nObjectFaceInfo);

	private native float n_faceInfo_leftEyeValue(long nObjectFaceInfo);

	private native int[] n_faceInfo_region(long nObjectFaceInfo);

	private native boolean n_faceInfo_rightEyeOpen(long nObjectFaceInfo);

	private native float n_faceInfo_rightEyeValue(long nObjectFaceInfo);

	private native int[] n_getFaceRegion();

	private native void n_releaseFaceInfo(long nObjectFaceInfo);

	private native void n_setRotateMode(int dir);
	
	private native void n_setFrameSize(int inputWidth, int inputHeight);

	private native void n_create();

	private native void n_init();

	private native boolean n_process(byte[] buffer, int nImageFormat);

	private native void n_release();

	private native void n_setParameter(float threshold);

	public native String getStatus();

	public native boolean isDetectedLiveness();

	public native int[] getImage();

	private int inputWidth;
	private int inputHeight;

}
