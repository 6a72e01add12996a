import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 1, with the first answers of jobs 2 and 3: the real MIDlet starts and reaches the main menu. */
public class StartupTest {

   @Test
   public void languageAndSoundAnsweredLeadToTheMainMenu() {
      // NEEDS THE RESOURCES (/me.bin, /data.bin, /strings_en.bin, images, music in target/classes). Without them
      // startApp throws in FontRenderer.init() reading /me.bin, and Phone.start() fails saying so.
      Phone phone = Phone.start();
      // A first start always asks language, then sound. Each FIRE takes the first entry.
      phone.waitUntil("the language screen (state 6)", () -> phone.menuState() == 6);
      phone.press(Phone.FIRE); // English, the first entry
      phone.waitUntil("the sound question (state 7)", () -> phone.menuState() == 7);
      phone.press(Phone.FIRE); // the first answer
      // Then splash screens (3 s of game time each), the loading bar (13 music players, 4 event saves, menu.sav):
      phone.waitUntil("the main menu (state 8)", () -> phone.menuState() == 8);
      // State 8 alone does not prove which screen is drawing, so the menu singleton is checked
      // too.
      assertSame(MenuScreen.getInstance(), phone.screen());
   }
}
