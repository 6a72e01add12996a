/**
 * Fixed-size holder of int slots and object slots; a kind is not allocated when its count is zero
 * or less, so accessing it throws NullPointerException. getSize reports only the int count.
 * AnimatedSprite uses that count to tell a resource-address sequence (one int) from an array
 * sequence (no ints).
 */
public class SlotArray {

   private int[] ints;
   private Object[] objects;


   public SlotArray(int intCount, int objectCount) {
      if(intCount > 0) {
         this.ints = new int[intCount];
      }

      if(objectCount > 0) {
         this.objects = new Object[objectCount];
      }

   }

   public final int getSize() {
      return this.ints != null?this.ints.length:0;
   }

   public final int getInt(int index) {
      return this.ints[index];
   }

   public final void setInt(int index, int value) {
      this.ints[index] = value;
   }

   public final void addToInt(int index, int delta) {
      this.ints[index] += delta;
   }

   public final Object getObject(int index) {
      return this.objects[index];
   }

   public final void setObject(int index, Object value) {
      this.objects[index] = value;
   }
}
