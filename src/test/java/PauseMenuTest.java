import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: the in-game pause (right soft key, or the phone hiding the MIDlet), resume, and quit to a working menu. */
public class PauseMenuTest {

   @Test
   public void pauseFreezesTheCountdownAndQuitReturnsToAWorkingMenu() {
      Phone phone = Phone.start();
      phone.toMainMenu(false);
      phone.startEvent(0, 0);
      phone.waitUntil("the intro board (state 70)", () -> phone.eventState() == 70);
      // Stepping is on, so the pause's state and Ready's state cannot pass unseen.
      phone.stepping(true); // Ready and Set last 400 and 200 frames: none may slip by
      phone.press(Phone.FIRE);
      phone.waitUntil("the runners in the blocks (state 5)", () -> phone.eventState() == 5);
      phone.press(Phone.FIRE);
      phone.waitUntil("Ready (state 6, 2 s)", () -> phone.eventState() == 6);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitUntil("the pause menu (state 200)", () -> phone.eventState() == 200);
      // At 5 ms a frame, 800 frames are 4 s of game time, twice Ready's 2 s. A clock that kept
      // running in the pause would have timed out.
      phone.waitFrames(800); // 4 s
      phone.select(); // Resume
      phone.waitUntil("the game again", () -> phone.eventState() != 200);
      assertEquals("Ready again", 6, phone.eventState());
      assertFalse("Ready's 2 s stood still in the pause", TimerManager.isTimedOut(0));
      phone.waitUntil("Set (state 7)", () -> phone.eventState() == 7);

      // Stepping is off, so the frames after showNotify run without a wait releasing each one.
      phone.stepping(false);
      // hideNotify then showNotify, as the phone does around a call. The game must come back in
      // its pause menu.
      phone.between(() -> GameCanvas.getInstance().hideNotify()); // a call comes in
      phone.between(() -> GameCanvas.getInstance().showNotify());
      phone.waitUntil("the pause menu (state 200)", () -> phone.eventState() == 200);
      for (int i = 0; i < 3; i++) phone.press(Phone.DOWN);
      phone.select(); // Quit
      phone.waitUntil("the quit question", () -> (Integer) phone.eventField("phase") == 3 && !(Boolean) phone.eventField("entering"));
      // FIRE alone answers No. Yes needs RIGHT first.
      phone.press(Phone.FIRE); // No
      phone.waitUntil("the pause list again", () -> (Integer) phone.eventField("phase") == 0);
      assertEquals(200, phone.eventState());
      // No leaves Quit selected, so no DOWN presses are needed again.
      phone.select(); // Quit, still selected
      phone.waitUntil("the quit question", () -> (Integer) phone.eventField("phase") == 3 && !(Boolean) phone.eventField("entering"));
      phone.press(Phone.RIGHT);
      phone.press(Phone.FIRE); // Yes
      phone.waitUntil("the main menu (state 8)", () -> phone.menuState() == 8 && phone.eventState() == -1);
      // Image set 13 must be loaded again once the event has gone.
      assertNotNull("the menu images are back", FontRenderer.getImages(13));
      phone.select(); // Quick play
      phone.waitUntil("the event list (state 10)", () -> phone.menuState() == 10);
      phone.select(); // 100 m
      phone.waitUntil("the event menu (state 24)", () -> phone.menuState() == 24);
      phone.select(); // Start: loaded a second time
      phone.waitUntil("the intro board (state 70)", () -> phone.eventState() == 70);
   }
}
