import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: walking, jumping and throwing snow at the enemies of level 1. */
public class PlayTest {
	/**
	 * One game for all tests. If an earlier test left a level running (state 3), it is quit first.
	 */
	@BeforeClass
	public static void startGame() {
		Phone.start("memory");
	}

	Object player;
	Object enemy;

	@Before
	public void levelOne() {
		if (Phone.num(Phone.canvas, "state") == 3) {
			Phone.quitToMenu();
		}
		player = Phone.newGame();
		// the first enemy stands on the floor 30 pixels to the player's left
		enemy = Phone.actors()[0];
		Phone.place(enemy, Phone.num(player, "posX") - 30, 208);
	}

	static long score() {
		return (Long) Phone.get("GameScreen", "totalScore");
	}

	@Test
	public void walkThrowSnowAndJump() {
		int x = Phone.num(player, "posX");
		Phone.hold(Phone.RIGHT, 300);
		assertTrue(Phone.num(player, "posX") > x);
		assertEquals(1, Phone.num(player, "facing"));
		x = Phone.num(player, "posX");
		// 52, the keypad 4, walks left like LEFT. Facing is 0 to the left and 1 to the right.
		Phone.hold(52, 300);
		assertTrue(Phone.num(player, "posX") < x);
		assertEquals(0, Phone.num(player, "facing"));

		long start = score();
		// Each hit scores 10. 53, the keypad 5, throws like SELECT.
		Phone.press(Phone.SELECT);
		Phone.waitFor(3000, () -> score() == start + 10);
		assertTrue(Phone.num(enemy, "energy") > 0);
		Phone.press(53);
		Phone.waitFor(3000, () -> score() == start + 20);
		Phone.encase(enemy);
		// ten points for each hit until the enemy is encased, none after
		long encased = score();
		assertTrue(encased - start >= 70 && (encased - start) % 10 == 0);
		Phone.press(Phone.SELECT);
		// 600 ms gives the throw time to land. An encased enemy adds no points.
		Phone.sleep(600);
		assertEquals(encased, score());

		Phone.press(Phone.UP);
		assertEquals(4, Phone.num(player, "phase"));
		Phone.waitFor(5000, () -> Phone.num(player, "phase") == 2);
		// Rows are 16 pixels high: 11 × 16 + 2 = 178.
		assertEquals("on the platform of row 11", 11 * 16 + 2, Phone.num(player, "posY"));
	}

	/** Job 14 in play: while the phone hides the game the level stands still, select resumes it. */
	@Test
	public void hiddenLevelStandsStillUntilSelect() {
		Phone.call(Phone.canvas, "hideNotify");
		// 200 ms first, so a frame under way finishes before tick is read.
		Phone.sleep(200);
		int tick = Phone.num(Phone.canvas, "tick");
		Phone.sleep(400);
		int hiddenTick = Phone.num(Phone.canvas, "tick");
		// Select comes before the assertion, so a failed assertion does not leave the game hidden
		// for the next test.
		Phone.press(Phone.SELECT);
		assertEquals("the level stands still", tick, hiddenTick);
		Phone.waitFor(3000, () -> Phone.num(Phone.canvas, "tick") > tick);
	}

	@Test
	public void enemyLeftAloneThaws() {
		Phone.press(Phone.SELECT);
		Phone.waitFor(3000, () -> Phone.num(enemy, "energy") > 0);
		// Left alone, the enemy thaws: counter 7 comes with energy back at 0, then counter 2.
		Phone.waitFor(10000, () -> Phone.num(enemy, "counter") == 7);
		assertEquals(0, Phone.num(enemy, "energy"));
		Phone.waitFor(10000, () -> Phone.num(enemy, "counter") == 2);
	}
}
