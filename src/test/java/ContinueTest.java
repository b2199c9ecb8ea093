/*
 * Plays to level 2 with user.home on a fresh temp directory, sets credits to 2, saves, quits, and
 * closes the game from menu entry 5, which leaves the option_fjx store on disk under that
 * directory. After a restart with a new canvas, entry 0 must bring back level 2, credits 2 and
 * three enemies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 8: 开始游戏 continues the saved level and credits, also after the game was closed. */
public class ContinueTest {
	@Test
	public void savedGameContinuesAfterTheGameIsStartedAgain() throws Exception {
		File home = Files.createTempDirectory("snow-home").toFile();
		System.setProperty("user.home", home.getPath());
		Phone.start("file");
		Object player = Phone.newGame();
		ClearLevelTest.defeatAllEnemies();
		Phone.waitFor(20000, () -> Phone.num(Phone.canvas, "level") == 2 && Phone.num("SnowCanvas", "subState") == 1);
		Phone.waitFor(30000, () -> Phone.num(player, "phase") == 2);
		Phone.set("GameScreen", "credits", 2);
		Phone.save();
		Phone.quitToMenu();

		// close the game with 游戏结束 and start it again
		Phone.openMenuEntry(5);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForEnd();
		assertTrue(Files.walk(home.toPath()).anyMatch(p -> p.getFileName().toString().startsWith("option_fjx")));
		Object before = Phone.canvas;
		Phone.restart();
		assertTrue(before != Phone.canvas);
		// Credits read 0 before continuing, so the 2 checked below comes from the save.
		assertEquals(0, Phone.num("GameScreen", "credits"));
		Phone.openMenuEntry(0);
		assertEquals(2, Phone.num(Phone.canvas, "level"));
		assertEquals(2, Phone.num("GameScreen", "credits"));
		assertEquals("from DataMap/2.kmd", 3, Phone.enemyCount());
	}
}
