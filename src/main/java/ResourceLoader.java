/*
 * Opens a resource stream by looking it up through the class of the current thread object rather
 * than this class.
 */
import java.io.InputStream;

public final class ResourceLoader {

   private static ResourceLoader instance = new ResourceLoader();


   public static InputStream getResourceStream(String path) {
      return Thread.currentThread().getClass().getResourceAsStream(path);
   }
}
