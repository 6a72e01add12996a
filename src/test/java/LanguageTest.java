import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Job 2: the language picked on the language screen gives the main menu the texts of that language's file. */
public class LanguageTest {

   @Test
   public void germanPickedOnTheLanguageScreenLabelsTheMainMenuInGerman() throws Exception {
      Phone phone = Phone.start();
      phone.waitUntil("the language screen (state 6)", () -> phone.menuState() == 6);
      // Starting on English (index 0), three RIGHT presses reach German (index 3). Each press is
      // awaited so that none is lost.
      for (int i = 1; i <= 3; i++) { // English, French, Italian, German
         int n = i;
         phone.press(Phone.RIGHT);
         phone.waitUntil("language " + n + " selected", () -> MenuScreen.getInstance().selectedIndex == n);
      }
      phone.press(Phone.FIRE);
      phone.waitUntil("the sound question (state 7)", () -> phone.menuState() == 7);
      phone.press(Phone.FIRE);
      phone.waitUntil("the main menu (state 8)", () -> phone.menuState() == 8);

      // The labels of the main menu's items (scr.main in data.txt), as the German source writes them.
      String german = new String(Files.readAllBytes(Paths.get("src/main/data/strings_ge.txt")), StandardCharsets.UTF_8);
      List<String> expected = new ArrayList<>();
      for (String name : new String[]{"quickplay", "champ", "continue", "options", "help", "exit"}) {
         // Matches lines of the form s.name: "text". If a key is missing, find() fails and
         // group(1) throws IllegalStateException.
         Matcher m = Pattern.compile("s\\." + name + ": \"([^\"]*)\"").matcher(german);
         m.find();
         expected.add(m.group(1));
      }
      List<String> shown = new ArrayList<>();
      // The items are read between frames, so the menu cannot change mid-read.
      phone.between(() -> {
         MenuScreen menu = MenuScreen.getInstance();
         for (int i = 0; i < menu.itemCount; i++) shown.add(text(((LayoutNode[]) Phone.field(MenuScreen.class, "itemNodes", menu))[i]));
      });
      assertEquals(expected, shown);
   }

   /** The text of the first text node (kind 6) in the subtree, read from the block its resolved address points into. */
   private static String text(LayoutNode node) {
      if (node == null) return null;
      if ((Integer) Phone.field(LayoutNode.class, "kind", node) == 6) {
         // The low 20 bits are the offset in the block, and the bits above pick the block. For
         // example, (3 << 20) | 16 is byte 16 of block 3.
         int addr = node.getInt(1), at = addr & 0xFFFFF, end = at;
         byte[] block = FontRenderer.dataBlocks[addr >> 20];
         while (block[end] != 0) end++;
         // ISO-8859-1 maps each byte to one char, as Phone.text does.
         return new String(block, at, end - at, StandardCharsets.ISO_8859_1);
      }
      String t = text((LayoutNode) Phone.field(LayoutNode.class, "firstChild", node));
      // Depth first: a node's children are searched before its siblings.
      return t != null ? t : text((LayoutNode) Phone.field(LayoutNode.class, "nextSibling", node));
   }
}
