/*
 * Runs a small MIDP game: the constructor starts a thread whose run loop advances game logic,
 * requests a repaint and sleeps for a frame delay chosen by the speed setting. paint dispatches on
 * the top-level state to draw the logo sequence, title, main menu, settings, help, about and exit
 * screens, and hands in-game drawing to paintState. keyPressed and keyReleased change state, the
 * static subState and the player's input bits, so the logic thread, paint and key handlers all
 * read the same fields with no locking. Progress is saved as two ints in the "option_fjx" record
 * store. A ranking record is built with TileMap's write helpers and stored under saveName.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both the screen and the game loop, since it is the Runnable the constructor hands to its
 * own thread.
 */
public final class SnowCanvas extends Canvas implements Runnable {

	public static boolean ready = false;

	/**
	 * When cleared, the next pass of run makes a platform request through the MIDlet, sets this
	 * back to true and destroys the app. Main menu entry 1 clears it, and so does key -7 in state
	 * 66.
	 */
	boolean running = true;
	private LogoScreen intro;
	/**
	 * Top-level screen: 0 logo sequence, 1 title, 2 main menu, 3 in game, 5 settings, 6 help, 7
	 * about, 66 and 88 exit screens. Any other value paints nothing and ignores keys.
	 */
	public int state = -1;

	/**
	 * In-game phase, read only while state is 3: 0 level-start wait, 1 play, 2 stage scroll, 4
	 * update only, 5 end screen, 6 continue countdown, 77 pause menu, 78 save notice, 79 speed, 80
	 * help, 81 return-to-menu confirmation.
	 */
	public static int subState = -1;
	TileMap stage;

	GameScreen gameState;
	/**
	 * loadLevel and startStage increment this before loading, so a caller sets it to one less than
	 * the level it wants.
	 */
	int level;
	/**
	 * Replaced at the start of every paint call. paintState and the drawing helpers draw through
	 * it, so they are only valid during a paint.
	 */
	static Graphics gfx;
	/**
	 * Frame counter for the current subState. It is reset to 0 whenever a level starts or a phase
	 * ends, and run clamps it to 10000 once it passes 999999.
	 */
	public int tick;
	Image[] digitImages;
	Image levelBanner;

	private Image[] titleImages = new Image[10];
	private Image[] menuImages = new Image[10];

	/**
	 * Record store name under which the ranking record is saved once name entry finishes.
	 */
	private String saveName = "SnowRanking.Save";
	/**
	 * The visible area is 128 by 160, while baseHeight 224 is the height of a full stage.
	 * startStage uses it as the scroll distance and the HUD is placed against it.
	 */
	public static int viewWidth ;
	public static int viewHeight;
	public static int baseWidth ;
    public static int baseHeight;

	public static int offset = 0;
	/**
	 * Set by hideNotify. While true, paint shows only a resume prompt, run skips game logic, and
	 * only key -5 clears it.
	 */
	private boolean hidden;
	/**
	 * Index 0..2 into the frame delays {160, 80, 0} ms in run, and through {2, 1, 0} into the
	 * speed labels. Index 0 gives a 160 ms delay, mapped to 2 and labelled slow. The default 1
	 * gives 80 ms, labelled medium.
	 */
	private int speedIndex;
	private int helpPage;
	private int aboutPage;
	/**
	 * Set by startStage so the stage scroll reloads the tileset at most once, on levels 4 and 7.
	 */
	private boolean levelReady;

	/**
	 * Counts frames after finished is set. The end screen appears when it reaches exactly 1000.
	 */
	private int idleTicks;

	private int blinkCounter;
	/**
	 * Cycles 31..34 after first counting up from 0. The title prompt is drawn only on 31 and 32,
	 * so after the first 31 frames it blinks on for two frames out of four.
	 */
	private int blinkFrame;
	/**
	 * Set after the ranking is written on level 50, so the end screen waits 1000 frames instead of
	 * appearing at once.
	 */
	boolean finished;
	/**
	 * Base time for the subState 6 countdown, which shows 9 minus the whole seconds since this
	 * time. Lowering it by 1000 takes one second off the count.
	 */
	private long lastTime;


	/**
	 * Main menu selection 0..5. It matches the menus array in paintMenu and the branches of the
	 * confirm key in keyPressed.
	 */
	int menuIndex;

	/**
	 * Pause menu selection 0..4: continue, save, settings, help, main menu.
	 */
	private int saveMenuIndex;
	/**
	 * Settings row: 0 is speed, 1 is delete save.
	 */
	private int optionRow;
	/**
	 * While true, the settings screen draws the delete dialog on top. Up and down are blocked, -6
	 * deletes the save and exits, and -7 cancels.
	 */
	private boolean confirmDelete;

	int[] scores;


	/**
	 * Only slot 2 is used here. It is loaded on first use as the HUD panel drawn in paintState.
	 */
	private Image[] panelImages;
	/**
	 * Level stored in record 1 of "option_fjx". Starting a game resumes at this level.
	 */
	private int savedLevel;

	/**
	 * Credits stored with savedLevel. The default of 3 applies when no save exists, and this
	 * amount is added to credits on each continue.
	 */
	private int savedCoins;
	
