/*
 * Clears level 1 by marking every enemy finished, then checks that the player pauses while a next
 * layer scrolls in, and that once play resumes the offset is 0, the next layer is gone and three
 * enemies are loaded. It then jumps to level 9 at the fastest speed, clears it and expects level 0
 * and menu state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: with no enemy left the stage scrolls to the next level; level 10 ends the run. */
public class ClearLevelTest {
	/**
	 * Sets finished on each non-null actor slot instead of fighting the enemies; ContinueTest
	 * reuses this helper.
	 */
	static void defeatAllEnemies() {
		for (Object enemy : Phone.actors()) {
			if (enemy != null) {
				Phone.set(enemy, "finished", true);
			}
		}
	}

	@Test
	public void clearedLevelScrollsToTheNextAndLevelTenTimesOut() {
		Phone.start("memory");
		Object player = Phone.newGame();
		Object stage = Phone.get(Phone.canvas, "stage");
		defeatAllEnemies();
		Phone.waitFor(3000, () -> Phone.num("SnowCanvas", "subState") == 2);
		assertEquals(2, Phone.num(Phone.canvas, "level"));
		assertTrue((Boolean) Phone.get(player, "paused"));
		assertNotNull(Phone.get(stage, "nextLayer"));
		Phone.waitFor(20000, () -> Phone.num("SnowCanvas", "subState") == 1);
		assertEquals(0, Phone.num(stage, "scrollOffset"));
		assertNull(Phone.get(stage, "nextLayer"));
		assertEquals("from DataMap/2.kmd", 3, Phone.enemyCount());

		// the last level: jump there and let the time run at the fastest speed
		Phone.set(Phone.canvas, "level", 9);
		Phone.waitFor(30000, () -> Phone.num(player, "phase") == 2);
		// Left soft pauses, two downs reach the settings entry and select opens it; right then
		// steps speedIndex from its default 1 to 2.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.RIGHT);
		assertEquals(2, Phone.num(Phone.canvas, "speedIndex"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		defeatAllEnemies();
		Phone.press(Phone.SELECT);
		Phone.waitFor(20000, () -> Phone.num("SnowCanvas", "subState") == 5);
		assertEquals(0, Phone.num(Phone.canvas, "level"));
		Phone.press(Phone.SELECT);
		assertEquals(2, Phone.num(Phone.canvas, "state"));
	}
}
