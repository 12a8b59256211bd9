package zallenix.zcard;

/**
 * Colour conversions for the card detector's input.
 */
public class Converter {

	/**
	 * Converts ARGB pixels into an NV21 frame (BT.601, video range): the full Y plane, then V and U
	 * interleaved, each the average of its 2x2 block.
	 */
	public static byte[] RGB2NV21(int[] argb, int width, int height) {
		int frameSize = width * height;
		// Rounded up, so odd sizes keep a chroma sample for their last column and row.
		int chromaWidth = (width + 1) / 2;
		int chromaHeight = (height + 1) / 2;
		byte[] nv21 = new byte[frameSize + 2 * chromaWidth * chromaHeight];

		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int pixel = argb[j * width + i];
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8) & 0xff;
				int b = pixel & 0xff;
				// Integer BT.601 luma: grey 0 to 255 maps to 16 to 235. The +128 rounds the >>8.
				nv21[j * width + i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
			}
		}

		int uvIndex = frameSize;
		for (int j = 0; j < chromaHeight; j++) {
			for (int i = 0; i < chromaWidth; i++) {
				int r = 0;
				int g = 0;
				int b = 0;
				int count = 0;
				for (int dy = 0; dy < 2; dy++) {
					for (int dx = 0; dx < 2; dx++) {
						int x = 2 * i + dx;
						int y = 2 * j + dy;
						// Edge blocks of odd-sized images hold fewer than 4 pixels. The count is
						// never 0, because (2i, 2j) always lies inside the image.
						if (x < width && y < height) {
							int pixel = argb[y * width + x];
							r += (pixel >> 16) & 0xff;
							g += (pixel >> 8) & 0xff;
							b += pixel & 0xff;
							count++;
						}
					}
				}
				r /= count;
				g /= count;
				b /= count;
				// V (Cr) comes first, then U (Cb), as NV21 orders them.
				nv21[uvIndex++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				nv21[uvIndex++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
			}
		}
		return nv21;
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
