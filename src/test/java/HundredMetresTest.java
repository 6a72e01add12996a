/*
 * Plays the 100 m in quick play with stepping on, so that no short state slips by unseen. It saves
 * the frames in the blocks and at Set, and checks that the pixels Set changes within the arrow's
 * rows span a range centred on the arrow. It then fires before the gun and expects one forgiven
 * false start. Last, it runs the race to a result board that holds the player's time.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** Job 6: the 100 metres in quick play, from the loading bar to the result board, with one false start; Set is
 *  written on the countdown's arrow. */
public class HundredMetresTest {

   @Test
   public void falseStartIsForgivenOnceThenTheRaceEndsOnTheResultBoard() {
      Phone phone = Phone.start();
      phone.toMainMenu(false);
      phone.startEvent(0, 0);
      phone.waitUntil("the intro board (state 70)", () -> phone.eventState() == 70);
      assertTrue(phone.screen() instanceof GameScreen);
      phone.stepping(true); // Set lasts 200 frames: none may slip by
      phone.press(Phone.FIRE);
      phone.waitUntil("the runners in the blocks (state 5)", () -> phone.eventState() == 5);
      BufferedImage blocks = phone.saveFrame("100m-blocks");
      phone.press(Phone.FIRE);
      phone.waitUntil("Set (state 7)", () -> phone.eventState() == 7);
      BufferedImage set = phone.saveFrame("100m-set");
      AnimatedSprite arrow = (AnimatedSprite) phone.eventField("arrow");
      // Each changed pixel pulls left down and right up; if nothing differs, the sum stays at
      // width minus one.
      int left = set.getWidth(), right = -1; // what Set changes in the arrow's rows
      for (int y = arrow.getY(); y < arrow.getY() + arrow.getHeight(); y++)
         for (int x = 0; x < set.getWidth(); x++)
            if (set.getRGB(x, y) != blocks.getRGB(x, y)) { left = Math.min(left, x); right = Math.max(right, x); }
      // Both sides equal twice the centre, within 3: an arrow at x 60, 20 wide, gives 140, and
      // changes from 62 to 77 give 139, which passes.
      assertEquals("Set centred on the arrow: x " + left + " to " + right, 2 * arrow.getX() + arrow.getWidth(), left + right, 3);
      phone.press(Phone.FIRE); // before the gun
      phone.waitUntil("the false start (state 11)", () -> phone.eventState() == 11);
      // Waiting for state 4 or 80 lets a wrong outcome fail the assertion below, rather than time
      // out.
      phone.waitUntil("a second try (state 4)", () -> phone.eventState() == 4 || phone.eventState() == 80);
      assertEquals("one false start is forgiven", 4, phone.eventState());
      phone.waitUntil("the blocks again (state 5)", () -> phone.eventState() == 5);
      phone.press(Phone.FIRE);
      phone.waitUntil("the gun (state 9)", () -> phone.eventState() == 9);
      phone.waitUntil("the result board (state 70)", () -> phone.eventState() == 70);
      int time = ((int[]) phone.eventField("playerLane"))[4];
      assertTrue("the player's time is on the board: " + time, time > 9000 && time < 20000);
      phone.saveFrame("100m-results");
   }
}
