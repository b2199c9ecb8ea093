import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens its entries open, all on one running game. */
public class MenuTest {
	/**
	 * All tests share one game in no fixed order, so each one must leave the main menu, as
	 * backAtTheMenu checks.
	 */
	@BeforeClass
	public static void startGame() {
		Phone.start("memory");
	}

	@After
	public void backAtTheMenu() {
		assertEquals(2, Phone.num(Phone.canvas, "state"));
	}

	/** Job 2: select on the title opens the menu; its six entries wrap both ways. */
	@Test
	public void menuStepsThroughSixEntriesAndWraps() {
		// Only the test that runs first still finds the title.
		if (Phone.num(Phone.canvas, "state") == 1) {
			Phone.press(Phone.SELECT);
		}
		assertEquals(2, Phone.num(Phone.canvas, "state"));
		// Earlier tests leave menuIndex anywhere, so step to 0 first.
		Phone.pressUntil(Phone.LEFT, () -> Phone.num(Phone.canvas, "menuIndex") == 0);
		Phone.press(Phone.LEFT);
		assertEquals(5, Phone.num(Phone.canvas, "menuIndex"));
		// 54 is the keypad 6 (Canvas.KEY_NUM6) and moves right like RIGHT. 52, the keypad 4, moves
		// left.
		Phone.press(54);
		assertEquals(0, Phone.num(Phone.canvas, "menuIndex"));
		for (int i = 1; i <= 5; i++) {
			Phone.press(Phone.RIGHT);
			assertEquals(i, Phone.num(Phone.canvas, "menuIndex"));
		}
		Phone.press(52);
		assertEquals(4, Phone.num(Phone.canvas, "menuIndex"));
		// Entry 4 opens the about screen. The right soft key returns, so backAtTheMenu finds state
		// 2.
		Phone.press(Phone.SELECT);
		assertEquals(7, Phone.num(Phone.canvas, "state"));
		Phone.press(Phone.RIGHT_SOFT);
	}

	/** Job 10: three help pages, clamped at both ends; right soft key goes back. */
	@Test
	public void helpHasThreeClampedPages() {
		Phone.openMenuEntry(3);
		assertEquals(6, Phone.num(Phone.canvas, "state"));
		// Left on page 0 stays on 0, and four rights from 0 stop at page 2.
		Phone.press(Phone.LEFT);
		assertEquals(0, Phone.num(Phone.canvas, "helpPage"));
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(2, Phone.num(Phone.canvas, "helpPage"));
		Phone.press(52);
		assertEquals(1, Phone.num(Phone.canvas, "helpPage"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, Phone.num(Phone.canvas, "menuIndex"));
	}

	/** Job 11: ten about pages, clamped at both ends; right soft key goes back. */
	@Test
	public void aboutHasTenClampedPages() {
		Phone.openMenuEntry(4);
		assertEquals(7, Phone.num(Phone.canvas, "state"));
		// Twelve rights and eleven lefts are more than the ten pages, so both clamps are hit.
		for (int i = 0; i < 12; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(9, Phone.num(Phone.canvas, "aboutPage"));
		for (int i = 0; i < 11; i++) {
			Phone.press(Phone.LEFT);
		}
		assertEquals(0, Phone.num(Phone.canvas, "aboutPage"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, Phone.num(Phone.canvas, "menuIndex"));
	}

	/** Job 9: on 速度, left and right cycle 慢/中/快 and the frame delay follows. */
	@Test
	public void speedSettingCyclesAndSetsTheFrameDelay() throws Exception {
		Phone.openMenuEntry(2);
		assertEquals(5, Phone.num(Phone.canvas, "state"));
		assertEquals(1, Phone.num(Phone.canvas, "speedIndex"));
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.num(Phone.canvas, "optionRow"));
		// The cursor is on row 1, so right must leave the speed alone.
		Phone.press(Phone.RIGHT);
		assertEquals("left/right only act on the speed row", 1, Phone.num(Phone.canvas, "speedIndex"));
		Phone.press(Phone.UP);
		// Left from 1 gives 0, left from 0 wraps to 2, and right from 2 wraps to 0.
		Phone.press(Phone.LEFT);
		assertEquals(0, Phone.num(Phone.canvas, "speedIndex"));
		long slow = frameTime();
		assertTrue(slow > 130);
		Phone.press(Phone.LEFT);
		assertEquals(2, Phone.num(Phone.canvas, "speedIndex"));
		long fast = frameTime();
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.num(Phone.canvas, "speedIndex"));
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.num(Phone.canvas, "speedIndex"));
		// The test ends on index 1, the default seen above, so the other tests run at the default
		// speed.
		long middle = frameTime();
		// 160, 80 and 0 ms of delay, each on top of the frame's own work, which a busy machine stretches
		assertTrue(slow + "/" + middle + "/" + fast + " ms", middle > 60 && middle < slow - 40 && fast < middle - 40);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.num(Phone.canvas, "menuIndex"));
	}

	/** Milliseconds between two frames of the game thread. */
	private static long frameTime() {
		// start on a frame's own tick, not part way through a frame
		int start = Phone.num("GameUtils", "tickCount") + 1;
		Phone.waitFor(5000, () -> Phone.num("GameUtils", "tickCount") >= start);
		long t0 = System.nanoTime();
		Phone.waitFor(5000, () -> Phone.num("GameUtils", "tickCount") >= start + 5);
		// Nanoseconds over 5 frames, divided by 5,000,000, give ms per frame: 650,000,000 ns gives
		// 130.
		return (System.nanoTime() - t0) / 5000000L;
	}

	/** Job 12: 游戏结束 asks first; right soft key goes back to the menu. */
	@Test
	public void exitScreenRightSoftKeyReturns() {
		Phone.openMenuEntry(5);
		assertEquals(88, Phone.num(Phone.canvas, "state"));
		// Wait until the black screen is drawn before pressing.
		Phone.waitFor(3000, () -> Phone.pixel(5, 5) == 0x000000);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(5, Phone.num(Phone.canvas, "menuIndex"));
	}

	/** Job 14: once the phone hides the game, 按确认键继续 shows until select. */
	@Test
	public void hiddenGameWaitsForSelect() {
		// Called directly, as the phone does when it hides the game.
		Phone.call(Phone.canvas, "hideNotify");
		Phone.waitFor(3000, () -> Phone.pixel(5, 5) == 0x000000);
		// While hidden, these keys do nothing: the menu stays in state 2.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(((Boolean) Phone.get(Phone.canvas, "hidden")));
		assertEquals(2, Phone.num(Phone.canvas, "state"));
		// Select only clears hidden; it does not also pick the menu entry.
		Phone.press(Phone.SELECT);
		assertFalse(((Boolean) Phone.get(Phone.canvas, "hidden")));
		assertEquals("the select that resumes opens nothing", 2, Phone.num(Phone.canvas, "state"));
	}
}
