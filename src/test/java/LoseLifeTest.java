import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: each touch of a free enemy costs a credit after the death animation; then game over. */
public class LoseLifeTest {
	@Test
	public void touchingAFreeEnemySpendsCreditsUntilGameOver() {
		Phone.start("memory");
		Object player = Phone.newGame();
		assertEquals(3, Phone.num("GameScreen", "credits"));
		// two deaths are enough to see both rules: a credit is spent, then none is left
		Phone.set("GameScreen", "credits", 1);
		for (int death = 1; death <= 2; death++) {
			// a walking enemy may reach the player the moment the blink ends: that touch counts too
			Phone.waitFor(30000, () -> Phone.num(player, "phase") == 3
					|| Phone.num(player, "phase") == 2 && Phone.num(player, "frameTimer") == 0);
			Phone.touch(Phone.actors()[0], player);
			Phone.waitFor(2000, () -> Phone.num(player, "phase") == 3);
			// The rise before subStep 2 takes more than 60 game ticks.
			int start = Phone.num("GameUtils", "tickCount");
			// the death animation: the player rises first, then the countdown runs
			Phone.waitFor(10000, () -> Phone.num(player, "subStep") == 2);
			assertTrue(Phone.num("GameUtils", "tickCount") - start > 60);
			if (death == 1) {
				Phone.waitFor(30000, () -> Phone.num("GameScreen", "credits") == 0);
				// After the first death the player drops in again, at phase 100 and x 104, like a
				// new game.
				assertEquals(100, Phone.num(player, "phase"));
				assertEquals(104, Phone.num(player, "posX"));
			}
		}
		Phone.waitFor(30000, () -> Phone.num("SnowCanvas", "subState") == 5);
		// The game-over screen is only checked once it has been drawn black.
		Phone.waitFor(3000, () -> Phone.pixel(5, 100) == 0x000000);
		Phone.press(Phone.SELECT);
		assertEquals(2, Phone.num(Phone.canvas, "state"));
	}
}
