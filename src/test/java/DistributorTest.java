/*
 * Starts the MIDlet with a JAD's properties and walks it from the language and sound answers, past
 * the splash, to the demo's main menu of six items. It then checks that the more games and full
 * game items each pass one URL to the platform, and that the about text ends with the JAD's
 * version. Last, it checks that quick play offers the 100 m alone and that quitting a race leads
 * to the demo's offer.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 18: the distributor's options read from a JAD: Samsung splash, "more games" link, demo screens (no
 * championship, the 100 m alone) and link.
 */
public class DistributorTest {

   @Test
   public void jadOptionsAddTheSplashTheMoreGamesLinkAndTheDemo() {
      Phone phone = Phone.start("--propertiesjad", "src/test/resources/distributor.jad");
      phone.waitUntil("the language screen", () -> phone.menuState() == 6);
      phone.press(Phone.FIRE);
      phone.waitUntil("the sound question", () -> phone.menuState() == 7);
      phone.press(Phone.FIRE);
      phone.waitUntil("the Samsung splash", () -> phone.menuState() == 3);
      phone.waitMenu(8);
      phone.saveFrame("demo-menu");
      MenuScreen menu = MenuScreen.getInstance();
      assertEquals("quick play, options, help, more games, full game, exit: no championship", 6, menu.itemCount);
      // Three DOWN presses move from quick play past options and help to item 3, the more games
      // link.
      for (int i = 0; i < 3; i++) phone.press(Phone.DOWN);
      phone.press(Phone.FIRE); // more games
      phone.waitUntil("the more games link", () -> phone.urls.contains("http://example.com/more-games"));
      phone.waitMenu(8);
      // Item 4 is the full game; its screen, state 31, passes the link only when FIRE is pressed.
      phone.choose(4, 31);
      phone.press(Phone.FIRE);
      phone.waitUntil("the full game link", () -> phone.urls.contains("http://example.com/full-game"));
      phone.waitMenu(8);
      phone.choose(1, 13);
      phone.choose(3, 20);
      assertTrue(Phone.text(-2013265813).endsWith("Version 2.0.7")); // b2 e107, with the JAD's MIDlet-Version
      phone.press(Phone.RIGHT_SOFT);
      phone.waitMenu(13);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitMenu(8);
      phone.choose(0, 10);
      phone.press(Phone.DOWN);
      // DOWN leaves the selection at 0, as the list holds one item.
      assertEquals("the demo's quick play: the 100 m alone", "1 0", menu.itemCount + " " + menu.selectedIndex);
      phone.choose(0, 24);
      phone.choose(0, 27);
      phone.quitEvent();
      phone.waitMenu(32); // after a game, the demo's offer
      phone.press(Phone.RIGHT_SOFT);
      phone.waitMenu(8);
      // Two URLs in all show that each link was passed once and that the quit and the offer passed
      // none.
      assertEquals(2, phone.urls.size());
   }
}
