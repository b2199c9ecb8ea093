import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.log.Logger;

/** The menu entries that end the MIDlet; the game is started again before each test. */
public class EndTest {
	/**
	 * The appender may add from emulator threads while the test reads, so the list is a
	 * synchronized Vector.
	 */
	static final List<String> messages = new Vector<>();

	@BeforeClass
	public static void startGame() {
		Phone.start("memory");
		// the emulator logs what it shows the user
		Logger.addAppender(event -> messages.add(event.getMessage()));
	}

	@Before
	public void running() {
		// A test that ended the MIDlet leaves no game running. Restart only then, so the first
		// test uses the game from startGame.
		if (Phone.midlet != org.microemu.MIDletBridge.getCurrentMIDlet()) {
			Phone.restart();
		}
	}

	/** Job 12: 游戏结束's left soft key ends the MIDlet. */
	@Test
	public void exitEndsTheMidlet() {
		Phone.openMenuEntry(5);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForEnd();
	}

	/** Job 13: 更多游戏 asks the phone to open the portal and ends the MIDlet. */
	@Test
	public void moreGamesOpensThePortalAndEnds() {
		Phone.openMenuEntry(1);
		Phone.waitForEnd();
		// Polled, since the log line may come after the MIDlet has already ended.
		Phone.waitFor(5000, () -> messages.stream().anyMatch(m -> m.contains("http://wap.portal.example/gamecms/go/jpgd")));
	}

	/** Job 9: 删除存档 asks first; right soft key cancels, left soft key deletes and ends the MIDlet. */
	@Test
	public void deleteSaveAsksThenDeletesAndEnds() throws Exception {
		Phone.newGame();
		Phone.save();
		Phone.quitToMenu();
		assertTrue(Phone.storeExists("option_fjx"));
		Phone.openMenuEntry(2);
		// Row 1 of the options screen is 删除存档.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertTrue((Boolean) Phone.get(Phone.canvas, "confirmDelete"));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse((Boolean) Phone.get(Phone.canvas, "confirmDelete"));
		assertEquals(5, Phone.num(Phone.canvas, "state"));
		assertTrue(Phone.storeExists("option_fjx"));
		// Select asks again; this time the left soft key confirms.
		Phone.press(Phone.SELECT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForEnd();
		assertFalse(Phone.storeExists("option_fjx"));
	}
}
