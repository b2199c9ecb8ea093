/*
 * Static helpers for a MIDP game: loading images from the JAR root, drawing with alpha through the
 * shared SnowCanvas.gfx, rectangle overlap tests, a seeded pseudo-random generator, integer sine
 * and cosine from a quarter-wave table, and drawing numbers and letters from digit and glyph
 * images. Alpha drawing rebuilds an ARGB copy of the image on each call unless alpha is 255, in
 * which case it draws directly. drawNumber and drawLetter both route through drawImageAlpha with
 * alpha 255. drawLetter changes the shared clip and then resets it to the full SnowCanvas view.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 游戏工具类，提供各种通用工具方法 */
public final class GameUtils {
	public static int tickCount;

	/** 日志开关 */
	private static boolean logEnabled = true;

	/** 按住的键 */
	static int heldKey;

	/** 伪随机数种子 */
	private static long randomSeed;

	/** 正弦计算数据表（放大1000倍） */
	private static short[] sineTable;

	static {
		// Holds values for whole degrees 0 to 90 only; sin and cos fold every other angle onto
		// this range by symmetry. Entry 0 keeps the array default of 0.
		final short[] table = new short[91];
		table[1] = 17;
		table[2] = 34;
		table[3] = 52;
		table[4] = 69;
		table[5] = 87;
		table[6] = 104;
		table[7] = 121;
		table[8] = 139;
		table[9] = 156;
		table[10] = 173;
		table[11] = 190;
		table[12] = 207;
		table[13] = 224;
		table[14] = 241;
		table[15] = 258;
		table[16] = 275;
		table[17] = 292;
		table[18] = 309;
		table[19] = 325;
		table[20] = 342;
		table[21] = 358;
		table[22] = 374;
		table[23] = 390;
		table[24] = 406;
		table[25] = 422;
		table[26] = 438;
		table[27] = 453;
		table[28] = 469;
		table[29] = 484;
		table[30] = 499;
		table[31] = 515;
		table[32] = 529;
		table[33] = 544;
		table[34] = 559;
		table[35] = 573;
		table[36] = 587;
		table[37] = 601;
		table[38] = 615;
		table[39] = 629;
		table[40] = 642;
		table[41] = 656;
		table[42] = 669;
		table[43] = 681;
		table[44] = 694;
		table[45] = 707;
		table[46] = 719;
		table[47] = 731;
		table[48] = 743;
		table[49] = 754;
		table[50] = 766;
		table[51] = 777;
		table[52] = 788;
		table[53] = 798;
		table[54] = 809;
		table[55] = 819;
		table[56] = 829;
		table[57] = 838;
		table[58] = 848;
		table[59] = 857;
		table[60] = 866;
		table[61] = 874;
		table[62] = 882;
		table[63] = 891;
		table[64] = 898;
		table[65] = 906;
		table[66] = 913;
		table[67] = 920;
		table[68] = 927;
		table[69] = 933;
		table[70] = 939;
		table[71] = 945;
		table[72] = 951;
		table[73] = 956;
		table[74] = 961;
		table[75] = 965;
		table[76] = 970;
		table[77] = 974;
		table[78] = 978;
		table[79] = 981;
		table[80] = 984;
		table[81] = 987;
		table[82] = 990;
		table[83] = 992;
		table[84] = 994;
		table[85] = 996;
		table[86] = 997;
		table[87] = 998;
		table[88] = 999;
		table[89] = 999;
		table[90] = 1000;
		GameUtils.sineTable = table;
	}

	/** 加载png图片 */
	public static Image loadImage(final String name) {
		// Returns null when the resource can't be read, so callers must check before drawing. The
		// name gets a leading slash and a .png suffix, so "bg" loads /bg.png.
		Image image = null;
		try {
			image = Image.createImage("/" + name + ".png");
		} catch (IOException ex) {
			ex.printStackTrace();
			if (GameUtils.logEnabled) {
				System.out.println("\u8b66\u544a:\u4e0d\u80fd\u52a0\u8f7d" + name
						+ ".png\u56fe\u7247,\u8bf7\u786e\u8ba4\u56fe\u7247\u662f\u5426\u5b58\u5728");
			}
		}
		return image;
	}