	/**
	 * Fixes the view sizes, then builds the logo screen and loads its images. A failed load is
	 * caught so construction still finishes. TileMap and GameScreen are created before the thread
	 * starts because run and paint use them from the first frame.
	 */
	public SnowCanvas() {
		this.hidden = false;
		this.speedIndex = 1;
	    this.idleTicks = 0;
	    this.blinkCounter = 0;
	    this.blinkFrame = 0;
	    this.finished = false;
	    this.scores = new int[4];
	    this.panelImages = new Image[5];
	    this.savedCoins = 3;
		viewWidth=128;
		viewHeight=160;
		baseWidth =128;
        baseHeight=224;
		offset = 0;
		intro=new LogoScreen(this);
		try {
			intro.logoImage = Image.createImage("/Title/0.png");
			intro.logoImages[0] = LogoScreen.loadImage("0");
			intro.logoImages[1] = LogoScreen.loadImage("s1");
		} catch (Exception e) {
		}
		intro.state = 0;
		this.state = 0;
		stage = new TileMap(this);
		gameState = new GameScreen(this);
		GameScreen.autoPlay = true;
		this.setFullScreenMode(true);
		// The loop thread starts last, after every field it reads has been set.
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Draws one frame for the current state. Several branches also move the logic forward, such as
	 * the logo sequence and the title blink, so their timing depends on how often the platform
	 * repaints.
	 */
	protected final void paint(Graphics g) {
		gfx=g;
		// Checked before the state switch, so a hidden game shows only this prompt whatever the
		// state.
		if(hidden)
		{
			gfx.setColor(0,0,0);
			gfx.fillRect(0,0,getWidth(), getHeight());
			gfx.setColor(0xffffff);
			gfx.drawString("按确认键继续", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		switch (state) {
		case 0:
			// logo and splash sequence
			intro.frameCount++;
			// First phase: logo images on black. After more than 15 paints the five splash images
			// are loaded and intro.state jumps to 40.
			if (intro.state < 40) {
				gfx.setColor(0);
				gfx.fillRect(0, 0, intro.screenWidth, intro.screenHeight);
				gfx.drawImage(intro.logoImage, intro.screenWidth / 8 - 16, intro.screenHeight / 8 - 15, 0);
				gfx.drawImage(intro.logoImages[0], intro.centerX - intro.logoImages[0].getWidth() / 2,
						intro.screenHeight - 60, Graphics.LEFT | Graphics.TOP);
				if (intro.frameCount > 15) {
					try {
						intro.splashImages = new Image[5];
						for (int i = 0; i < intro.splashImages.length; i++) {
							intro.splashImages[i] = LogoScreen.loadImage("" + i);
						}
					} catch (Exception e) {
					}
					intro.state = 40;
				}
			} else {
				// From here each paint advances intro.state by one. 41..54 (14 frames) show logo 1
				// on black, 55..74 (20 frames) show splash 3 on white, and 75..94 (20 frames) show
				// splash 4. At 95 the images are dropped and the title starts.
				intro.state++;
				if (intro.state < 55) {
					gfx.setColor(0);
					gfx.fillRect(0, 0, intro.screenWidth, intro.screenHeight);
					gfx.drawImage(intro.logoImages[1], intro.screenWidth / 2, intro.screenHeight / 2 - 23,
							Graphics.HCENTER | Graphics.TOP);
				} else if (intro.state < 75) {
					gfx.setColor(0xffffff);
					gfx.fillRect(0, 0, intro.screenWidth, intro.screenHeight);
					gfx.drawImage(intro.splashImages[3], intro.screenWidth / 2, intro.screenHeight / 2 - 27,
							Graphics.HCENTER | Graphics.TOP);
				} else if (intro.state < 95) {
					gfx.setColor(0xffffff);
					gfx.fillRect(0, 0, intro.screenWidth, intro.screenHeight);
					gfx.drawImage(intro.splashImages[4], intro.screenWidth / 2, intro.screenHeight / 2 - 27,
							Graphics.HCENTER | Graphics.TOP);
				} else {
					// The images are released before leaving so they do not stay in memory for the
					// rest of the game.
					intro.logoImages = null;
					intro.logoImage = null;
					intro.splashImages = null;
					intro.canvas.state = 1;
				}
			}
			break;
		case 1:
			gfx.setColor(0);
			gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
			gfx.setColor(0x60f0d3);
			gfx.fillRect(0, 0, this.getWidth(), this.getHeight());

			// The title images are loaded on first use and kept until a game starts, where
			// keyPressed nulls them.
			if(titleImages[0]==null)
			{
				titleImages[0] = GameUtils.loadImage("Title/0");
			}
			if (titleImages[1] == null)
			{
				titleImages[1] = GameUtils.loadImage("Title/1");
			}
			gfx.drawImage(titleImages[1], 0, 0, 0);
			gfx.drawImage(titleImages[0], this.getWidth() / 2, 5, Graphics.HCENTER | Graphics.TOP);

			gfx.setColor(0);
			blinkCounter++;
			if(blinkCounter>11) {blinkCounter=0;
			}
			 if(blinkFrame==31||blinkFrame==32) {
				 gfx.drawString("按确认键继续", this.getWidth() / 2, this.getHeight() / 2 + 40, Graphics.HCENTER| Graphics.TOP);
			}
				blinkFrame++;
				if(blinkFrame>34) {blinkFrame=31;
				}
			break;
		case 2:
			// The clip limits menu drawing to the 128 by 160 view.
			gfx.setClip(0, 0, viewWidth, viewHeight);
			this.paintMenu(gfx);
			break;
		case 3:
			gfx.setColor(0xff91aaff);
			gfx.fillRect(0, 0, viewWidth, viewHeight);
			// In-game coordinates are shifted up by 64 for paintState, which switches back to
			// screen coordinates for the HUD. Translating back afterwards leaves the origin where
			// the next paint expects it.
			gfx.translate(0, -64);
			paintState();
			gfx.translate(0, 64);
			break;
		case 5:
			gfx.setColor(0, 0, 0);
			gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
			// The two row branches differ only in which label is pink: the selected row is pink
			// and the other is white.
			if (this.optionRow == 0) {
				gfx.setColor(255, 51, 102);
				gfx.drawString("速度:", this.getWidth() / 2 - 30, this.getHeight() / 2 - 40, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.setColor(0xffffff);
				gfx.drawString("删除存档", this.getWidth() / 2, this.getHeight() / 2 + 30, Graphics.HCENTER
						| Graphics.BOTTOM);
				// Maps speedIndex to a label number: index 0 gives 2 (slow), index 1 gives 1
				// (medium), index 2 gives 0 (fast), matching the delays used in run.
				int speeds[] = { 2, 1, 0 };
				switch (speeds[this.speedIndex]) {
				case 0:
					gfx.setColor(0xffffff);
					gfx.drawString("  快  ", this.getWidth() / 2 + 20, this.getHeight() / 2 - 40, Graphics.HCENTER
							| Graphics.BOTTOM);
					break;
				case 1:
					gfx.setColor(0xffffff);
					gfx.drawString("  中  ", this.getWidth() / 2 + 20, this.getHeight() / 2 - 40, Graphics.HCENTER
							| Graphics.BOTTOM);
					break;
				case 2:
					gfx.setColor(0xffffff);
					gfx.drawString("  慢  ", this.getWidth() / 2 + 20, this.getHeight() / 2 - 40, Graphics.HCENTER
							| Graphics.BOTTOM);
					break;
				}
				gfx.drawString("<", this.getWidth() / 2, this.getHeight() / 2 - 40, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.drawString(">", this.getWidth() / 2 + 40, this.getHeight() / 2 - 40, Graphics.HCENTER
						| Graphics.BOTTOM);

				gfx.setColor(0xffffff);
				gfx.drawString(" 返回  ", this.getWidth(), this.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
			} else if (this.optionRow == 1) {
				gfx.setColor(0xffffff);
				gfx.drawString("速度:", this.getWidth() / 2 - 30, this.getHeight() / 2 - 40, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.setColor(255, 51, 102);
				gfx.drawString("删除存档", this.getWidth() / 2, this.getHeight() / 2 + 30, Graphics.HCENTER
						| Graphics.BOTTOM);
				int speeds[] = { 2, 1, 0 };
				switch (speeds[this.speedIndex]) {
				case 0:
					gfx.setColor(0xffffff);
					gfx.drawString("  快  ", this.getWidth() / 2 + 20, this.getHeight() / 2 - 40, Graphics.HCENTER
							| Graphics.BOTTOM);
					break;
				case 1:
					gfx.setColor(0xffffff);
					gfx.drawString("  中  ", this.getWidth() / 2 + 20, this.getHeight() / 2 - 40, Graphics.HCENTER
							| Graphics.BOTTOM);
					break;
				case 2:
					gfx.setColor(0xffffff);
					gfx.drawString("  慢  ", this.getWidth() / 2 + 20, this.getHeight() / 2 - 40, Graphics.HCENTER
							| Graphics.BOTTOM);
					break;
				}
				gfx.drawString("<", this.getWidth() / 2, this.getHeight() / 2 - 40, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.drawString(">", this.getWidth() / 2 + 40, this.getHeight() / 2 - 40, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.setColor(0xffffff);
				gfx.drawString(" 返回  ", this.getWidth(), this.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
				// The dialog repaints over the whole settings screen, so only it is visible while
				// confirmDelete is true.
				if (confirmDelete) {
					gfx.setColor(0, 0, 0);
					gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
					gfx.setColor(0xffffff);
					gfx.fillRoundRect(13, 15, 99, 124, 22, 22);
					gfx.setColor(0x81d239);
					gfx.fillRoundRect(13 + 2, 15 + 2, 99 - 4, 124 - 4, 20, 20);
					gfx.setColor(0);
					gfx.drawString("删除存档同", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
					gfx.drawString("时关闭游戏", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);

					gfx.drawString(" 确认 ", this.getWidth() / 2 - 30, 110, Graphics.HCENTER | Graphics.TOP);
					gfx.drawString(" 返回 ", this.getWidth() / 2 + 30, 110, Graphics.HCENTER | Graphics.TOP);
				}
			}
			break;

		case 6: {

			gfx.setColor(0);
			gfx.fillRect(0, 0, viewWidth, viewHeight);
			gfx.setColor(250, 250, 250);
			gfx.setColor(258756164);
			gfx.setColor(258756164);
			gfx.drawString(" 游戏帮助 ", this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
			gfx.setColor(255, 255, 255);
			// helpPage 0..2 picks three lines of text. Arrows are drawn only toward pages that
			// exist: ">" on pages 0 and 1, "<" on pages 1 and 2.
			if (this.helpPage == 0) {
				gfx.drawString("移动:", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("上,下,左, ", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("右方向键,", this.getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);

				gfx.drawString(">", this.getWidth() / 2 + 20, 134, Graphics.HCENTER | Graphics.BOTTOM);
			} else if (this.helpPage == 1) {
				gfx.drawString("数字键2,4,6,8", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("左软键:菜单", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("右软键:返回", this.getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString(">", this.getWidth() / 2 + 20, 134, Graphics.HCENTER | Graphics.BOTTOM);
				gfx.drawString("<", this.getWidth() / 2 - 20, 134, Graphics.HCENTER | Graphics.BOTTOM);
			} else if (this.helpPage == 2) {
				gfx.drawString("攻击:", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("数字键5,", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("确认键", this.getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);

				gfx.drawString("<", this.getWidth() / 2 - 20, 134, Graphics.HCENTER | Graphics.BOTTOM);
			}

			
			gfx.drawString((this.helpPage + 1) + "/3", this.getWidth() / 2, 134, Graphics.HCENTER | Graphics.BOTTOM);
			gfx.setColor(0xffffff);
			gfx.drawString(" 返回  ", this.getWidth(), this.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
			break;
		}
		case 7: {
			gfx.setColor(0);
			gfx.fillRect(0, 0, viewWidth, viewHeight);
			gfx.setColor(250, 250, 250);
			gfx.setColor(258756164);
			gfx.drawString(" 游戏关于 ", this.getWidth() / 2, 10, Graphics.HCENTER | Graphics.TOP);
			gfx.setColor(255, 255, 255);
			// aboutPage 0..9 picks three lines per page. The first page has only ">", the last
			// only "<", and the pages in between have both.
			if (this.aboutPage == 0) {
				gfx.drawString("开发商：", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("星辰示例软  ", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("件科技咨询", this.getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);

				gfx.drawString(">", this.getWidth() / 2 + 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);
			} else if (this.aboutPage == 1) {
				gfx.drawString("有限公司", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("网址： ", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("www.studio.example", this.getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString(">", this.getWidth() / 2 + 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.drawString("<", this.getWidth() / 2 - 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);

			} else if (this.aboutPage == 2) {
				gfx.drawString("客服邮箱：", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("game@studio.example ", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("客服电话：", this.getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);

				gfx.drawString(">", this.getWidth() / 2 + 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.drawString("<", this.getWidth() / 2 - 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);

			} else if (this.aboutPage == 3) {
				gfx.drawString("0000-", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("00000000-000   ", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("星辰示例软件", this.getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString(">", this.getWidth() / 2 + 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.drawString("<", this.getWidth() / 2 - 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);

			} else if (this.aboutPage == 4) {
				gfx.drawString("科技咨询有限", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("公司为雪人兄  ", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("弟(官方正版)", this.getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString(">", this.getWidth() / 2 + 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.drawString("<", this.getWidth() / 2 - 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);

			} else if (this.aboutPage == 5) {
				gfx.drawString("的软件著", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("作权人.   ", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("星辰示例软", this.getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString(">", this.getWidth() / 2 + 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.drawString("<", this.getWidth() / 2 - 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);

			} else if (this.aboutPage == 6) {
				gfx.drawString("件科技咨", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("询有限公司", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("在中国大陆  ", this.getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString(">", this.getWidth() / 2 + 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.drawString("<", this.getWidth() / 2 - 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);

			} else if (this.aboutPage == 7) {
				gfx.drawString("从事本游戏", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("的商业运营. ", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("星辰示例软", this.getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString(">", this.getWidth() / 2 + 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.drawString("<", this.getWidth() / 2 - 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);

			} else if (this.aboutPage == 8) {
				gfx.drawString("件科技咨询", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("有限公司同时", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("负责处理本 ", this.getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString(">", this.getWidth() / 2 + 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.drawString("<", this.getWidth() / 2 - 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);

			} else if (this.aboutPage == 9) {
				gfx.drawString("游戏运营的", this.getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("相关客户服 ", this.getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("务及技术支持.", this.getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("<", this.getWidth() / 2 - 25, this.getHeight() - 20, Graphics.HCENTER
						| Graphics.BOTTOM);
			}
			// The counter is 1-based, so page 0 shows "1/10".
			gfx.drawString((this.aboutPage + 1) + "/10", this.getWidth() / 2, this.getHeight() - 20,
					Graphics.HCENTER | Graphics.BOTTOM);
			gfx.setColor(0xffffff);
			gfx.drawString(" 返回  ", this.getWidth(), this.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
			break;
		}
		// Uses exitImage and softKeyImages on the logo screen object, so these must be loaded
		// before entering the state. Main menu entry 5 loads them before switching to 88.
		case 66:
			gfx.setColor(0);
			gfx.fillRect(0, 0, intro.screenWidth, intro.screenHeight);
			gfx.setColor(0xffffff);
			gfx.drawImage(intro.exitImage, intro.screenWidth / 2, intro.screenHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			gfx.drawImage(intro.softKeyImages[1], 0, intro.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			gfx.drawImage(intro.softKeyImages[0], intro.screenWidth, intro.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
			break;
		case 88:
			gfx.setColor(0);
			gfx.fillRect(0, 0, intro.screenWidth, intro.screenHeight);
			gfx.setColor(0xffffff);
			gfx.drawString("确认退出", intro.screenWidth / 2, intro.screenHeight / 2 - 10, Graphics.HCENTER | Graphics.TOP);
			gfx.drawImage(intro.softKeyImages[1], 0, intro.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			gfx.drawImage(intro.softKeyImages[0], intro.screenWidth, intro.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
			break;
		}
	}

	/**
	 * Handles one key press for the current state. Menu screens, the pause menu and its
	 * sub-screens switch on keyCode, so every press counts there. Gameplay, title resume and name
	 * entry mostly read heldKey, so only the first key held is acted on.
	 */
	protected final void keyPressed(int keyCode) {
		// GameUtils.heldKey holds the first key pressed since the last release. Later presses are
		// ignored until keyReleased clears it to 0, so the handlers below read heldKey, not
		// keyCode.
		if(GameUtils.heldKey==0)
			GameUtils.heldKey=keyCode;

		if(hidden)
		{
			// While hidden, only the key code -5 resumes play. Any other first key keeps the
			// heldKey nonzero until it is released.
			if(GameUtils.heldKey==-5)
			{
				GameUtils.heldKey=0;
				hidden=false;
			}
		}
		else
		switch (this.state) {
		case 0:
			break;
		case 1:
			// Only key -5 leaves the title. The menu opens on its first entry.
			if(keyCode==-5)
			{
				state=2;
				menuIndex=0;
			}
			break;
		case 2:// menu choose
			switch (keyCode) {
			case -4:
			case 54:// right
				menuIndex++;
				// Main menu has six entries, 0..5, and wraps both ways. The indices must match the
				// menus array in paintMenu.
				if (menuIndex > 5) {
					menuIndex = 0;
				}
				break;
			case -5:
			case 53:
				// When a save record exists the game resumes there. loadLevel increments level, so
				// a savedLevel of 3 sets level to 2 and loadLevel loads level 3. With no save it
				// starts at level 1, with credits at the default 3.
				if (menuIndex == 0) {
					state = 3;
					if (TileMap.checkRecordStore("option_fjx")) {
						this.loadOptions();
						this.level = this.savedLevel - 1;
					}
					else
						this.level=0;
					loadLevel();
					GameScreen.credits = savedCoins;
					// The title and menu art is released once play begins. paintMenu and the title
					// screen reload it on demand.
					menuImages[0] = null;
					menuImages[1] = null;
					titleImages[0] = null;
					titleImages[1] = null;
				} else if (menuIndex == 1)// 更多游戏
				{
					running = false;
				} // 游戏设定
				else if (menuIndex == 2) {
					this.optionRow = 0;
					state = 5;
				} else if (menuIndex == 3) {
					helpPage = 0;
					state = 6;
				} else if (menuIndex == 4) {
					aboutPage = 0;
					state = 7;
				} else if (menuIndex == 5) {
					// The exit image and four soft-key images are loaded here because state 88's
					// paint draws them right away.
					state = 88;
					intro.exitImage = LogoScreen.loadImage("exit");
					intro.softKeyImages = new Image[4];
					for (int i = 0; i < 4; i++) {
						intro.softKeyImages[i] = LogoScreen.loadImage("0" + i);
					}
				}
				break;
			case -3:
			case 52:// left
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = 5;
				}
				break;
			}

			break;
		case 3:
			if (GameScreen.nameEntry) {
				// Each letter steps through 65..92 and wraps both ways: 65 minus one becomes 92,
				// and 92 plus one becomes 65.
				if (this.gameState.entryStep == 0) {
					if (GameUtils.heldKey == -3 || GameUtils.heldKey == 52) {
						this.gameState.nameLetters[this.gameState.letterIndex]--;
						if (this.gameState.nameLetters[this.gameState.letterIndex] < 65) {
							this.gameState.nameLetters[this.gameState.letterIndex] = 92;
						}
					} else if (GameUtils.heldKey == -4 || GameUtils.heldKey == 54) {
						this.gameState.nameLetters[this.gameState.letterIndex]++;
						if (this.gameState.nameLetters[this.gameState.letterIndex] > 92) {
							this.gameState.nameLetters[this.gameState.letterIndex] = 65;
						}
					} else if (GameUtils.heldKey == 53 || GameUtils.heldKey == -5) {
						this.gameState.letterIndex++;
						// After the third letter is confirmed, entry locks and the entry timer
						// restarts.
						if (this.gameState.letterIndex >= 3) {
							this.gameState.entryStep = 1;
							this.gameState.entryTimer = 0;
						}
					}
				}
			} else {
				switch (subState) {
				case 1:
					// inputFlags bit 2 means left is held and bit 4 means right is held. Bits 8
					// and 16 record up and down while dashing. A new direction changes facing (0
					// left, 1 right) only if the opposite bit is not already set, so pressing
					// right while left is held keeps facing left.
					PlayerSprite player = this.gameState.player;
					if (GameScreen.autoPlay) {
						boolean changed = false;
						// Phase 100 ignores all play input.
						if (player.phase == 100) {
							break;
						}
						// While holding, only up leaves the hold, starting a jump and setting the
						// timer to 96. All other keys are swallowed.
						if (player.holding) {
							if (GameUtils.heldKey == 50 || GameUtils.heldKey == -1) {
								player.startJump(player.facing);
								player.holding = false;
								player.frameTimer = 96;
							}
							break;
						}
						if ((player.inputFlags & 2) != 2 && (GameUtils.heldKey == -3 || GameUtils.heldKey == 52)) {
							player.inputFlags |= 2;
							if ((player.inputFlags & 4) != 4) {
								player.facing = 0;
							}
							changed = true;
						}
						if ((player.inputFlags & 4) != 4 && (GameUtils.heldKey == -4 || GameUtils.heldKey == 54)) {

							player.inputFlags |= 4;
							if ((player.inputFlags & 2) != 2) {
								player.facing = 1;
							}
							changed = true;
						}
						if (player.dashing) {
							if (GameUtils.heldKey == -1 || GameUtils.heldKey == 50) {
								player.inputFlags |= 8;
							} else if (GameUtils.heldKey == -2 || GameUtils.heldKey == 56) {
								player.inputFlags |= 16;
							}
						} else {
							if (GameUtils.heldKey == -6) {
								// The same press still reaches the phase switch below in this
								// call.
								subState = 77;
							}
							// Per phase: in 1, a direction change restarts standing and confirm
							// attacks. In 2, a direction change re-faces, up jumps and confirm
							// attacks. In 4, confirm attacks and sets the player's own subState to
							// 4.
							switch (player.phase) {
							case 0:
								break;
							case 1: {
								if (changed) {
									player.startStanding();
								}
								if (GameUtils.heldKey == 53 || GameUtils.heldKey == -5) {
									player.triggerAttack();
								}
								break;
							}
							case 2:
								if (changed) {
									player.faceDirection(player.facing);
								}
								if (GameUtils.heldKey == -1 || GameUtils.heldKey == 50) {
									player.startJump(player.facing);
								}
								if (GameUtils.heldKey == 53 || GameUtils.heldKey == -5) {
									player.triggerAttack();
								}
								break;
							case 4: {
								if (GameUtils.heldKey == 53 || GameUtils.heldKey == -5) {
									player.triggerAttack();
									player.subState = 4;
								}
							}
							}
						}
					}
					break;
				case 5:
					// Confirming the end screen returns to the main menu with level reset to 0, so
					// the next start begins from the save or from level 1.
					if (GameUtils.heldKey == -5 || GameUtils.heldKey == 53) {
						level = 0;
						menuIndex = 0;
						state = 2;
					}
					break;
				case 6:
					// The star key continues only while continues remain. Otherwise nothing
					// happens, and the confirm key only speeds up the countdown.
					if (GameUtils.heldKey == Canvas.KEY_STAR) {
						// Continue costs one of the continues, adds savedCoins to credits and restarts
						// the current level's assets.
						if (GameScreen.continues > 0) {
							GameScreen.continues--;
							GameScreen.credits = GameScreen.credits + savedCoins;
							// reset comes before loadLevelAssets, the same order loadLevel uses.
							gameState.reset();
							gameState.loadLevelAssets();
							subState = 1;
							tick = 0;
							GameScreen.autoPlay = true;
						}
					} else if (GameUtils.heldKey == 53 || GameUtils.heldKey == -5) {
						this.lastTime -= 1000;
					}
					break;
				case 77:
					// pause menu
					switch (keyCode) {
					case -1:
					case 50:// up
						saveMenuIndex--;
						if (saveMenuIndex < 0) {
							saveMenuIndex = 4;
						}
						break;
					case -2:
					case 56:// down
						saveMenuIndex++;
						if (saveMenuIndex > 4) {
							saveMenuIndex = 0;
						}
						break;
					case -5:
					case 53:
						if (saveMenuIndex == 0) {
							subState = 1;
						} else if (saveMenuIndex == 1) {
							// Saving copies the live credits and level into the saved fields,
							// writes them, and shows the notice in subState 78, which -5
							// dismisses.
							this.subState = 78;
							this.savedCoins = GameScreen.credits;
							this.savedLevel = this.level;
							this.saveOptions(this.savedLevel, this.savedCoins);
						} else if (saveMenuIndex == 2) {
							subState = 79;
						} else if (saveMenuIndex == 3) {
							helpPage = 0;
							subState = 80;
						} else if (saveMenuIndex == 4) {
							subState = 81;
						}
						break;

					}
					break;
					// return confirm
				case 81:
					// -6 confirms and goes to the main menu, leaving level unchanged. -7 returns
					// to the pause menu.
					if (GameUtils.heldKey == -6) {
						menuIndex = 0;
						state = 2;
					} else if (GameUtils.heldKey == -7) {
						subState = 77;
					}
					break;
				// Same paging as the main help screen, except that -7 returns to the pause menu
				// instead of the main menu.
				case 80:
					switch (keyCode) {
					case -3:
					case 52:// left
						if (helpPage > 0) {
							helpPage--;
						}
						break;
					case -4:
					case 54:// right
						if (helpPage < 2) {
							helpPage++;
						}
						break;
					case -7:
						subState = 77;
						break;
					}
					break;
				// Changes the same speedIndex as the settings screen, so the new delay applies in
				// run at once.
				case 79:
					switch (keyCode) {
					case -3:
					case 52:// left
						speedIndex--;
						if (speedIndex < 0) {
							speedIndex = 2;
						}
						break;
					case -4:
					case 54:// right
						speedIndex++;
						if (speedIndex > 2) {
							speedIndex = 0;
						}
						break;
					case -7:
						subState = 77;
						break;
					}
					break;
				case 78:
					if (GameUtils.heldKey == -5) {
						subState = 77;
					}
					break;
				}
			}

			break;
		case 4:
			break;
		case 5:
			// Left and right change the speed only on row 0. On row 1 they do nothing.
			switch (keyCode) {
			case -3:
			case 52:// left
				if (this.optionRow == 0) {
					this.speedIndex--;
					if (this.speedIndex < 0) {
						this.speedIndex = 2;
					}
				}
				break;
			case -4:
			case 54:// right
				if (this.optionRow == 0) {
					this.speedIndex++;
					if (this.speedIndex > 2) {
						this.speedIndex = 0;
					}
				}
				break;
			case -1:
			case 50:// up
				if (!confirmDelete) {
					this.optionRow--;
					if (this.optionRow < 0) {
						this.optionRow = 1;
					}
				}
				break;
			case -2:
			case 56:// down
				if (!confirmDelete) {
					this.optionRow++;
					if (this.optionRow > 1) {
						this.optionRow = 0;
					}
				}
				break;
			case -6:
				// Deleting clears the progress store and ends the app. The ranking record under
				// saveName is left as is.
				if (this.confirmDelete) {
					this.confirmDelete = false;
					TileMap.clearStore("option_fjx");
					SnowMidlet.instance.destroyApp(true);

					SnowMidlet.instance.notifyDestroyed();
				}
				break;
			case -5:
			case 53:
				if (this.optionRow == 1) {
					this.confirmDelete = true;
				}
				break;
			case -7:
				// -7 first closes the dialog if it is open. Otherwise it returns to the menu with
				// the settings entry highlighted.
				if (!this.confirmDelete) {
					this.menuIndex = 2;
					this.state = 2;

				} else {
					this.confirmDelete = false;

				}
				break;
			}
			break;
		case 6:
			// Help pages clamp at 0 and 2 rather than wrap. Returning highlights menu entry 3.
			switch (keyCode) {
			case -4:
			case 54:// right
				if (this.helpPage < 2) {
					this.helpPage++;
				}
				break;
			case -3:
			case 52:// left
				if (this.helpPage > 0) {
					this.helpPage--;
				}
				break;
			case -7:
				this.menuIndex = 3;
				this.state = 2;
				break;
			}
			break;
		case 7:
			// About pages clamp at 0 and 9. Returning highlights menu entry 4.
			switch (keyCode) {
			case -4:
			case 54:// right
				if (this.aboutPage < 9) {
					this.aboutPage++;
				}
				break;
			case -3:
			case 52:// left
				if (this.aboutPage > 0) {
					this.aboutPage--;
				}
				break;
			case -7:
				this.menuIndex = 4;
				this.state = 2;
				break;
			}
			break;
		case 66:
			switch (keyCode) {
			case -7:
				// This only clears running. The exit itself happens on the loop thread's next
				// pass.
				intro.canvas.running = false;
				break;
			case -6:
				intro.exitImage = null;
				intro.softKeyImages[0] = null;
				intro.softKeyImages[1] = null;
				intro.canvas.menuIndex = 1;
				intro.canvas.state = 2;
				break;
			}
			break;
		case 88:
			// -7 releases the exit images and goes back with menu entry 5 highlighted. -6 quits
			// directly from the key handler.
			switch (keyCode) {
			case -7:
				intro.exitImage = null;
				intro.softKeyImages[0] = null;
				intro.softKeyImages[1] = null;
				intro.canvas.menuIndex = 5;
				intro.canvas.state = 2;
				break;
			case -6:
				SnowMidlet.instance.destroyApp(true);
				SnowMidlet.instance.notifyDestroyed();
				break;
			}
			break;
		}
		
	}

	/**
	 * Undoes the direction bits set by keyPressed and re-derives facing from what is still held.
	 * Example: with both held (flags 6), releasing left leaves flags 4, so facing becomes 1
	 * (right). heldKey is cleared at the end whatever the state, which lets the next press
	 * register.
	 */
	protected final void keyReleased(int keyCode) {
		switch (this.state) {
		case 3: {
			if (subState == 1) {
				PlayerSprite player = this.gameState.player;
				if (GameScreen.autoPlay) {
					boolean changed = false;
					if ((player.inputFlags & 2) == 2 && (keyCode == -3 || keyCode == 52)) {
						player.inputFlags ^= 2;
						changed = true;
					}
					if ((player.inputFlags & 4) == 4 && (keyCode == -4 || keyCode == 54)) {

						player.inputFlags ^= 4;
						changed = true;
					}
					if (player.dashing) {
						if (keyCode == -1 || keyCode == 50) {
							player.inputFlags &= ~8;
						} else if (keyCode == -2 || keyCode == 56) {
							player.inputFlags &= ~16;
						}
					} else {
						switch (player.phase) {
						case 1: {
							// In the standing phase, facing and standing are reset only when
							// exactly one direction is still held. Releasing the last key leaves
							// facing as it was.
							if (changed && (player.inputFlags & 6) != 6) {
								if ((player.inputFlags & 2) == 2) {
									player.facing = 0;
									player.startStanding();
								} else if ((player.inputFlags & 4) == 4) {
									player.facing = 1;
									player.startStanding();
								}
							}
							break;
						}
						case 2:
							if (changed) {
								if ((player.inputFlags & 6) != 6) {
									if ((player.inputFlags & 2) == 2) {
										player.facing = 0;
									} else if ((player.inputFlags & 4) == 4) {
										player.facing = 1;
									}
								}
								// Unlike phase 1, the walk phase re-faces on every direction
								// change, using the current facing even when no key is held.
								player.faceDirection(player.facing);
							}
							break;
						case 4: {
							if (changed) {
								if ((player.inputFlags & 6) != 6) {
									if ((player.inputFlags & 2) == 2) {
										player.facing = 0;
									} else if ((player.inputFlags & 4) == 4) {
										player.facing = 1;
									}
								}
								// In phase 4 any direction release restarts the jump toward the
								// resulting facing.
								player.startJump(player.facing);
							}
						}
						}
					}
				}
			}
		}
			break;
		}
		GameUtils.heldKey = 0;
	}

	public final void showNotify() {
	}

	/**
	 * showNotify does not clear this, so after the game is hidden the player must press -5 to
	 * resume.
	 */
	public final void hideNotify() {
		hidden = true;
	}

	/**
	 * Loops forever on its own thread, one pass per frame. It checks for a pending exit, updates
	 * counters, advances the in-game logic when visible and in state 3, then repaints and sleeps.
	 * Screens other than state 3 have no logic step here.
	 */
	public final void run() {
		while (true) {
			if (!running) {
				try {
					// The request is handed to the MIDlet. If it throws, the app is still
					// destroyed below.
					SnowMidlet.instance.platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
				} catch (Exception e) {
				}

				running = true;
				SnowMidlet.instance.destroyApp(true);
				SnowMidlet.instance.notifyDestroyed();
			}
			// tickCount wraps to 0. tick is clamped to 10000 instead, so a long-running tick stays
			// above the thresholds such as 1100 that are tested against it.
			GameUtils.tickCount++;
			if (GameUtils.tickCount > 999999) {
				GameUtils.tickCount = 0;
			}
			if (tick > 999999) {
				tick = 10000;
			}
			// After the final level is finished, the end screen is shown once: exactly when
			// idleTicks reaches 1000 frames, and the finished flag is cleared then.
			if (this.finished) {
				this.idleTicks++;
				if (this.idleTicks >= 1000) {
					if (this.idleTicks == 1000) {
						this.finished = false;
						this.showEndScreen();
					}
				}
			}
			// While the phone hides the game, the level stands still until select resumes it.
			if (!hidden)
			switch (this.state) {
			case 3:
				switch (subState) {
				case 0:
					// The pre-level wait lasts 65 frames, or 160 from level 10 on. tick is set to
					// -1 so the increment below makes it 0 as play begins.
					if (level < 10) {
						if (tick == 65) {
							gameState.loadLevelAssets();

							subState = 1;
							tick = -1;
						}
					} else if (tick == 160) {
						gameState.loadLevelAssets();

						subState = 1;
						tick = -1;
					}
					tick++;
					break;
				case 1:
					gameState.update();
					if (GameScreen.nameEntry) {
						gameState.entryTimer++;
						// Name entry: after 1524 frames the entry locks (entryStep = 1). Then, 75
						// frames later, the ranking record is written.
						if (gameState.entryStep == 0 && gameState.entryTimer > 1524) {
							gameState.entryStep = 1;
							gameState.entryTimer = 0;
						} else if (gameState.entryStep == 1 && gameState.entryTimer > 75) {
							GameScreen.nameEntry = false;
							// Builds the ranking record in an 80-byte buffer: rankIndex blank
							// slots, then the entered name, score and level, then 4 - rankIndex
							// more blank slots, five slots in all.
							byte[] rd = new byte[80];
							int[] rd_ptr = new int[1];
							for (int i = 0; i < gameState.rankIndex; i++) {

								for (int j = 0; j < 3; j++) {
									// The other slots are written blank: no name letters, score 0
									// and level 0.
									TileMap.writeShort(rd, rd_ptr, 0);
								}
								TileMap.writeLong(rd, rd_ptr, 0L);
								TileMap.writeByte(rd, rd_ptr, 0);
							}

							for (int j = 0; j < 3; j++) {
								TileMap.writeShort(rd, rd_ptr, gameState.nameLetters[j]);
							}
							TileMap.writeLong(rd, rd_ptr, GameScreen.totalScore);
							// The score is cleared right after it is written, so a later entry
							// starts from 0.
							GameScreen.totalScore = 0;
							TileMap.writeByte(rd, rd_ptr, level);
							// 刷新排名
							for (int i = gameState.rankIndex; i < 4; i++) {
								for (int j = 0; j < 3; j++) {
									TileMap.writeShort(rd, rd_ptr, 0);
								}
								TileMap.writeLong(rd, rd_ptr, 0L);
								TileMap.writeByte(rd, rd_ptr, 0);
							}
							TileMap.saveRecord(saveName, rd);
							if(level==50)
								this.finished=true;
							else
							this.showEndScreen();
						}
					}

					tick++;
					// On levels that are multiples of 10, such as 20, play ends after 1100 frames:
					// level is reset to 0 and the end screen is shown.
					if (tick > 1100) {
						if (level != 0 && level % 10 == 0) {
							level = 0;
							showEndScreen();
						}
					}

					break;
				case 2:
					// scroll to the next stage
					gameState.player.update();
					// scrollOffset starts at -224 in startStage and moves by 2 per frame, so the
					// scroll lasts 112 frames while the player moves up 4 pixels per frame.
					stage.scrollOffset = stage.scrollOffset + 2;
					// On levels 4 and 7, the tileset is swapped once, after the offset passes -112
					// (halfway), while levelReady is still set.
					if (levelReady && stage.scrollOffset > -(baseHeight >> 1) && (level == 4 || level == 7)) {
						String str = "";
						if (level == 4 || level == 7) {
							str = "DataMap/1";
						}
						stage.tileset = GameUtils.loadImage(str);
						levelReady = false;
					}
					gameState.player.moveBy(0, -4);
					tick++;
					// The scroll ends only when scrollOffset hits 0 exactly. This relies on an even
					// start (-224) and the step of 2.
					if (stage.scrollOffset == 0) {
						// The prepared next layer and mask become the ground layer and mask, and
						// the next slots are cleared for the following stage.
						stage.groundLayer=null;
						stage.groundLayer=stage.nextLayer;
						stage.nextLayer=null;
						stage.groundMask=null;
						stage.groundMask=stage.nextMask;
						stage.nextMask=null;
						if (stage.background != null) {
							stage.background=null;
						}
						stage.background = GameUtils.loadImage("DataMap/1bg");
						gameState.loadLevelAssets();
						subState = 1;
						tick = 0;
					}
					break;
				case 4:
					gameState.update();
					break;
				case 5:
					tick++;
					break;
				case 6:
					tick++;
					break;
				}
				break;
			}
			this.repaint();
			try {
				// Delay per frame in milliseconds, indexed by speedIndex. Index 2 sleeps 0 ms, so
				// frames then run as fast as the device allows.
				int speeds[] = { 160, 80, 0 };
				Thread.sleep(speeds[this.speedIndex]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Moves to the next level by scrolling instead of reloading. The map is loaded with second
	 * argument 1 (loadLevel passes 0), the player is frozen with input cleared, and subState 2
	 * hands control to the scroll code in run. scrollOffset starts one stage height below.
	 */
	public final void startStage() {
		level++;
		stage.loadMap(level, 1);
		gameState.reset();

		gameState.player.paused = true;
		gameState.player.frameTimer = 0;
		gameState.player.dashing = false;
		gameState.player.holding = false;
		gameState.player.inputFlags = 0;

		this.subState = 2;

		tick = 0;
		stage.scrollOffset = -baseHeight;
		// All 20 effect slots are expected to exist here. loadLevel allocates them, so it must
		// have run at least once before this is called.
		for (int i = 0; i < 20; i++) {
			gameState.player.effects[i].timeLeft = 0;
		}
		levelReady = true;
	}

	/**
	 * Starts play at level + 1 without a scroll. It creates the player on first use, allocates or
	 * clears its 20 effect slots, and loads any missing effect and hero frame images. It then
	 * loads the map, tileset and background, resets the game screen and enters subState 1 with
	 * tick 0.
	 */
	public final void loadLevel() {
		level++;
		if (this.gameState.player == null) {
			this.gameState.player = new PlayerSprite(this, 1);
		}
		PlayerSprite player = this.gameState.player;
		for (int i = 0; i < 20; i++) {
			if (player.effects[i] == null) {
				player.effects[i] = new SpriteFrame();
			} else {
				player.effects[i].timeLeft = 0;
			}
		}
		for (int i = 0; i < 8; i++) {
			if (player.effectImages[i] == null) {
				player.effectImages[i] = GameUtils.loadImage("Other/Other" + i);
			}
		}

		for (int i = 0; i < 68; i++) {
			// Loads hero frames 0..29, 32..38, 44..47 and 67. Frames 30, 31, 39..43 and 48..66 are
			// skipped, and frames already loaded are kept.
			if (player.frameImages[i] == null&&((i <= 29 || i >= 32)&&(i <= 38 || i >= 44)&&(i <= 47 || i >= 67))) {
					player.frameImages[i]=GameUtils.loadImage("Hero/Hero" + i);
				
			}
		}
		player.moveSpeed = 2;
		player.fallStartY = -1;
		player.faceDirection(0);
		this.stage.loadMap(this.level, 0);

		if (stage.tileset != null) {
			stage.tileset = null;
		}
		if (stage.background != null) {
			stage.background = null;
		}
		// One tileset covers ten levels: levels 1..10 use "DataMap/1", levels 11..20 use
		// "DataMap/2", and so on.
		stage.tileset = GameUtils.loadImage("DataMap/" + ((level - 1) / 10 + 1));
		stage.background = GameUtils.loadImage("DataMap/1bg");
		this.gameState.reset();
		this.gameState.loadLevelAssets();
		subState = 1;
		tick = 0;
	}

	/**
	 * Switches to the end screen and restarts its counters. It is called from run for the normal
	 * end, the level-50 delay and every tenth level.
	 */
	public final void showEndScreen() {
		subState = 5;
		idleTicks = 0;
		tick = 0;
	}

	/**
	 * Draws the current in-game subState. It runs inside paint with the origin moved up 64 pixels,
	 * so it must leave the translation as it found it. Each branch that translates undoes the
	 * change before returning.
	 */
	private void paintState() {
		if (subState == 1) {
			boolean shouldDraw = false;
			if (level == 50) {
				if (tick > 182) {
					GameUtils.drawImageAlpha(stage.background, 0, 16, 20, 255);
					stage.drawLayer(gfx, 0, 0, stage.groundLayer, stage.tileset);
				} else {
					GameUtils.drawImageAlpha(stage.background, 0, 16, 20, 255);
					stage.drawLayer(gfx, 0, 0, stage.groundLayer, stage.tileset);
				}
			} else {
				if (level != 0 && level % 10 == 0) {
					if (tick > 222
							|| (tick > 176 && tick / 4 % 2 == 1)) {
						shouldDraw = true;
					}
				} else if (gameState.bonusMode) {
					shouldDraw = true;
				}
				GameUtils.drawImageAlpha(stage.background, 0, 16, 20, 255);
				stage.drawLayer(gfx, 0, 0, stage.groundLayer, stage.tileset);
			}
			GameScreen s = gameState;
			// The back layer is drawn first, for each of the 20 slots whose actor id points at a
			// live actor.
			for (int i = 0; i < 20; i++) {
				if (s.slotActorIds[i] != -1 && s.actors[s.slotActorIds[i]] != null) {
					s.actors[s.slotActorIds[i]].drawBack();
				}
			}
			// actors low on the screen are drawn first
			for (int i = 0; i < 20; i++) {
				// Actors with posY above 252 are drawn in an early pass and marked. The second
				// pass skips marked actors and clears every mark, so each frame starts unmarked.
				// Actors with flag bit 1 are never drawn by these passes.
				if (s.actors[i] != null && (s.actors[i].getFlags() & 1) != 1 && s.actors[i].posY > 252) {
					s.actors[i].draw();
					s.actors[i].drawnEarly = true;
				}
			}
			for (int i = 0; i < 20; i++) {
				if (s.actors[i] != null) {
					if ((s.actors[i].getFlags() & 1) != 1 && !s.actors[i].drawnEarly) {
						s.actors[i].draw();
					}
					s.actors[i].drawnEarly = false;
				}
			}
			for (int i = 0; i < s.effectCount; i++) {
				ActorState e = s.effects[i];
				if (e.active) {
					GameUtils.drawImageAlpha(null, e.posX, e.posY, 3, 255);
					// Effect timers advance here, during paint, so they count repaints rather than
					// logic frames.
					e.timer++;
				}
			}

			s.player.draw();

			// The level banner shows for tick 1..79 of a level. The image is loaded the first time
			// it is needed.
			if (tick != 0 && tick < 80) {
				if (levelBanner == null) {
					levelBanner = GameUtils.loadImage("Menu/ChangLevel");
				}
				GameUtils.drawImageAlpha(levelBanner, SnowCanvas.viewWidth / 2 + 15,
						SnowCanvas.baseHeight / 2 + 30, 10, 255);
				GameUtils.drawNumber(level, SnowCanvas.viewWidth / 2 + 16, SnowCanvas.baseHeight / 2 - 4
						+ 29, Graphics.LEFT | Graphics.TOP, 255, 1, 8, this.digitImages);
			}
			// Cancels paint's -64 shift so the HUD is drawn in screen coordinates. The -64 below
			// restores the shift before returning.
			gfx.translate(0, 64);
			if(this.panelImages[2]==null)
				this.panelImages[2]=GameUtils.loadImage("Menu/UI_2");
			GameUtils.drawImageAlpha(this.panelImages[2], 64, 8, 3, 255);

			if (GameScreen.nameEntry) {
				if (this.gameState.entryStep == 0) {
					// From entryTimer 1461 until the lock at 1524, the letters are hidden on
					// frames where entryTimer is a multiple of 4, so they flicker one frame in
					// four as a warning.
					if (this.gameState.entryTimer <= 1460 || this.gameState.entryTimer % 4 > 0) {
						GameUtils.drawLetter(this.gameState.nameLetters[0], 72, 24, 6, 255,
								8, null);
						GameUtils.drawLetter(this.gameState.nameLetters[1], 72 + 12, 24, 6,
								255, 8, null);
						GameUtils.drawLetter(this.gameState.nameLetters[2], 72 + 12 * 2, 24, 6,
								255, 8, null);
					}
				} else if (this.gameState.entryStep == 1) {
					GameUtils.drawLetter(this.gameState.nameLetters[0], 72, 24, 6, 255, 8, null);
					GameUtils.drawLetter(this.gameState.nameLetters[1], 72 + 12, 24, 6, 255,
							8, null);
					GameUtils.drawLetter(this.gameState.nameLetters[2], 72 + 12 * 2, 24, 6,
							255, 8, null);
				}
			} else if (this.state == 3 && (this.subState == 1 || this.subState == 2)) {
				GameUtils.drawNumber(GameScreen.credits, 30, 8, 6, 255, 0, 8,
						this.digitImages);
			} 
			gfx.translate(0, -64);

		} else if (subState == 5) {
			gfx.translate(0, 60);
			gfx.setColor(0);
			gfx.fillRect(0, 0, viewWidth, viewHeight + 30);
			gfx.setColor(0xffffff);
			gfx.drawString("游戏结束", this.getWidth() / 2, this.getHeight() / 2 - 40, Graphics.HCENTER
					| Graphics.TOP);
			// The title is drawn twice, one pixel apart, so it appears bold.
			gfx.drawString("游戏结束", this.getWidth() / 2 + 1, this.getHeight() / 2 - 40, Graphics.HCENTER
					| Graphics.TOP);
			gfx.setColor(0xffffff);
			gfx.drawString("确认", this.getWidth() / 2, this.getHeight() / 2 + 30, Graphics.HCENTER
					| Graphics.TOP);
			gfx.translate(0, -60);
		} else if (subState == 2) {
			if (stage.background == null) {
				stage.background = GameUtils.loadImage("DataMap/1bg");
			}
			GameUtils.drawImageAlpha(stage.background, 0, 16, 20, 255);
			stage.drawLayer(gfx, 0, 0, stage.groundLayer, stage.tileset);
			gameState.player.draw();

			gfx.setClip(0, 0, viewWidth, 0);
			gfx.setColor(0);
			gfx.fillRect(0, 0, viewHeight, 0);
		} else if (subState == 6) {
			// Remaining seconds: with 3500 ms elapsed, f = 9 - 3 = 6. Once more than 9 seconds
			// have passed, f is negative and the method returns.
			long lt = System.currentTimeMillis();
			lt -= this.lastTime;
			int f = (int) (9 - (lt / 1000));
			if (f < 0) {
				return;
			}

		} else if(subState==77)
		{
			String[] list=new String[]{"继续游戏","保存游戏","游戏设置","游戏帮助","主菜单"};
			gfx.setColor(0);
			gfx.fillRect(0, 0, 256, 224);
			gfx.setColor(16777215);
			gfx.fillRoundRect(13, 75, 99, 124, 22, 22);
			gfx.setColor(0x3d6fff);
			gfx.fillRoundRect(13 + 2, 75 + 2, 95, 120, 20, 20);
			for(int i=0;i<5;i++)
			{
				gfx.setColor(16777215);
				// Each of the five entries is 25 pixels below the previous one. The selected entry
				// is then redrawn in blue over its white copy.
				gfx.drawString(list[i],this.getWidth() / 2,this.getHeight()/4+25*i+40,Graphics.HCENTER
						| Graphics.TOP);
			}
			gfx.setColor(255);
			gfx.drawString(list[this.saveMenuIndex],this.getWidth() / 2,this.getHeight()/4+25*this.saveMenuIndex+40,Graphics.HCENTER
					| Graphics.TOP);
		}
		else if(subState==78)
		{
			gfx.setColor(0);
			gfx.fillRect(0, 0, 256, 224);
			gfx.setColor(16777215);
			gfx.fillRoundRect(13, 75, 99, 124, 22, 22);
			gfx.setColor(0x81d239);
			gfx.fillRoundRect(13 + 2, 75 + 2, 99 - 4, 124 - 4, 20, 20);
			gfx.setColor(0);
			gfx.drawString(" 保存成功 ", this.getWidth() / 2, 90, Graphics.HCENTER
					| Graphics.TOP);

			gfx.drawString(" 确认 ", this.getWidth() / 2, 170, Graphics.HCENTER
					| Graphics.TOP);
		}
		else if (subState == 79) {
			gfx.setColor(0);
			gfx.fillRect(0, 0, 256, 224);
			gfx.setColor(255, 51, 102);
			// This screen and the help screen below shift down to undo most of paint's -64, so
			// their coordinates roughly match the full-screen versions.
			gfx.translate(0, 60);
			gfx.drawString("速度", this.getWidth() / 2, this.getHeight() / 2 - 40, Graphics.HCENTER
					| Graphics.BOTTOM);
			int speeds[] = { 2, 1, 0 };
			switch (speeds[this.speedIndex]) {
			case 0:
				gfx.setColor(0xffffff);
				gfx.drawString("  快  ", this.getWidth() / 2, this.getHeight() / 2 + 10, Graphics.HCENTER
						| Graphics.BOTTOM);
				break;
			case 1:
				gfx.setColor(0xffffff);
				gfx.drawString("  中  ", this.getWidth() / 2, this.getHeight() / 2 + 10, Graphics.HCENTER
						| Graphics.BOTTOM);
				break;
			case 2:
				gfx.setColor(0xffffff);
				gfx.drawString("  慢  ", this.getWidth() / 2, this.getHeight() / 2 + 10, Graphics.HCENTER
						| Graphics.BOTTOM);
				break;
			}
			gfx.drawString("<", this.getWidth() / 2 - 20, this.getHeight() / 2 + 10, Graphics.HCENTER
					| Graphics.BOTTOM);
			gfx.drawString(">", this.getWidth() / 2 + 20, this.getHeight() / 2 + 10, Graphics.HCENTER
					| Graphics.BOTTOM);
			gfx.setColor(0xffffff);
			gfx.drawString(" 返回  ", this.getWidth(), this.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
			gfx.translate(0, -60);
		}

		else if(subState==80) {
			gfx.setColor(0);
			gfx.fillRect(0, 0,256, 224);

			gfx.translate(0, 64);
			gfx.setColor(250, 250, 250);
			gfx.setColor(258756164);
			gfx.drawString(" 游戏帮助 ", this.getWidth() / 2, 0, Graphics.HCENTER
					| Graphics.TOP);
			gfx.setColor(255, 255, 255);
			if (this.helpPage == 0) {
				gfx.drawString("移动:",this.getWidth()/2,30,Graphics.HCENTER|Graphics.TOP);
				gfx.drawString("上,下,左, ",this.getWidth()/2,60,Graphics.HCENTER|Graphics.TOP);
				gfx.drawString("右方向键,",this.getWidth()/2,90,Graphics.HCENTER|Graphics.TOP);

				gfx.drawString(">", this.getWidth() / 2 + 20, 134, Graphics.HCENTER
						| Graphics.BOTTOM);
			} else if (this.helpPage == 1) {
				gfx.drawString("数字键2,4,6,8",this.getWidth()/2,30,Graphics.HCENTER|Graphics.TOP);
				gfx.drawString("左软键:菜单",this.getWidth()/2,60,Graphics.HCENTER|Graphics.TOP);
				gfx.drawString("右软键:返回",this.getWidth()/2,90,Graphics.HCENTER|Graphics.TOP);
				gfx.drawString(">", this.getWidth() / 2 + 20, 134, Graphics.HCENTER
						| Graphics.BOTTOM);
				gfx.drawString("<", this.getWidth() / 2 - 20, 134, Graphics.HCENTER
						| Graphics.BOTTOM);
			} else if (this.helpPage == 2) {
				gfx.drawString("攻击:",this.getWidth()/2,30,Graphics.HCENTER|Graphics.TOP);
				gfx.drawString("数字键5,",this.getWidth()/2,60,Graphics.HCENTER|Graphics.TOP);
				gfx.drawString("确认键",this.getWidth()/2,90,Graphics.HCENTER|Graphics.TOP);

				gfx.drawString("<", this.getWidth() / 2 - 20, 134, Graphics.HCENTER
						| Graphics.BOTTOM);
			}

			gfx.drawString((this.helpPage + 1) + "/3", this.getWidth() / 2, 134,
					Graphics.HCENTER | Graphics.BOTTOM);
			gfx.setColor(0xffffff);
			gfx.drawString(" 返回  ", this.getWidth(), this.getHeight(), Graphics.RIGHT
					| Graphics.BOTTOM);
			gfx.translate(0, -64);
		} else if (subState == 81) {
			gfx.setColor(0);
			gfx.fillRect(0, 0, 256, 224);
			gfx.setColor(16777215);
			gfx.fillRoundRect(13, 75, 99, 124, 22, 22);
			gfx.setColor(0x81d239);
			gfx.fillRoundRect(13 + 2, 75 + 2, 99 - 4, 124 - 4, 20, 20);
			gfx.setColor(0);
			gfx.drawString(" 是否返回 ", this.getWidth() / 2, 80, Graphics.HCENTER
					| Graphics.TOP);
			gfx.drawString(" 主菜单 ", this.getWidth() / 2, 110, Graphics.HCENTER
					| Graphics.TOP);
			gfx.drawString(" 确认 ", this.getWidth() / 2 - 27, 174, Graphics.HCENTER
					| Graphics.TOP);

			gfx.drawString(" 返回 ", this.getWidth() / 2 + 27, 174, Graphics.HCENTER
					| Graphics.TOP);
		}
		
		
	}

	/**
	 * Reads savedLevel, then savedCoins, from record 1. The order must match saveOptions. If the
	 * store is empty or a read fails, the fields keep their old values. Opening with create set to
	 * true makes an empty store when none exists.
	 */
	private void loadOptions() {
		try {

			RecordStore rs = RecordStore.openRecordStore("option_fjx", true);

			if (rs.getNumRecords() > 0) {
				ByteArrayInputStream input = new ByteArrayInputStream(
						rs.getRecord(1));
				DataInputStream dis = new DataInputStream(input);
				this.savedLevel = dis.readInt();
				this.savedCoins = dis.readInt();
				dis.close();
				input.close();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the two ints in the same order loadOptions reads them. Record 1 is overwritten once
	 * it exists, otherwise it is added. In an empty new store the first added record gets id 1,
	 * which loadOptions then reads.
	 */
	private void saveOptions(int savedLevel, int savedCoins) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(buffer);
			dos.writeInt(savedLevel);
			dos.writeInt(savedCoins);
			byte[] data = buffer.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("option_fjx", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
			dos.close();
			buffer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the main menu. It fills a background colour chosen by menuIndex, draws the title art,
	 * then shows only the selected entry's label between two clipped pieces of the menu sheet.
	 */
	private void paintMenu(Graphics gfx) {
		if (menuImages[1] == null) menuImages[1] = GameUtils.loadImage("Menu/01");

		gfx.setColor(0xc65200);
		gfx.fillRect(0, 0, viewWidth,viewHeight);
		String[] menus = { "开始游戏", "更多游戏", "游戏设定", "游戏帮助", "游戏关于", "游戏结束" };

		if (this.menuIndex == 0)// 开始游戏
		{
			gfx.setColor(0xc65200);
			gfx.fillRect(0, 0, viewWidth,viewHeight);

		} else if (this.menuIndex == 1)// 更多游戏
		{
			gfx.setColor(0xa5dd96);
			gfx.fillRect(0, 0, viewWidth , viewHeight);
		} else if (this.menuIndex == 2)// 游戏设定
		{
			gfx.setColor(0x0f2f2d1d);
			gfx.fillRect(0, 0, viewWidth , viewHeight);
		} else if (this.menuIndex == 3)// 游戏帮助
		{
			gfx.setColor(0x6a12ee);
			gfx.fillRect(0, 0, viewWidth , viewHeight);
		} else if (this.menuIndex == 4)// 游戏关于
		{
			gfx.setColor(0xea15f7);
			gfx.fillRect(0, 0, viewWidth , viewHeight);
		} else if (this.menuIndex == 5)// 游戏结束
		{
			gfx.setColor(0x31344b);
			gfx.fillRect(0, 0, viewWidth , viewHeight);

		}

		if(titleImages[0]==null)
			titleImages[0]=GameUtils.loadImage("Title/0");
		if(titleImages[1]==null)
			titleImages[1]=GameUtils.loadImage("Title/1");
		gfx.drawImage(titleImages[1],0,0,0);
		gfx.drawImage(titleImages[0],this.getWidth()/2,5,Graphics.HCENTER | Graphics.TOP);

		if (this.menuIndex == 1) {
			gfx.setColor(0xbc1745);

		} else {
			gfx.setColor(0x0);
		}

		// Only the selected entry's label is drawn. Entry 1 is drawn in red, all others in black.
		gfx.drawString(menus[this.menuIndex], 63, this.getHeight() / 2+35,
				Graphics.HCENTER | Graphics.TOP);
		GameUtils.drawClippedImage(20, this.getHeight() / 2 + 40, menuImages[1], 0, 0, 6, 11);
		GameUtils.drawClippedImage(100, this.getHeight() / 2 + 40, menuImages[1], 7, 11, 6, 11);

	}
}
