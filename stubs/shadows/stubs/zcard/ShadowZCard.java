package stubs.zcard;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import colorspace.ColorSpace;
import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;
import zallenix.zcard.ZCard;

/**
 * Stand-in for the vendor card-detection library behind zallenix.zcard.ZCard (a native binary we
 * can't have). It is a Robolectric shadow: __staticInitializer__ replaces the System.loadLibrary
 * block and the methods below replace the natives. It works on its input by these rules:
 * <ul>
 * <li>detectBuffer reads ARGB ints, detectBufferNV21 an NV21 frame; only the luma counts (for
 * ARGB, (r*77 + g*150 + b*29) / 256). The background is the mean luma of a border strip one
 * twentieth of the shorter side thick. A pixel stands out when it differs from the background by
 * more than max(40, 3 x the strip's standard deviation).</li>
 * <li>The standing-out pixels are grouped on a grid of at most 256 cells along the longer side;
 * the card is the largest 4-connected group of cells. It is found when that group does not touch
 * the frame's edge, covers at least 2% of the frame and fills at least 60% of its bounding box.
 * Each edge of the box is then set at full resolution where at least half of the pixels across the
 * box stand out. Detect returns 1 when a card is found and 0 when none (-1 for a buffer that does
 * not match the size); the rectangle is aligned to even coordinates for NV21.</li>
 * <li>getCardType answers 0 (ID card) when the rectangle's longer side over its shorter is at least
 * 1.50 (an ID-1 card is 1.586, a passport page 1.42), else 1 (passport).</li>
 * <li>crop (ARGB ints) and cropNV21 return the rectangle, sampled to the requested width (and the
 * height keeping the aspect, even for NV21) when the width is not 0; getCropWidth/getCropHeight
 * give the size of the last crop, or of the rectangle before any crop, 0 when no card.</li>
 * <li>convertJ2KToJPG decodes a JPEG 2000 code stream or JP2 file with jj2000 and returns it
 * encoded as JPEG; null when it cannot be decoded.</li>
 * </ul>
 * create and release clear the detection state.
 */
@Implements(value = ZCard.class, isInAndroidSdk = false)
public class ShadowZCard {

	private static final int STAND_OUT = 40;
	private static final double ID_MIN_ASPECT = 1.50;
	private static final int GRID_CELLS = 256;

	private int[] argbSource;
	private byte[] nv21Source;
	private int frameWidth;
	private int frameHeight;

	private boolean found;
	private int rectX;
	private int rectY;
	private int rectW;
	private int rectH;
	private int cropWidth;
	private int cropHeight;

	@Implementation
	protected static void __staticInitializer__() {
		// the vendor libraries are not loaded
	}

	@Implementation
	protected void n_create() {
		clear();
	}

	@Implementation
	protected void n_release() {
		clear();
	}

	private void clear() {
		argbSource = null;
		nv21Source = null;
		frameWidth = 0;
		frameHeight = 0;
		found = false;
		rectX = rectY = rectW = rectH = 0;
		cropWidth = cropHeight = 0;
	}

