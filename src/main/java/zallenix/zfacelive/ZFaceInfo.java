package zallenix.zfacelive;

import zallenix.base.Rect;

/***
 * 活体检测人脸信息
 * 
 * */
public class ZFaceInfo {

	/***
	 * 人脸矩形框
	 * 
	 * */
	public Rect faceRegion = null;

	/***
	 * 是否检测到人脸
	 * 
	 * */
	public boolean flagDetectedFace = false;;

	/***
	 * 左眼是否睁开
	 * 
	 * */
	public boolean flagLeftEyeOpen = false;

	/***
	 * 右眼是否睁开
	 * 
	 * */
	public boolean flagRightEyeOpen = false;

	/***
	 * 左眼Open Degree
	 * 
	 * */
	public float leftEyeValue = 0.0f;

	/***
	 * 右眼Open Degree
	 * 
	 * */
	public float rightEyeValue = 0;
}
