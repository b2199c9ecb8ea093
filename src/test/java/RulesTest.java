/*
 * Runs the game's helpers by reflection on one level-1 game paused by a single left soft press.
 * Its game state and stage are cached once in the class setup and shared by every test. Each test
 * feeds fixed inputs and checks exact results, from the TileMap byte and record helpers to the
 * GameUtils math and the scoring of popups and hits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called in the running game while it stands in the pause menu. */
public class RulesTest {
	static Object screen;
	static Object stage;

	@BeforeClass
	public static void pausedLevelOne() {
		Phone.start("memory");
		Phone.newGame();
		Phone.press(Phone.LEFT_SOFT);
		screen = Phone.get(Phone.canvas, "gameState");
		stage = Phone.get(Phone.canvas, "stage");
	}

	static long score() {
		return (Long) Phone.get("GameScreen", "totalScore");
	}

	@Test
	public void shortsAndLongsAreLittleEndian() {
		byte[] data = new byte[12];
		int[] offset = { 0 };
		// Each write advances the shared offset array. -2 gives 0xFE then 0xFF, the long goes low
		// byte first from 8 down to 1, and 300 keeps only its low byte 44 (300 - 256). The offset
		// ends at 2 + 8 + 1 = 11 and the last byte stays 0.
		Phone.call("TileMap", "writeShort", data, offset, -2);
		Phone.call("TileMap", "writeLong", data, offset, 0x0102030405060708L);
		Phone.call("TileMap", "writeByte", data, offset, 300);
		assertEquals(11, offset[0]);
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFF, 8, 7, 6, 5, 4, 3, 2, 1, 44, 0 }, data);
		offset[0] = 0;
		assertEquals((short) -2, Phone.call("TileMap", "readShort", data, offset));
		assertEquals((short) 0x0708, Phone.call("TileMap", "readShort", data, offset));
		assertEquals((byte) 6, Phone.call("TileMap", "readByte", data, offset));
		assertEquals(5, offset[0]);
	}

	@Test
	public void recordHelpersKeepOneRecordAndLeaveNoEmptyStore() throws Exception {
		assertFalse((Boolean) Phone.call("TileMap", "checkRecordStore", "rules"));
		assertFalse("an empty store is deleted again", Phone.storeExists("rules"));
		assertTrue((Boolean) Phone.call("TileMap", "saveRecord", "rules", new byte[] { 1, 2 }));
		// A second save replaces the record instead of adding one, so the single record holds only
		// the last bytes.
		assertTrue((Boolean) Phone.call("TileMap", "saveRecord", "rules", new byte[] { 3 }));
		RecordStore store = RecordStore.openRecordStore("rules", false);
		assertEquals(1, store.getNumRecords());
		assertArrayEquals(new byte[] { 3 }, store.getRecord(1));
		store.closeRecordStore();
		assertTrue((Boolean) Phone.call("TileMap", "checkRecordStore", "rules"));
		Phone.call("TileMap", "clearStore", "rules");
		assertFalse((Boolean) Phone.call("TileMap", "checkRecordStore", "rules"));
	}

	@Test
	public void mapsLoadAndTheEdgesAnswerNegativeCodes() {
		// Map 99 answers 1 and sets no next layer; map 3 answers 0 and fills a 14-row next mask.
		// Both fields are nulled again for the later tests.
		assertEquals(1, Phone.call(stage, "loadMap", 99, 1));
		assertNull(Phone.get(stage, "nextLayer"));
		assertEquals(0, Phone.call(stage, "loadMap", 3, 1));
		assertEquals(14, ((short[][]) Phone.get(stage, "nextMask")).length);
		Phone.set(stage, "nextLayer", null);
		Phone.set(stage, "nextMask", null);
		// Each edge has its own code: -1 for x below 0, -2 for y below 0, -3 for x at 8 and -4 for
		// y at 14. Inside the map, column 7 of floor row 13 holds 1 and row 12 above it holds 0.
		assertEquals(-1, Phone.call(stage, "getTile", -1, 5));
		assertEquals(-2, Phone.call(stage, "getTile", 3, -1));
		assertEquals(-3, Phone.call(stage, "getTile", 8, 5));
		assertEquals(-4, Phone.call(stage, "getTile", 3, 14));
		assertEquals(1, Phone.call(stage, "getTile", 7, 13));
		assertEquals(0, Phone.call(stage, "getTile", 3, 12));
	}

	@Test
	public void sineTableFoldsEveryAngle() {
		// Results are in thousandths, and angles fold by quadrant and wrap by 360: 150 reads as
		// 30, 210 and -30 give -499, and 390 reads as 30 again.
		assertEquals(499, Phone.call("GameUtils", "sin", 30));
		assertEquals(499, Phone.call("GameUtils", "sin", 150));
		assertEquals(-499, Phone.call("GameUtils", "sin", 210));
		assertEquals(-499, Phone.call("GameUtils", "sin", -30));
		assertEquals(499, Phone.call("GameUtils", "sin", 390));
		assertEquals(1000, Phone.call("GameUtils", "cos", 0));
		assertEquals(-866, Phone.call("GameUtils", "cos", 150));
		assertEquals(-1000, Phone.call("GameUtils", "cos", 180));
		assertEquals(866, Phone.call("GameUtils", "cos", -30));
	}

	@Test
	public void randomStaysBelowItsBoundAndBoxesNeedOverlap() {
		// Bound 1 must give 0 without moving the seed; with bound 3, 300 draws must reach each of
		// 0, 1 and 2, and any value past 2 would throw on the array index.
		Object seed = Phone.get("GameUtils", "randomSeed");
		assertEquals(0, Phone.call("GameUtils", "nextRandom", 1));
		assertEquals("a bound of 1 leaves the seed", seed, Phone.get("GameUtils", "randomSeed"));
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 300; i++) {
			seen[(Integer) Phone.call("GameUtils", "nextRandom", 3)] = true;
		}
		assertArrayEquals(new boolean[] { true, true, true }, seen);
		assertTrue((Boolean) Phone.call("GameUtils", "rectsIntersect", 0, 0, 10, 10, 9, 9, 5, 5));
		assertFalse("touching edges", (Boolean) Phone.call("GameUtils", "rectsIntersect", 0, 0, 10, 10, 10, 0, 5, 5));
		assertFalse((Boolean) Phone.call("GameUtils", "boxesOverlap", new int[] { 0, 0, 10, 10 }, new int[] { 0, 10, 5, 5 }));
		// A missing image file yields null rather than an exception, and so does its frame slot in
		// a sequence.
		assertNull(Phone.call("LogoScreen", "loadImage", "none"));
		assertNull(((Object[]) Phone.call("GameUtils", "loadImageSequence", "MonData/none.png", 2))[1]);
	}

	@Test
	public void popupsAwardTheirKindsPoints() {
		// Each pair is a popup kind and the score it adds at once; every call must also raise
		// popupCount by one.
		int[][] points = { { 0, 100 }, { 9, 2000 }, { 10, 500 }, { 11, 1000 }, { 13, 3000 }, { 18, 8000 }, { 19, 1000 },
				{ 20, 10000 }, { 21, 0 } };
		for (int[] kind : points) {
			long before = score();
			int count = Phone.num(screen, "popupCount");
			Phone.call(screen, "addPopup", kind[0], 10, 20);
			assertEquals("kind " + kind[0], before + kind[1], score());
			assertEquals(count + 1, Phone.num(screen, "popupCount"));
		}
	}

	@Test
	public void halfTilesBlockOneHalfOfTheCell() {
		for (int wall : new int[] { 2, 3, 7 }) {
			assertTrue((Boolean) Phone.call(screen, "isTileBlocked", wall, 16));
		}
		assertFalse((Boolean) Phone.call(screen, "isTileBlocked", 1, 20));
		// tile 4 blocks the left half, its left edge stays open; tile 5 the right half past the middle
		assertTrue((Boolean) Phone.call(screen, "isTileBlocked", 4, 20));
		assertTrue((Boolean) Phone.call(screen, "isTileBlocked", 45, 20));
		assertFalse((Boolean) Phone.call(screen, "isTileBlocked", 4, 16));
		assertFalse((Boolean) Phone.call(screen, "isTileBlocked", 4, 24));
		assertTrue((Boolean) Phone.call(screen, "isTileBlocked", 5, 28));
		assertFalse((Boolean) Phone.call(screen, "isTileBlocked", 55, 24));
	}

	@Test
	public void hitsScoreUntilEncasedAndCrossingAdds192() {
		Object enemy = Phone.actors()[1];
		// Rows are starting energy, hit, energy after and points. 0 + 36 and 216 + 36 each score
		// 10. From 200, a hit of 60 ends at 392, 192 above the start, and still scores 10. From
		// 252 or more the hit simply adds (288, 396) and scores nothing.
		int[][] hits = { { 0, 36, 36, 10 }, { 200, 60, 392, 10 }, { 216, 36, 252, 10 }, { 252, 36, 288, 0 },
				{ 300, 96, 396, 0 } };
		for (int[] hit : hits) {
			Phone.set(enemy, "energy", hit[0]);
			long before = score();
			assertTrue((Boolean) Phone.call(enemy, "takeHit", hit[1]));
			assertEquals(hit[2], Phone.num(enemy, "energy"));
			assertEquals(before + hit[3], score());
		}
	}
}
