import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: an encased enemy is pushed, kicked, rolls, turns at the walls, knocks enemies away and bursts. */
public class KickTest {
	@Test
	public void encasedEnemyIsPushedKickedAndRollsUntilItBursts() {
		Phone.start("memory");
		Object player = Phone.newGame();
		Object ball = Phone.actors()[0];
		Object other = Phone.actors()[1];
		// On the floor, 30 pixels to the player's left, so holding left walks into it and pushes
		// it.
		Phone.place(ball, Phone.num(player, "posX") - 30, 208);
		Phone.encase(ball);
		int x = Phone.num(ball, "posX");
		Phone.hold(Phone.LEFT, 1000);
		assertTrue("pushed", Phone.num(ball, "posX") < x);

		// the other enemy walks on the floor in the ball's way
		Phone.place(other, 16, 208);
		long before = (Long) Phone.get("GameScreen", "totalScore");
		Phone.press(Phone.SELECT);
		// The kick sets bit 0 of getFlags and scores 500.
		Phone.waitFor(2000, () -> ((Integer) Phone.call(ball, "getFlags") & 1) == 1);
		assertEquals(before + 500, (long) (Long) Phone.get("GameScreen", "totalScore"));
		int[] slots = (int[]) Phone.get(Phone.get(Phone.canvas, "gameState"), "slotActorIds");
		assertEquals(0, slots[0]);
		assertEquals(0, Phone.num(ball, "direction"));

		// Counter 4 on the other enemy marks the knock, which adds at least another 1000.
		Phone.waitFor(10000, () -> Phone.num(other, "counter") == 4);
		assertTrue("bonus for the knock", (Long) Phone.get("GameScreen", "totalScore") >= before + 1500);
		// Direction going from 0 to 1 shows the ball turned at the wall.
		Phone.waitFor(10000, () -> Phone.num(ball, "direction") == 1);
		// Both slots empty: the ball bursts and the knocked enemy is gone.
		Phone.waitFor(60000, () -> Phone.actors()[0] == null);
		Phone.waitFor(10000, () -> Phone.actors()[1] == null);
	}
}
