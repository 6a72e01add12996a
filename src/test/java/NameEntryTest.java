import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: the player's name typed with the digit keys (multi-tap) and kept in every event's save. */
public class NameEntryTest {
   static final int INPUT = -2080047090; // b1 t5 e14, the input field's text
   static final int[] NAMES = {-2079916032, -2079916024, -2079915999, -2079915991}; // b1 t7: each event's save

   @Test
   public void tappingAKeyAgainCyclesItsLettersAndTheNameGoesToEveryEvent() {
      Phone phone = Phone.start();
      phone.toMainMenu(false);
      phone.choose(0, 10);
      phone.choose(1, 24); // hammer
      phone.choose(1, 25);
      assertEquals("PLAYER", Phone.text(INPUT));
      for (int i = 0; i < 7; i++) phone.press('*'); // the last one finds the field empty
      for (char key : "66444662".toCharArray()) phone.press(key); // N: 6 twice, i: 4 three times, n, a
      assertEquals("Nina", Phone.text(INPUT));
      phone.saveFrame("name");
      phone.press(Phone.FIRE);
      phone.waitMenu(24);
      for (int save : NAMES) assertEquals("Nina", Phone.text(save));
   }
}
