import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Menu jobs 4, 11, 12, 15 and 17 on one run of the MIDlet: each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   static final int HAMMER_BEST = -2080047088; // b1 t5 e16: the records screens' text of event 1
   static Phone phone;
   static MenuScreen menu;

   @BeforeClass
   public static void start() {
      phone = Phone.start();
      phone.toMainMenu(false);
      menu = MenuScreen.getInstance();
   }

   static int saved(int event, int field) { // an int of an event's save area (b1 t7)
      // One base reference per event, in event order. Field n is entry base + n of the same table.
      int[] base = {-2079916032, -2079916024, -2079915999, -2079915991};
      return FontRenderer.readInt(FontRenderer.resolveAddress(base[event] + field));
   }

   @Test
   public void job04_mainMenuSkipsContinueAndEachItemOpensItsScreen() {
      // From quick play (0), DOWN goes to 1, 3, 4, 5 and then wraps round to 0.
      for (int item : new int[] {1, 3, 4, 5, 0}) { // no championship runs: "continue" (2) is passed over
         phone.press(Phone.DOWN);
         assertEquals(item, menu.selectedIndex);
      }
      // Each pair is a main-menu item and the menu state it opens. The right soft key returns to
      // state 8.
      int[][] itemAndState = {{0, 10}, {1, 11}, {3, 13}, {4, 19}, {5, 21}};
      for (int[] opens : itemAndState) {
         phone.choose(opens[0], opens[1]);
         phone.press(Phone.RIGHT_SOFT);
         phone.waitMenu(8);
      }
   }

   @Test
   public void job11_recordsShowEachEventsBestInQuickPlayAndChampionship() {
      phone.between(() -> {
         // Set through the game's own code between frames, so the loop does not run meanwhile.
         SportEvent.selectEvent(1, true);
         assertTrue(SportEvent.isRecordBeaten(6540)); // a hammer championship throw of 65.4 m, as GameScene reports it
      });
      phone.choose(3, 13);
      phone.choose(1, 17);
      // HAMMER_BEST - 1 and + 1 are the neighbouring entries of the same table.
      assertEquals("99.99 65.4 9:59:99", Phone.text(HAMMER_BEST - 1) + " " + Phone.text(HAMMER_BEST) + " "
            + Phone.text(HAMMER_BEST + 1));
      phone.saveFrame("records");
      phone.press(Phone.FIRE);
      phone.waitMenu(18);
      assertEquals("65.4", Phone.text(HAMMER_BEST));
      phone.press(Phone.RIGHT_SOFT);
      phone.waitMenu(13);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitMenu(8);
   }

   @Test
   public void job12_resetRecordsAfterConfirmation() {
      phone.between(() -> {
         SportEvent.selectEvent(1, true);
         // A best of 7000 for event 1, which entry 5 must hold until the reset is confirmed.
         SportEvent.isRecordBeaten(7000);
      });
      phone.choose(3, 13);
      phone.choose(2, 15);
      phone.choose(0, 13); // "No" keeps them
      assertEquals(7000, saved(1, 5));
      phone.choose(2, 15);
      phone.choose(1, 13); // "Yes"
      // Resetting leaves event 0's best at 99990.
      assertEquals("best, championship best, round", "0 0 -1", saved(1, 4) + " " + saved(1, 5) + " " + saved(1, 2));
      assertEquals(99990, saved(0, 4));
      phone.press(Phone.RIGHT_SOFT);
      phone.waitMenu(8);
   }

   @Test
   public void job15_helpTopicsScrollAndShowEachEventsInstructions() {
      // The reference to the help screen's current text is stored 24 bytes past that entry.
      int body = FontRenderer.resolveAddress(-2079981297) + 24; // b1 t6 e271 + 24: the help screen's text
      phone.choose(4, 19);
      phone.choose(0, 23);
      assertEquals(-2013265812, FontRenderer.readInt(body)); // b2 e108, the general help
      LayoutNode text = (LayoutNode) Phone.field(MenuScreen.class, "sliderNode", menu);
      phone.key(true, Phone.DOWN);
      phone.waitFrames(100);
      phone.key(false, Phone.DOWN);
      assertTrue("scrolled down", text.getScrollY() > 0);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitMenu(19);
      phone.choose(3, 23);
      assertEquals(-2013265810 + 2, FontRenderer.readInt(body)); // b2 e112, swimming's instructions
      assertEquals(2, SportEvent.eventIndex);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitMenu(19);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitMenu(8);
   }

   @Test
   public void job17_exitAfterConfirmation() {
      phone.choose(5, 21);
      phone.press(Phone.FIRE); // "No"
      phone.waitMenu(8);
      phone.choose(5, 21);
      phone.press(Phone.RIGHT); // "Yes"
      // Sent directly rather than by press(): after Yes no frame follows, so press's two-frame
      // wait would time out.
      phone.between(() -> GameCanvas.getInstance().keyPressed(Phone.FIRE)); // no frame follows the last
      // stateFlags bit 8 marks the MIDlet's end. Bit 4 is the caught exception that
      // Phone.checkErrors watches.
      phone.waitUntil("the MIDlet to end", () -> ((Integer) Phone.field(GameCanvas.class, "stateFlags", null) & 8) != 0);
   }
}
