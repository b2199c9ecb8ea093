import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet starts, the logo and splash screens pass in paint and the title shows. */
public class LaunchTest {
	@Test
	public void logoAndSplashLeadToTheBlinkingTitle() {
		Phone.start("memory");
		Object intro = Phone.get(Phone.canvas, "intro");
		// The intro has reached state 95 or more and dropped its splash images once the title
		// shows.
		assertTrue(Phone.num(intro, "state") >= 95);
		assertNull(Phone.get(intro, "splashImages"));
		// the prompt blinks: blinkFrame cycles 31..34 and shows on 31 and 32
		Phone.waitFor(5000, () -> Phone.num(Phone.canvas, "blinkFrame") == 33);
		// Seeing 33 and then 31 proves the frame wraps from 34 back to 31.
		Phone.waitFor(5000, () -> Phone.num(Phone.canvas, "blinkFrame") == 31);
		Phone.sleep(300);
		assertEquals(1, Phone.num(Phone.canvas, "state"));
		assertEquals(0xC0E0F0, Phone.pixel(4, 150));
		assertEquals(0xF0C000, Phone.pixel(64, 20));
	}
}
