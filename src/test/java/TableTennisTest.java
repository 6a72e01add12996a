import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9, table tennis, played from the menu: fire timed to the ball wins points, mistimed fire loses them. */
public class TableTennisTest {
   private static Phone phone;
   private static volatile BooleanSupplier pressWhen; // fire is pressed after the first frame in which it holds

   @BeforeClass
   public static void toTheMainMenu() {
      phone = Phone.start();
      phone.eachFrame = () -> {
         // pressWhen is cleared before the key is sent, so one condition gives one press.
         if (pressWhen != null && pressWhen.getAsBoolean()) {
            pressWhen = null;
            GameCanvas.getInstance().keyPressed(Phone.FIRE);
         }
      };
      phone.toMainMenu(false);
   }

   @Test
   public void quickPlayMatchesAreWonTwoClearAndLost() {
      start(0); // quick play
      play(10);
      // At 10-10 one point is not enough, so the match runs to 12-10.
      assertTrue("won, two clear after 10-10", is("won") && get("myPoints") == 12 && get("oppPoints") == 10);
      phone.press(Phone.FIRE);
      phone.waitUntil("play again?", () -> state() == 80);
      phone.press(Phone.FIRE); // yes
      phone.waitUntil("the board of a new match", () -> state() == 9 && !is("matchDone"));
      play(-1);
      assertTrue("lost", !is("won") && get("oppPoints") == 11);
      phone.press(Phone.FIRE);
      phone.waitUntil("play again?", () -> state() == 80);
      phone.press(Phone.RIGHT); // no
      phone.press(Phone.FIRE);
      menu(8);
   }

   @Test
   public void aChampionshipEndsWithALossOrAMedalAfterTheFinal() {
      start(1); // championship
      assertEquals("the heat", 0, get("round"));
      play(-2);
      phone.press(Phone.FIRE);
      // Round -1 means no championship is running.
      phone.waitUntil("a loss ends it: go on?", () -> state() == 80 && SportEvent.getRound() == -1);
      phone.press(Phone.FIRE); // yes: a new championship
      for (int round = 0; round < 3; round++) {
         int r = round;
         // A final copy, since the lambdas cannot capture the loop variable.
         phone.waitUntil("the board of round " + r, () -> state() == 9 && !is("matchDone") && get("round") == r);
         play(0);
         phone.press(Phone.FIRE);
         // The first two wins lead to state 90, the next round; winning the final leads to 100,
         // the medal.
         phone.waitUntil(r < 2 ? "next round" : "the medal", () -> state() == (r < 2 ? 90 : 100));
         phone.press(Phone.FIRE);
      }
      menu(8);
      assertEquals(-1, SportEvent.getRound());
   }

   /** From the main menu, item `mode` (quick play or championship), table tennis, start: the board before the match. */
   private static void start(int mode) {
      phone.startEvent(mode, 3);
      phone.waitUntil("the board before the match", () -> phone.screen() instanceof TableTennisScreen && state() == 9);
   }

   /**
    * Plays from the board before the match to the board after it, pressing fire for the board and the player's serves,
    * and for the ball: as it reaches the bat (a GOOD return) when behind or once the computer has `evenTo` points,
    * else 25 px early (hit out). 10: the match comes to 10-10 and is won 12-10; 0: won; -1: lost; -2: lost, the
    * ball let past the bat.
    */
   private static void play(int evenTo) {
      // 500 presses bound the match, so a stuck match fails instead of hanging.
      for (int presses = 0; presses < 500; presses++) {
         // Ball positions are scaled by 1024, hence hitY shifted by 10. With hitY 100, fire comes
         // at ballY 100352 (2 px short, a good return) or at 76800 (25 px early). MAX_VALUE is
         // never reached, so the ball goes past.
         pressWhen = () -> state() == 9 && !is("matchDone") || state() == 3 && is("playerServes") || state() == 4
               && get("ballVY") > 0 && get("ballY") - (get("hitY") << 10) >= (evenTo >= 0 && (get("myPoints")
               < get("oppPoints") || get("oppPoints") >= evenTo) ? -2048 : evenTo == -2 ? Integer.MAX_VALUE : -25600);
         // The frame hook sets pressWhen to null once it has pressed.
         phone.waitUntil("fire pressed, or the end", () -> pressWhen == null || state() == 9 && is("matchDone"));
         // No press happened, so the match is over. The condition is dropped so that no later
         // frame fires into the next screen.
         if (pressWhen != null) {
            pressWhen = null;
            return;
         }
         // Releases fire so that the next press counts as a new one.
         phone.key(false, Phone.FIRE);
      }
      fail("the match did not end");
   }

   private static void menu(int state) {
      phone.waitUntil("menu state " + state, () -> phone.screen() == MenuScreen.getInstance());
      phone.waitMenu(state);
   }

   private static int state() {
      return phone.eventState();
   }

   private static int get(String name) {
      return (Integer) phone.eventField(name);
   }

   private static boolean is(String name) {
      return (Boolean) phone.eventField(name);
   }
}
