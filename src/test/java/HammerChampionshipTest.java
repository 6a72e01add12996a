import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 7 and 10: the hammer throw in a championship. A best throw is kept as the record without touching the
 * player's save entries (the event keeps its own scores after those entries, not over them), the round is
 * continued from the main menu after a quit (the second load), and winning the heat moves the championship on
 * to the semi-final.
 */
public class HammerChampionshipTest {
   /**
    * Each entry is read as SAVE + n, the next entry of the same table. Entry 0 holds the
    * NUL-terminated name, 1 the character, 2 the round, 5 the best and 6 the length of the extra
    * data.
    */
   static final int SAVE = -2079916024; // b1 t7 e8: the hammer's save entries (name, character, round, ..., best)

   @Test
   public void bestThrowIsKeptAndTheWonHeatLeadsToTheSemiFinal() {
      Phone phone = Phone.start();
      phone.toMainMenu(false);
      phone.startEvent(1, 1);
      phone.waitUntil("the heat's standings (state 51)", () -> phone.eventState() == 51);
      assertTrue(phone.screen() instanceof GameScene);
      phone.press(Phone.FIRE);
      throwWell(phone);
      phone.waitUntil("the distance board (state 50)", () -> phone.eventState() == 50);
      int best = ((int[]) phone.eventField("scores"))[0];
      // Distances are in hundredths of a metre, so 7535 is 75.35 m.
      assertTrue("beyond every heat rival (75.3 m at most): " + best, best > 7535);
      assertEquals("the record", best, save(5));
      assertEquals("the name kept", "PLAYER", name());
      assertEquals("the character kept", 0, save(1));
      assertEquals("still the heat", 0, save(2));
      assertEquals("the length of the extra data kept", 68, save(6));

      phone.press(Phone.RIGHT_SOFT); // pause, then Quit, Yes
      phone.waitUntil("the pause menu (state 200)", () -> phone.eventState() == 200);
      for (int i = 0; i < 3; i++) phone.press(Phone.DOWN);
      phone.select();
      // Keys are sent only once the question has stopped entering.
      phone.waitUntil("the quit question", () -> (Integer) phone.eventField("phase") == 3 && !(Boolean) phone.eventField("entering"));
      // FIRE alone answers No. RIGHT moves to Yes first.
      phone.press(Phone.RIGHT);
      phone.press(Phone.FIRE);
      phone.waitUntil("the main menu (state 8)", () -> phone.menuState() == 8 && phone.eventState() == -1);
      phone.press(Phone.DOWN);
      phone.press(Phone.DOWN);
      phone.select(); // Continue
      phone.waitUntil("the running championships (state 9)", () -> phone.menuState() == 9);
      phone.select(); // Hammer, the only one running
      phone.waitUntil("the event menu (state 24)", () -> phone.menuState() == 24);
      phone.select(); // Start
      phone.waitUntil("the heat's standings again (state 51)", () -> phone.eventState() == 51);
      assertEquals("the first throw restored", best, ((int[]) phone.eventField("scores"))[0]);

      // The first throw was the good one. Five fouls follow, throwIndex counting from 0.
      while (true) { // five fouls: spin, then no press until the last mark is gone
         phone.press(Phone.FIRE);
         phone.waitUntil("the next throw (state 3)", () -> phone.eventState() == 3);
         phone.press(Phone.FIRE);
         phone.waitUntil("the foul (state 7)", () -> phone.eventState() == 7);
         phone.press(Phone.FIRE);
         phone.waitUntil("the distance board (state 50)", () -> phone.eventState() == 50);
         // throwIndex 5 is the sixth and last throw.
         if ((Integer) phone.eventField("throwIndex") == 5) break;
         // After the third throw (index 2), an extra FIRE passes the standings.
         if ((Integer) phone.eventField("throwIndex") == 2) {
            phone.press(Phone.FIRE);
            phone.waitUntil("the standings after three throws (state 51)", () -> phone.eventState() == 51);
         }
      }
      phone.press(Phone.FIRE);
      phone.waitUntil("the heat's result (state 51)", () -> phone.eventState() == 51);
      assertEquals("the semi-final is next", 1, save(2));
      phone.press(Phone.FIRE);
      phone.waitUntil("next round! (state 90)", () -> phone.eventState() == 90);
      phone.press(Phone.FIRE);
      phone.waitUntil("the semi-final's first throw (state 3)", () -> phone.eventState() == 3);
      assertEquals(1, phone.eventField("round"));
   }

   /** Spins, fires as each mark crosses the middle and holds fire on the last one up to the best angle. */
   private static void throwWell(Phone phone) {
      phone.waitUntil("the throw (state 3)", () -> phone.eventState() == 3);
      // A mark stays below 1024 for only a few frames, so every frame must be checked.
      phone.stepping(true); // a mark crosses the middle in a few frames
      phone.press(Phone.FIRE);
      phone.waitUntil("the marks (state 6)", () -> phone.eventState() == 6);
      int[] marks = (int[]) phone.eventField("positions");
      for (int i = 0; i < marks.length; i++) {
         int mark = i;
         // A position below 1024 counts as the middle. Marks are taken in order.
         phone.waitUntil("mark " + i + " in the middle", () -> marks[mark] < 1024);
         phone.key(true, Phone.FIRE);
         // Fire stays held after the last mark: releasing it below fixes the angle.
         if (i < marks.length - 1) phone.key(false, Phone.FIRE);
      }
      assertTrue("the last mark taken", (Boolean) phone.eventField("finished"));
      // The angle has 10 fraction bits, so >> 10 gives whole units. The target is 40 minus the
      // wind, e.g. wind 3 gives 37.
      int angle = 40 - (Integer) phone.eventField("wind");
      phone.waitUntil("the angle", () -> (Integer) phone.eventField("angle") >> 10 >= angle);
      phone.key(false, Phone.FIRE);
      phone.stepping(false);
   }

   private static int save(int entry) {
      // Adding entry to the reference moves that many entries along the same table before it is
      // resolved.
      return FontRenderer.readInt(FontRenderer.resolveAddress(SAVE + entry));
   }

   private static String name() {
      StringBuilder s = new StringBuilder();
      for (int a = FontRenderer.resolveAddress(SAVE); FontRenderer.readByteAt(a) != 0; a++) s.append((char) FontRenderer.readByteAt(a));
      return s.toString();
   }
}
