import javax.microedition.lcdui.Image;

/**
 * Logo屏幕类 - 显示游戏启动画面
 */
public final class LogoScreen {

	/** 画布引用 */
	SnowCanvas canvas;

	/**
	 * Screen size defaults to 128x160 and the centre x to 64.
	 */
	Image logoImage;

	/** 屏幕尺寸 */
	int screenWidth = 128;
	int screenHeight = 160;

	/** Logo状态 */
	public int state = 0;

	int centerX = 64;

	int frameCount = 0;
	Image[] splashImages;

	Image[] logoImages = new Image[2];

	Image exitImage;
	Image[] softKeyImages;

	// ==================== 构造方法 ====================

	/**
	 * 构造方法
	 * 
	 * @param canvas 画布引用
	 */
	public LogoScreen(final SnowCanvas canvas) {
		this.canvas = canvas;
	}

	// ==================== 图片加载方法 ====================

	/**
	 * 从/logo/目录加载png图片
	 * 
	 * @param name 文件名
	 * @return 加载的图片对象，失败时返回null
	 */
	public static Image loadImage(final String name) {
		// Failures of any kind are logged and give null, so callers must check for null.
		Image image = null;

		try {
			image = Image.createImage("/logo/" + name + ".png");
		} catch (Exception ex) {

			System.out.println("load_Image:" + name + " don't exist!");
			image = null;

		}

		return image;
	}
}
