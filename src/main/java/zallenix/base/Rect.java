package zallenix.base;

/**
 * A rectangle as the native libraries hand it over: left, top, width and height in pixels.
 */
public class Rect {

	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;

	/**
	 * Takes the native array {x, y, width, height}. A null or short array leaves the missing
	 * values at 0, so a missing region reads as the all-zero "no face" rectangle.
	 */
	public Rect(int[] rect) {
		// Missing entries stay 0. Entries after the fourth are ignored.
		if (rect == null)
			return;
		if (rect.length > 0)
			x = rect[0];
		if (rect.length > 1)
			y = rect[1];
		if (rect.length > 2)
			width = rect[2];
		if (rect.length > 3)
			height = rect[3];
	}
}
