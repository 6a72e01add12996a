/**
 * Entry MIDlet whose first screen is the shared MenuScreen instance.
 */
public class Beijing extends GameMidlet {

   protected final Screen createStartScreen() {
      return MenuScreen.getInstance();
   }
}
