import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet主类 - 应用程序入口
 */
public class SnowMidlet extends MIDlet {

	/** 显示对象 */
	private Display display;

	/** 游戏画布 */
	private SnowCanvas canvas;

	/** 单例实例 */
	static SnowMidlet instance;

	// ==================== 构造方法 ====================

	/**
	 * 默认构造方法 初始化单例实例并设置显示
	 */
	public SnowMidlet() {
		// Stored before anything else so other classes can reach this MIDlet through the static
		// field even while the canvas is still being built.
		SnowMidlet.instance = this;

		// 创建画布
		this.canvas = new SnowCanvas();

		// 获取显示对象并设置当前显示
		this.display = Display.getDisplay(this);
		// The canvas becomes the visible screen here in the constructor, so startApp has nothing
		// to do on launch.
		this.display.setCurrent(this.canvas);
	}

	// ==================== MIDlet生命周期方法 ====================

	/**
	 * 销毁应用程序方法 当应用程序被销毁时调用
	 * 
	 * @param unconditional 是否无条件销毁
	 */
	public void destroyApp(boolean unconditional) {
		// 空实现
	}

	/**
	 * 暂停应用程序方法 当应用程序暂停时调用
	 */
	protected void pauseApp() {
		// 空实现
	}

	/**
	 * 启动应用程序方法 当应用程序启动时调用
	 */
	protected void startApp() {
		// 空实现
	}
}
