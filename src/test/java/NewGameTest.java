import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: 开始游戏 with no save starts level 1 with 3 credits. */
public class NewGameTest {
	@Test
	public void newGameLoadsLevelOneWithThreeCredits() {
		Phone.start("memory");
		Phone.openMenuEntry(0);
		assertEquals(3, Phone.num(Phone.canvas, "state"));
		assertEquals(1, Phone.num(Phone.canvas, "level"));
		assertEquals(3, Phone.num("GameScreen", "credits"));
		Object stage = Phone.get(Phone.canvas, "stage");
		short[][] mask = (short[][]) Phone.get(stage, "groundMask");
		// Fourteen rows; column 0 of the last row holds 1.
		assertEquals(14, mask.length);
		assertEquals(1, mask[13][0]);
		assertNotNull(Phone.get(stage, "tileset"));
		int enemies = 0;
		for (Object actor : Phone.actors()) {
			if (actor != null) {
				enemies++;
				assertEquals(0, Phone.num(actor, "kind"));
			}
		}
		// Level 1 has two enemies, all of kind 0.
		assertEquals(2, enemies);
		Object player = Phone.get(Phone.get(Phone.canvas, "gameState"), "player");
		assertEquals(100, Phone.num(player, "phase"));
		// the level banner, the HUD bar and the stage background, once the screen shows the level
		Phone.waitFor(3000, () -> Phone.pixel(30, 78) == 0x20C8C8);
		assertEquals(0x20C8C8, Phone.pixel(100, 4));
		assertEquals(0xC0E0F0, Phone.pixel(40, 120));
		assertEquals(0x8B5A2B, Phone.pixel(4, 150));
		// the enemies come down from above the stage while the player drops in
		assertTrue(Phone.num("Actor", "globalTimer") < 0);
		// The screen is painted after the level loads, so the pixels are waited for. The timer
		// then counts up to 0.
		Phone.waitFor(30000, () -> Phone.num("Actor", "globalTimer") == 0);
		Phone.waitFor(30000, () -> Phone.num(player, "phase") == 2);
		assertEquals(104, Phone.num(player, "posX"));
		// Dropping in costs no credit.
		assertEquals(3, Phone.num("GameScreen", "credits"));
	}
}
