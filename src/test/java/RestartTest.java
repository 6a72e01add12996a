import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Jobs 3, 13, 14 and 19 across a restart: a first run of the MIDlet (another JVM) sets the volume, the name, the
 * character, a record and a running championship and exits; the second run, with the same record stores
 * ("--rms file"), finds them all. Stores of another version found at the first start are replaced.
 */
public class RestartTest {
   /**
    * One address per event's save, indexed by event 0 to 3 as the loops below use them.
    */
   static final int[] SAVES = {-2079916032, -2079916024, -2079915999, -2079915991}; // b1 t7: each event's save

   /**
    * The field number is added to the address as it stands, not scaled: field 1 holds the
    * character, fields 4 and 5 swimming's records.
    */
   static int saved(int event, int field) {
      return FontRenderer.readInt(FontRenderer.resolveAddress(SAVES[event] + field));
   }

   @Test
   public void everythingKeptSurvivesARestart() throws Exception {
      // Leftover stores from an earlier run would otherwise stand in for what FirstRun writes.
      Phone.clearFileSaves();
      // A separate JVM means no static state carries over, so the second start sees only what
      // reached the record stores.
      Phone.runInNewJvm(FirstRun.class);
      Phone phone = Phone.start("--rms", "file");
      phone.toMainMenu(true);
      assertEquals("volume", 7, TimerManager.getVolume());
      for (int event = 0; event < 4; event++) {
         assertEquals("event " + event, "Nina", Phone.text(SAVES[event]));
         assertEquals(13, saved(event, 1));
      }
      // Both fields hold the 500000 that FirstRun's swimming race wrote.
      assertEquals("swimming's records", "500000 500000", saved(2, 4) + " " + saved(2, 5));
      assertEquals("100 m championship round", 0, saved(0, 2));
      phone.choose(2, 9); // "continue" is enabled: a championship runs
      assertEquals(0, MenuScreen.getInstance().selectedIndex);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitMenu(8);
      phone.choose(0, 10);
      phone.choose(3, 24);
      assertEquals("the character shown in quick play", 13, SportEvent.getCharacter());
   }

   public static class FirstRun {
      public static void main(String[] args) throws Exception {
         Phone phone = Phone.start("--rms", "file");
         phone.waitUntil("the language screen", () -> phone.menuState() == 6);
         // These version 6 stores exist before the menu loads them, so they must be replaced:
         // volume comes back 0, not 9, and swimming's save reads "PLAYER".
         store("menu.sav", 6, 9); // version 6, volume 9
         store("save_swimming.sav", 6, 0x41414141); // version 6, a record of "AAAA"
         phone.toMainMenu(false);
         assertEquals("sound off", 0, TimerManager.getVolume());
         assertEquals("swimming's save replaced", "PLAYER", Phone.text(SAVES[2]));
         phone.choose(3, 13);
         phone.choose(0, 14);
         for (int i = 0; i < 7; i++) phone.press(Phone.UP);
         phone.press(Phone.FIRE);
         phone.waitMenu(13);
         phone.press(Phone.RIGHT_SOFT);
         phone.waitMenu(8);

         phone.choose(1, 11);
         phone.choose(0, 24); // 100 m, championship
         phone.choose(1, 25);
         for (int i = 0; i < 6; i++) phone.press('*');
         for (char key : "66444662".toCharArray()) phone.press(key);
         phone.press(Phone.FIRE);
         phone.waitMenu(24);
         phone.choose(2, 26);
         phone.press(Phone.DOWN); // the next row: character 8
         for (int i = 0; i < 5; i++) phone.press(Phone.RIGHT); // five columns on, past the grid's page
         phone.press(Phone.FIRE);
         phone.waitMenu(24);
         phone.choose(0, 27); // start: the championship's first round begins
         phone.quitEvent(); // the round stays running
         phone.waitMenu(8);

         phone.between(() -> { // a swimming championship race in 5:00:00, as RaceScreen reports it at the end
            SportEvent.selectEvent(2, true);
            SportEvent.isRecordBeaten(500000);
            SportEvent.writeSave();
         });
         phone.choose(5, 21);
         phone.press(Phone.RIGHT);
         phone.between(() -> GameCanvas.getInstance().keyPressed(Phone.FIRE));
         // Returns only once bit value 8 of stateFlags is set, so the JVM ends after the MIDlet
         // has gone through its own exit.
         phone.waitUntil("the MIDlet to end", () -> ((Integer) Phone.field(GameCanvas.class, "stateFlags", null) & 8) != 0);
      }

      static void store(String name, int... records) throws Exception {
         RecordStore store = RecordStore.openRecordStore(name, true);
         // Most significant byte first: 9 becomes 00 00 00 09.
         for (int v : records) store.addRecord(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
         store.closeRecordStore();
      }
   }
}
