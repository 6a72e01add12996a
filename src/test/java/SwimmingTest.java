/*
 * Drives one quick-play swimming race through the Phone harness, from the main menu to the result
 * board and back. After the intro board and the pool, it steps the game frame by frame, pressing
 * the matching key for each sign near the player's swimmer until the event state reaches 8. It
 * then declines to play again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: swimming in quick play, from the loading bar through the dive and the race to the board and the menu. */
public class SwimmingTest {

   @Test
   public void raceWithTheSignedKeysEndsOnTheResultBoardThenTheMenu() {
      Phone phone = Phone.start();
      phone.toMainMenu(false);
      // Main menu item 0 (quick play) with event index 2.
      phone.startEvent(0, 2);
      phone.waitUntil("the intro board (state 9)", () -> phone.eventState() == 9);
      assertTrue(phone.screen() instanceof RaceScreen);
      phone.press(Phone.FIRE);
      phone.waitUntil("the swimmers at the pool (state 3)", () -> phone.eventState() == 3);
      phone.press(Phone.FIRE);
      int[] keys = {Phone.FIRE, Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.DOWN}; // signs 6 to 10
      int[] positions = (int[]) phone.eventField("positions"), types = (int[]) phone.eventField("types");
      int lane = (Integer) phone.eventField("playerLane"), swims = 0;
      int[] swimmer = ((int[][]) phone.eventField("lanes"))[lane];
      phone.stepping(true); // a sign is in reach for a few frames only
      phone.waitUntil("the start sign (state 6)", () -> phone.eventState() == 6);
      while (phone.eventState() != 8) { // the player swims until touching the wall
         // Until state 8, every frame must be in state 6 or 7, so a false start fails at once.
         assertTrue("no false start: state " + phone.eventState(), phone.eventState() == 6 || phone.eventState() == 7);
         for (int i = 0; i < positions.length; i++) {
            // The window excludes both ends: a sign at 10000 with the swimmer's index 6 at 8000
            // differs by 2000, so it is pressed, and type 8 maps to keys[2], LEFT.
            if (types[i] >= 6 && types[i] <= 10 && positions[i] - swimmer[6] < 3072 && positions[i] - swimmer[6] > -2048) {
               phone.press(keys[types[i] - 6]);
               swims += types[i] == 1 || types[i] == 11 ? 1 : 0;
            }
         }
         phone.waitFrames(1);
      }
      phone.stepping(false);
      assertTrue("signs taken: " + swims, swims > 5);
      phone.waitUntil("the result board (state 9)", () -> phone.eventState() == 9);
      assertTrue("the player's time is on the board", swimmer[4] > 60000);
      phone.saveFrame("swimming-results");
      phone.press(Phone.FIRE);
      phone.waitUntil("play again? (state 80)", () -> phone.eventState() == 80);
      phone.press(Phone.RIGHT);
      phone.press(Phone.FIRE); // No
      // The event state must also be -1, not just the menu state 8.
      phone.waitUntil("the main menu (state 8)", () -> phone.menuState() == 8 && phone.eventState() == -1);
   }
}