	@Implementation
	protected int n_detectBuffer(int[] pixels, int width, int height) {
		clear();
		if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height) {
			return -1;
		}
		argbSource = pixels;
		frameWidth = width;
		frameHeight = height;
		return detect(false);
	}

	@Implementation
	protected int n_detectBufferNV21(byte[] pixels, int width, int height) {
		clear();
		if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)) {
			return -1;
		}
		nv21Source = pixels;
		frameWidth = width;
		frameHeight = height;
		return detect(true);
	}

	@Implementation
	protected int n_getCardType() {
		if (!found) {
			return 0;
		}
		double aspect = (double) Math.max(rectW, rectH) / Math.min(rectW, rectH);
		return aspect >= ID_MIN_ASPECT ? 0 : 1;
	}

	@Implementation
	protected int[] n_crop(int cropSize) {
		if (!found) {
			return null;
		}
		int[] size = cropSize(cropSize, false);
		int[] out = new int[size[0] * size[1]];
		for (int j = 0; j < size[1]; j++) {
			int sy = rectY + j * rectH / size[1];
			for (int i = 0; i < size[0]; i++) {
				out[j * size[0] + i] = argbAt(rectX + i * rectW / size[0], sy);
			}
		}
		cropWidth = size[0];
		cropHeight = size[1];
		return out;
	}

	@Implementation
	protected byte[] n_cropNV21(int cropSize) {
		if (!found) {
			return null;
		}
		int[] size = cropSize(cropSize, true);
		int w = size[0];
		int h = size[1];
		byte[] out = new byte[w * h + w * h / 2];
		for (int j = 0; j < h; j++) {
			int sy = rectY + j * rectH / h;
			for (int i = 0; i < w; i++) {
				out[j * w + i] = (byte) lumaAt(rectX + i * rectW / w, sy);
			}
		}
		int pos = w * h;
		for (int j = 0; j < h / 2; j++) {
			int sy = rectY + 2 * j * rectH / h;
			for (int i = 0; i < w / 2; i++) {
				int[] vu = vuAt(rectX + 2 * i * rectW / w, sy);
				out[pos++] = (byte) vu[0];
				out[pos++] = (byte) vu[1];
			}
		}
		cropWidth = w;
		cropHeight = h;
		return out;
	}

	@Implementation
	protected int n_getCropWidth() {
		return found ? cropWidth : 0;
	}

	@Implementation
	protected int n_getCropHeight() {
		return found ? cropHeight : 0;
	}

	@Implementation
	protected byte[] n_convertJ2KToJPG(byte[] j2kBuffer, int len) {
		try {
			BufferedImage image = decodeJ2K(j2kBuffer, len);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(image, "jpg", out)) {
				return null;
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} catch (Error e) {
			// jj2000 reports a corrupt stream with errors as well as exceptions
			return null;
		}
	}

	/** The requested crop size: the rectangle's, or scaled to the width keeping the aspect. */
	private int[] cropSize(int requestedWidth, boolean even) {
		int w = rectW;
		int h = rectH;
		if (requestedWidth > 0) {
			w = requestedWidth;
			h = Math.max(1, Math.round((float) requestedWidth * rectH / rectW));
		}
		if (even) {
			w = Math.max(2, w & ~1);
			h = Math.max(2, h & ~1);
		}
		return new int[] { w, h };
	}

	private int detect(boolean nv21) {
		int width = frameWidth;
		int height = frameHeight;

		// background: a strip along the frame's border
		int strip = Math.max(1, Math.min(width, height) / 20);
		long sum = 0;
		long sumSq = 0;
		long count = 0;
		for (int y = 0; y < height; y++) {
			boolean borderRow = y < strip || y >= height - strip;
			for (int x = 0; x < width; x++) {
				if (borderRow || x < strip || x >= width - strip) {
					int l = lumaAt(x, y);
					sum += l;
					sumSq += (long) l * l;
					count++;
				}
			}
		}
		double mean = (double) sum / count;
		double sd = Math.sqrt(Math.max(0, (double) sumSq / count - mean * mean));
		double threshold = Math.max(STAND_OUT, 3 * sd);

		// coarse grid: a cell stands out when most of its sampled pixels do
		int step = Math.max(1, (Math.max(width, height) + GRID_CELLS - 1) / GRID_CELLS);
		int gw = (width + step - 1) / step;
		int gh = (height + step - 1) / step;
		boolean[] cell = new boolean[gw * gh];
		for (int gy = 0; gy < gh; gy++) {
			for (int gx = 0; gx < gw; gx++) {
				int out = 0;
				int all = 0;
				for (int y = gy * step; y < Math.min(height, (gy + 1) * step); y += Math.max(1, step / 2)) {
					for (int x = gx * step; x < Math.min(width, (gx + 1) * step); x += Math.max(1, step / 2)) {
						all++;
						if (Math.abs(lumaAt(x, y) - mean) > threshold) {
							out++;
						}
					}
				}
				cell[gy * gw + gx] = out * 2 > all;
			}
		}

		// largest 4-connected group of cells
		int[] label = new int[gw * gh];
		int bestSize = 0;
		int[] best = null;
		boolean bestTouches = false;
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		int next = 0;
		for (int start = 0; start < cell.length; start++) {
			if (!cell[start] || label[start] != 0) {
				continue;
			}
			next++;
			label[start] = next;
			queue.add(start);
			int size = 0;
			int minX = gw, minY = gh, maxX = -1, maxY = -1;
			while (!queue.isEmpty()) {
				int c = queue.poll();
				int cx = c % gw;
				int cy = c / gw;
				size++;
				minX = Math.min(minX, cx);
				maxX = Math.max(maxX, cx);
				minY = Math.min(minY, cy);
				maxY = Math.max(maxY, cy);
				int[] neighbours = { cx > 0 ? c - 1 : -1, cx < gw - 1 ? c + 1 : -1, cy > 0 ? c - gw : -1, cy < gh - 1 ? c + gw : -1 };
				for (int n : neighbours) {
					if (n >= 0 && cell[n] && label[n] == 0) {
						label[n] = next;
						queue.add(n);
					}
				}
			}
			if (size > bestSize) {
				bestSize = size;
				best = new int[] { minX, minY, maxX, maxY };
				bestTouches = minX == 0 || minY == 0 || maxX == gw - 1 || maxY == gh - 1;
			}
		}
		if (best == null || bestTouches) {
			return 0;
		}
		int boxCells = (best[2] - best[0] + 1) * (best[3] - best[1] + 1);
		if (bestSize * 50 < gw * gh || bestSize * 10 < boxCells * 6) {
			return 0;
		}

		// refine each edge at full resolution inside the coarse box widened by one cell
		int x0 = Math.max(0, (best[0] - 1) * step);
		int y0 = Math.max(0, (best[1] - 1) * step);
		int x1 = Math.min(width, (best[2] + 2) * step);
		int y1 = Math.min(height, (best[3] + 2) * step);
		int[] rows = new int[y1 - y0];
		int[] cols = new int[x1 - x0];
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if (Math.abs(lumaAt(x, y) - mean) > threshold) {
					rows[y - y0]++;
					cols[x - x0]++;
				}
			}
		}
		int coarseW = (best[2] - best[0] + 1) * step;
		int coarseH = (best[3] - best[1] + 1) * step;
		int top = firstAbove(rows, coarseW / 2, true);
		int bottom = firstAbove(rows, coarseW / 2, false);
		int left = firstAbove(cols, coarseH / 2, true);
		int right = firstAbove(cols, coarseH / 2, false);
		if (top < 0 || left < 0 || bottom <= top || right <= left) {
			return 0;
		}

		rectX = x0 + left;
		rectY = y0 + top;
		rectW = right - left + 1;
		rectH = bottom - top + 1;
		if (nv21) {
			rectX &= ~1;
			rectY &= ~1;
			rectW = Math.max(2, rectW & ~1);
			rectH = Math.max(2, rectH & ~1);
		}
		found = true;
		cropWidth = rectW;
		cropHeight = rectH;
		return 1;
	}

	private static int firstAbove(int[] counts, int limit, boolean fromStart) {
		for (int k = 0; k < counts.length; k++) {
			int i = fromStart ? k : counts.length - 1 - k;
			if (counts[i] >= limit) {
				return i;
			}
		}
		return -1;
	}

	private int lumaAt(int x, int y) {
		if (nv21Source != null) {
			return nv21Source[y * frameWidth + x] & 0xff;
		}
		int p = argbSource[y * frameWidth + x];
		return (((p >> 16) & 0xff) * 77 + ((p >> 8) & 0xff) * 150 + (p & 0xff) * 29) >> 8;
	}

	/** V and U at the pixel (video-range BT.601). */
	private int[] vuAt(int x, int y) {
		if (nv21Source != null) {
			int i = frameWidth * frameHeight + (y / 2) * ((frameWidth + 1) / 2) * 2 + (x / 2) * 2;
			return new int[] { nv21Source[i] & 0xff, nv21Source[i + 1] & 0xff };
		}
		int p = argbSource[y * frameWidth + x];
		int r = (p >> 16) & 0xff;
		int g = (p >> 8) & 0xff;
		int b = p & 0xff;
		int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
		int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
		return new int[] { clamp(v, 255), clamp(u, 255) };
	}

	private int argbAt(int x, int y) {
		if (argbSource != null) {
			return argbSource[y * frameWidth + x];
		}
		int[] vu = vuAt(x, y);
		int c = Math.max(0, lumaAt(x, y) - 16) * 1192;
		int v = vu[0] - 128;
		int u = vu[1] - 128;
		int r = clamp(c + 1634 * v, 262143) >> 10;
		int g = clamp(c - 833 * v - 400 * u, 262143) >> 10;
		int b = clamp(c + 2066 * u, 262143) >> 10;
		return 0xff000000 | (r << 16) | (g << 8) | b;
	}

	private static int clamp(int value, int max) {
		return value < 0 ? 0 : (value > max ? max : value);
	}

	/**
	 * Decodes with jj2000's own pipeline (as its Decoder does): file format, headers, bit stream,
	 * entropy decoding, dequantisation, inverse wavelet and component transform, then the JP2
	 * colour space when there is a JP2 wrapper.
	 */
	private static BufferedImage decodeJ2K(byte[] buffer, int len) throws Exception {
		ParameterList defaults = new ParameterList();
		for (String[] param : Decoder.getAllParameters()) {
			if (param[3] != null) {
				defaults.put(param[0], param[3]);
			}
		}
		ParameterList pl = new ParameterList(defaults);

		ISRandomAccessIO in = new ISRandomAccessIO(new ByteArrayInputStream(buffer, 0, len));
		FileFormatReader ff = new FileFormatReader(in);
		ff.readFileFormat();
		in.seek(ff.JP2FFUsed ? ff.getFirstCodeStreamPos() : 0);

		HeaderInfo hi = new HeaderInfo();
		HeaderDecoder hd = new HeaderDecoder(in, pl, hi);
		int numComps = hd.getNumComps();
		DecoderSpecs decSpec = hd.getDecoderSpecs();
		int[] depth = new int[numComps];
		for (int c = 0; c < numComps; c++) {
			depth[c] = hd.getOriginalBitDepth(c);
		}
		BitstreamReaderAgent breader = BitstreamReaderAgent.createInstance(in, hd, pl, decSpec, false, hi);
		EntropyDecoder entdec = hd.createEntropyDecoder(breader, pl);
		ROIDeScaler roids = hd.createROIDeScaler(entdec, pl, decSpec);
		Dequantizer deq = hd.createDequantizer(roids, depth, decSpec);
		InverseWT invWT = InverseWT.createInstance(deq, decSpec);
		invWT.setImgResLevel(breader.getImgRes());
		ImgDataConverter converter = new ImgDataConverter(invWT, 0);
		BlkImgDataSrc src = new InvCompTransf(converter, decSpec, depth, pl);

		if (ff.JP2FFUsed) {
			ColorSpace csMap = new ColorSpace(in, hd, pl);
			BlkImgDataSrc channels = hd.createChannelDefinitionMapper(src, csMap);
			BlkImgDataSrc resampled = hd.createResampler(channels, csMap);
			BlkImgDataSrc palettized = hd.createPalettizedColorSpaceMapper(resampled, csMap);
			src = hd.createColorSpaceMapper(palettized, csMap);
		}

		int width = src.getImgWidth();
		int height = src.getImgHeight();
		int comps = src.getNumComps();
		int[][] planes = new int[Math.min(comps, 3)][width * height];

		int numTiles = src.getNumTiles();
		int tilesX = src.getNumTiles(null).x;
		for (int t = 0; t < numTiles; t++) {
			src.setTile(t % tilesX, t / tilesX);
			for (int c = 0; c < planes.length; c++) {
				int tw = src.getTileCompWidth(src.getTileIdx(), c);
				int th = src.getTileCompHeight(src.getTileIdx(), c);
				int offX = src.getCompULX(c) - (int) Math.ceil(src.getImgULX() / (double) src.getCompSubsX(c));
				int offY = src.getCompULY(c) - (int) Math.ceil(src.getImgULY() / (double) src.getCompSubsY(c));
				DataBlkInt block = new DataBlkInt(0, 0, tw, th);
				do {
					block = (DataBlkInt) src.getCompData(block, c);
				} while (block.progressive);
				int fixedPoint = src.getFixedPoint(c);
				int bits = src.getNomRangeBits(c);
				int levelShift = 1 << (bits - 1);
				int max = (1 << bits) - 1;
				for (int y = 0; y < th; y++) {
					for (int x = 0; x < tw; x++) {
						int v = (block.data[block.offset + y * block.scanw + x] >> fixedPoint) + levelShift;
						v = v < 0 ? 0 : (v > max ? max : v);
						if (bits != 8) {
							v = v * 255 / max;
						}
						int px = offX + x;
						int py = offY + y;
						if (px < width && py < height) {
							planes[c][py * width + px] = v;
						}
					}
				}
			}
		}

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < width * height; i++) {
			int r = planes[0][i];
			int g = planes.length == 3 ? planes[1][i] : r;
			int b = planes.length == 3 ? planes[2][i] : r;
			image.setRGB(i % width, i / width, (r << 16) | (g << 8) | b);
		}
		return image;
	}
}