	/**
	 * 绘制变换后的图片(带透明度)
	 * 
	 * @param image     源图像
	 * @param x         目标X坐标
	 * @param y         目标Y坐标
	 * @param transform 变换方式
	 * @param anchor    锚点
	 * @param alpha     透明度(0-255)
	 */
	public static void drawRegionAlpha(Image image, int x, int y, int transform, int anchor, int alpha) {

		// 如果transform为0,转换为普通带alpha的绘制
		if (transform == 0) {
			drawImageAlpha(image, x, y, anchor, alpha);
			return;
		}

		// The region always covers the whole image, since width and height come from the image
		// itself, so the clamps below never shrink it.
		int width = image.getWidth();
		int height = image.getHeight();

		// 1. 区域验证
		if (width <= 0 || height <= 0)
			return;
		if (height <= 0 || width <= 0)
			return;

		// 2. 边界检查
		if (0 >= image.getWidth() || 0 >= image.getHeight())
			return;
		if (width >= image.getWidth()) {
			width = image.getWidth();
		}
		if (height >= image.getHeight()) {
			height = image.getHeight();
		}

		// 无需透明直接绘制
		if (alpha == 255) {
			SnowCanvas.gfx.drawRegion(image, 0, 0, width, height, transform, x, y, anchor);
			return;
		}

		// 获取RGB数据
		final int[] pixels = new int[width * height];
		// Fills an opaque scratch image with magenta first, so pixels the source leaves uncovered
		// read back as that colour and can be made fully transparent below.
		final Image mutableImage = Image.createImage(width, height);
		Graphics g = mutableImage.getGraphics();
		g.setColor(255, 0, 255);
		g.fillRect(0, 0, width, height);
		g.drawImage(image, 0, 0, 0);
		mutableImage.getRGB(pixels, 0, width, 0, 0, width, height);

		// 替换透明像素（洋红色背景）
		for (int i = 0; i < pixels.length; ++i) {
			// Magenta, two other fixed colours and a pixel equal to 0 become fully transparent.
			// Every other pixel keeps its RGB and takes alpha as its top byte, e.g. alpha 128
			// turns 0xFF102030 into 0x80102030.
			if ((pixels[i] & 0xFFFFFF) == 0xFF00FF || (pixels[i] & 0xFFFFFF) == 16515324
					|| (pixels[i] & 0xFFFFFF) == 16253176 || pixels[i] == 0) {
				pixels[i] = 0;
			} else {
				pixels[i] = ((alpha & 0xFF) << 24) | (((pixels[i] >> 16 & 0xFF) << 16)
						| (((pixels[i] >> 8 & 0xFF) << 8) | (pixels[i] & 0xFF)));
			}
		}

		// 创建新的Image
		try {
			// createRGBImage with processAlpha true keeps the per-pixel alpha; any failure is
			// printed and nothing is drawn.
			final Image rgbImage = Image.createRGBImage(pixels, width, height, true);
			SnowCanvas.gfx.drawRegion(rgbImage, 0, 0, width, height, transform, x, y, anchor);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 绘制图片(带透明度)
	 * 
	 * @param img    要绘制的图片
	 * @param x      目标X坐标
	 * @param y      目标Y坐标
	 * @param anchor 锚点
	 * @param alpha  透明度(0-255)
	 */
	public static void drawImageAlpha(Image img, int x, int y, int anchor, int alpha) {
		Image alphaImg = img;

		// 无需透明直接绘制
		if (alpha == 255) {
			SnowCanvas.gfx.drawImage(alphaImg, x, y, anchor);
			return;
		}

		int width = alphaImg.getWidth();
		int height = alphaImg.getHeight();

		// 获取RGB数据
		final int[] pixels = new int[width * height];
		// Same magenta-background method as drawRegionAlpha, but without a transform; a new
		// scratch image and pixel buffer are allocated on every call below alpha 255.
		final Image mutableImage = Image.createImage(width, height);
		Graphics g3 = mutableImage.getGraphics();
		g3.setColor(255, 0, 255);
		g3.fillRect(0, 0, width, height);
		g3.drawImage(alphaImg, 0, 0, 0);
		mutableImage.getRGB(pixels, 0, width, 0, 0, width, height);

		// 替换透明像素（洋红色背景）
		for (int i = 0; i < pixels.length; ++i) {
			if ((pixels[i] & 0xFFFFFF) == 0xFF00FF || (pixels[i] & 0xFFFFFF) == 16515324
					|| (pixels[i] & 0xFFFFFF) == 16253176 || pixels[i] == 0) {
				pixels[i] = 0;
			} else {
				pixels[i] = ((alpha & 0xFF) << 24)
						| (((pixels[i] >> 16 & 0xFF) << 16) | (((pixels[i] >> 8 & 0xFF) << 8) | (pixels[i] & 0xFF)));
			}
		}

		// 创建新的Image
		try {
			final Image rgbImage = Image.createRGBImage(pixels, width, height, true);
			SnowCanvas.gfx.drawImage(rgbImage, x, y, anchor);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 碰撞判断
	 * 
	 * @param x1 第一个矩形X
	 * @param y1 第一个矩形Y
	 * @param w1 第一个矩形宽
	 * @param h1 第一个矩形高
	 * @param x2 第二个矩形X
	 * @param y2 第二个矩形Y
	 * @param w2 第二个矩形宽
	 * @param h2 第二个矩形高
	 * @return 是否碰撞
	 */
	public static boolean rectsIntersect(final int x1, final int y1, final int w1, final int h1, final int x2,
			final int y2, final int w2, final int h2) {
		// Uses strict comparisons, so boxes that only share an edge do not count: x1=0, w1=10,
		// x2=10 gives 10 > 10, which is false.
		return x1 + w1 > x2 && y1 + h1 > y2 && x2 + w2 > x1 && y2 + h2 > y1;
	}

	/**
	 * 检查点是否在以(rectX, rectY)为左上角、宽4高24的矩形内
	 * 
	 * @param x      点的X坐标
	 * @param y      点的Y坐标
	 * @param rectX  矩形X坐标
	 * @param rectY  矩形Y坐标
	 * @param width  未使用
	 * @param height 未使用
	 * @return true表示在矩形内，false表示不在
	 */
	public static boolean pointInRect(final int x, final int y, final int rectX, final int rectY, final int width,
			final int height) {
		// Edges are excluded, so x must be rectX+1 to rectX+3 and y must be rectY+1 to rectY+23.
		return x > rectX && x < rectX + 4 && y > rectY && y < rectY + 24;
	}

	/** 碰撞检测，数组为 {x, y, 宽, 高} **/
	public static boolean boxesOverlap(final int[] rect1, final int[] rect2) {
		// Same strict test as rectsIntersect on {x, y, width, height} arrays; each array needs at
		// least four entries.
		return rect1[0] + rect1[2] > rect2[0] && rect1[1] + rect1[3] > rect2[1]
				&& rect2[0] + rect2[2] > rect1[0] && rect2[1] + rect2[3] > rect1[1];
	}

	/** 根据边界生成随机数 **/
	public static int nextRandom(final int bound) {
		// A bound of 1 or below returns 0 without advancing the seed.
		if (bound <= 1) {
			return 0;
		}
		// Linear congruential step on the shared seed. Bits 16 to 30 give 0..32767 before the
		// modulo, so results lie in 0..bound-1 and never exceed 32767, even for larger bounds.
		final long seed = GameUtils.randomSeed * 214013L + 2531011L;
		GameUtils.randomSeed = seed;
		return (int) ((seed >> 16 & 0x7FFFL) % bound);
	}

	public static int abs(final int value) {
		return (value < 0) ? (-value) : value;
	}

	public static Image[] loadImageSequence(final String path, final int count) {
		String baseName = null;
		String extension = null;
		// Splits at the last dot so the index goes before the extension: "walk/a.png" with count 3
		// loads /walk/a0.png, /walk/a1.png and /walk/a2.png.
		for (int i = path.length() - 1; i >= 0; --i) {
			if (path.charAt(i) == '.') {
				extension = path.substring(i);
				baseName = path.substring(0, i);
				break;
			}
		}
		// Without a dot the index is simply appended: "run" gives /run0, /run1 and so on.
		if (extension == null) {
			baseName = path;
			extension = "";
		}
		final Image[] images = new Image[count];
		Image image;
		for (int j = 0; j < count; ++j) {
			final String fileName = baseName + j + extension;
			// A missing frame leaves null in its slot instead of stopping the rest of the
			// sequence.
			try {
				image = Image.createImage("/" + fileName);
			} catch (IOException ex) {
				System.out.println("can't load spx image Name " + fileName + "\n");
				image = null;
			}
			images[j] = image;
		}
		return images;
	}

	public static int sin(final int angle) {
		// Normalises any int, negatives included, into 0..359: -30 % 360 is -30, then (360 - 30) %
		// 360 gives 330. The result is the sine at the table's scale of 1000.
		final int degrees = (360 + angle % 360) % 360;
		int result = 0;
		if (degrees >= 0 && degrees <= 90) {
			result = GameUtils.sineTable[degrees];
		} else if (degrees > 90 && degrees <= 180) {
			result = GameUtils.sineTable[180 - degrees];
		} else if (degrees > 180 && degrees <= 270) {
			result = -GameUtils.sineTable[degrees - 180];
		} else if (degrees > 270) {
			// The fourth quadrant mirrors about 360 and negates: 330 reads -table[30].
			result = -GameUtils.sineTable[360 - degrees];
		}
		return result;
	}

	public static int cos(final int angle) {
		final int degrees = (360 + angle % 360) % 360;
		int result = 0;
		if (degrees >= 0 && degrees <= 90) {
			result = GameUtils.sineTable[90 - degrees];
		} else if (degrees > 90 && degrees <= 180) {
			// cos(120) lands here as -table[30]; each quadrant maps onto the quarter table with
			// the matching sign.
			result = -GameUtils.sineTable[degrees - 90];
		} else if (degrees > 180 && degrees <= 270) {
			result = -GameUtils.sineTable[270 - degrees];
		} else if (degrees > 270) {
			result = GameUtils.sineTable[degrees - 270];
		}
		return result;
	}

	/** 用数字图片绘制数字，每个数字宽8像素 */
	public static void drawNumber(long value, final int x, final int y, final int anchor, final int reserved1,
			final int spacing, final int reserved2, final Image[] digits) {
		int digitCount = 1;
		long divisor;
		// Counts digits by growing the divisor past value: 305 ends with digitCount 3 and divisor
		// 1000, and 0 still counts as one digit.
		for (divisor = 10L; value > divisor - 1L; divisor *= 10L) {
			++digitCount;
		}
		int offsetX = 0;
		// Anchor bits follow Graphics. RIGHT (8) shifts left by the full width 8*n +
		// (n-1)*spacing, and HCENTER (1) by half of it; for 305 with spacing 2 that is 28 or 14
		// pixels.
		if ((anchor & 0x8) == 8) {
			offsetX = -((digitCount << 3) + (digitCount - 1) * spacing);
		} else if ((anchor & 0x1) == 1) {
			offsetX = -(((digitCount << 3) + (digitCount - 1) * spacing) / 2);
		}
		int digitAnchor;
		// The vertical anchor maps to BOTTOM|LEFT (36), VCENTER|LEFT (6) or TOP|LEFT (20), since
		// each digit is placed from its left edge.
		if ((anchor & 0x20) == 32) {
			digitAnchor = 36;
		} else if ((anchor & 0x2) == 2) {
			digitAnchor = 6;
		} else {
			digitAnchor = 20;
		}
		// Draws the leading digit first. For 305, divisor 100 draws digits[3], then 10 draws
		// digits[0], then 1 draws digits[5]; digits must hold images for 0 to 9.
		while (divisor != 1L) {
			divisor /= 10L;
			drawImageAlpha(digits[(int) (value / divisor)], x + offsetX, y, digitAnchor, 255);
			value = (int) (value % divisor);
			offsetX += 8;
			offsetX += spacing;
		}
	}

	public static void drawLetter(final char letter, final int x, final int y, final int reserved1,
			final int reserved2, final int reserved3, final Image image) {
		// Glyphs are 8x8 cells in rows of image width / 8, starting at 'A'. With a 64-pixel-wide
		// image, 'K' is index 10, column 2, row 1, so the image is drawn at (x-16, y-8) and the
		// clip shows only that cell.
		final int index = letter - 'A';
		SnowCanvas.gfx.setClip(x, y, 8, 8);
		drawImageAlpha(image, x - (index % (image.getWidth() / 8) << 3), y - (index / (image.getWidth() / 8) << 3), 20, 255);
		// Restores the clip to the whole view, so any clip the caller set beforehand is not kept.
		SnowCanvas.gfx.setClip(0, 0, SnowCanvas.viewWidth, SnowCanvas.viewHeight);
	}

	/** 从图片中截取宽6高11的区域绘制，超出图片的部分被裁掉 */
	public static void drawClippedImage(final int x, final int y, final Image image, int srcX, int srcY,
			final int reserved1, final int reserved2) {
		// Trims a fixed 6x11 source window to the image: srcX -2 leaves width 4 from column 0, and
		// srcX 10 on a 14-wide image also leaves width 4.
		int regionHeight = 11;
		int regionWidth = 6;
		if (srcX < 0) {
			regionWidth += srcX;
			srcX = 0;
		}
		if (srcY < 0) {
			regionHeight += srcY;
			srcY = 0;
		}
		// A window pushed fully off the left or top edge draws nothing.
		if (regionWidth <= 0 || regionHeight <= 0) {
			return;
		}
		if (srcX + regionWidth > image.getWidth()) {
			regionWidth -= srcX + regionWidth - image.getWidth();
		}
		if (srcY + regionHeight > image.getHeight()) {
			regionHeight -= srcY + regionHeight - image.getHeight();
		}
		SnowCanvas.gfx.drawRegion(image, srcX, srcY, regionWidth, regionHeight, 0, x, y, 0);
	}
}
