/*
 * Walks one level-1 game through the pause menu's entries in order, checking SnowCanvas.subState
 * at each step: 77 for the menu, 1 for play, 78 after saving, 79 for settings, 80 for help and 81
 * for the quit prompt. It ends in main menu state 2.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 7: the pause menu's five entries. */
public class PauseTest {
	static int subState() {
		return Phone.num("SnowCanvas", "subState");
	}

	@Test
	public void pauseMenuResumesSavesSetsSpeedHelpsAndQuits() throws Exception {
		Phone.start("memory");
		Phone.newGame();
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(77, subState());
		int tick = Phone.num(Phone.canvas, "tick");
		Phone.sleep(300);
		assertEquals("the game stands still", tick, Phone.num(Phone.canvas, "tick"));
		// Up from entry 0 wraps to the last entry, 4, and key code 56 wraps on to 0.
		Phone.press(Phone.UP);
		assertEquals(4, Phone.num(Phone.canvas, "saveMenuIndex"));
		Phone.press(56);
		assertEquals(0, Phone.num(Phone.canvas, "saveMenuIndex"));
		Phone.press(Phone.SELECT);
		assertEquals(1, subState());

		// 保存游戏
		Phone.set("GameScreen", "credits", 2);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(78, subState());
		// The record holds the level and then the credits as big-endian ints, the order
		// DataInputStream reads them in: 1, then the 2 set above.
		RecordStore store = RecordStore.openRecordStore("option_fjx", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals(1, saved.readInt());
		assertEquals(2, saved.readInt());
		store.closeRecordStore();
		// the green 保存成功 box
		Phone.waitFor(3000, () -> Phone.pixel(30, 60) == 0x81D239);
		Phone.press(Phone.SELECT);
		assertEquals(77, subState());

		// 游戏设置
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(79, subState());
		// From speedIndex 1, two lefts go to 0 and then wrap to 2; one right wraps back to 0.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(2, Phone.num(Phone.canvas, "speedIndex"));
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.num(Phone.canvas, "speedIndex"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(77, subState());

		// 游戏帮助
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(80, subState());
		Phone.press(Phone.LEFT);
		assertEquals(0, Phone.num(Phone.canvas, "helpPage"));
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(2, Phone.num(Phone.canvas, "helpPage"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(77, subState());

		// 主菜单 asks first
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(81, subState());
		// Right soft cancels back to 77; select reopens the prompt and left soft confirms it.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(77, subState());
		Phone.press(Phone.SELECT);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, Phone.num(Phone.canvas, "state"));
	}
}
