/*
 * Wraps one RMS record store behind zero-based indices, turning exceptions into the failed and
 * full flags instead of throwing them. Callers open with open or openExisting and check isOpen.
 * They create each record in order with addRecord before writing it with writeInt or writeRecord,
 * and read it back with readInt or readRecord. Ints are stored as four big-endian bytes in a
 * 1024-byte buffer that every readInt and writeInt call reuses.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreHelper {

   private RecordStore store;
   /**
    * Only readInt resets this flag; every other call can only set it.
    */
   private boolean failed = false;
   private boolean full = false;
   private byte[] buffer = new byte[1024];
   private byte[] marker = new byte[]{(byte)45};


   public static RecordStoreHelper open(String name, boolean create) {
      return new RecordStoreHelper(name, create);
   }

   public final void openExisting(String name) {
      this.openStore(name, false);
   }

   /**
    * Returns false both when the store does not exist and for any other store error.
    */
   public static boolean deleteStore(String name) {
      boolean success = false;

      try {
         RecordStore.deleteRecordStore(name);
         success = true;
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }

      return success;
   }

   private RecordStoreHelper(String name, boolean create) {
      this.openStore(name, create);
   }

   private void openStore(String name, boolean create) {
      this.store = null;

      try {
         this.store = RecordStore.openRecordStore(name, create);
      } catch (RecordStoreFullException e) {
         this.full = true;
         this.failed = true;
      } catch (RecordStoreNotFoundException e) {
         this.failed = true;
      } catch (RecordStoreException e) {
         this.failed = true;
      } catch (Throwable e) {
         this.failed = true;
      }

   }

   public final boolean close() {
      boolean success = true;

      try {
         this.store.closeRecordStore();
         this.store = null;
      } catch (RecordStoreNotOpenException e) {
         success = false;
      } catch (RecordStoreException e) {
         success = false;
      }

      return success;
   }

   public final boolean isOpen() {
      return this.store != null;
   }

   /**
    * Adds an empty record only when index is one less than the next record id. Calls for 0, 1 and
    * 2 therefore create ids 1, 2 and 3, while a repeated or skipped index adds nothing.
    */
   public final void addRecord(int index) {
      this.full = false;

      try {
         if(this.store.getNextRecordID() - 1 == index) {
            this.store.addRecord(this.marker, 0, 0);
         }
      } catch (RecordStoreNotOpenException e) {
         this.failed = true;
      } catch (RecordStoreFullException e) {
         this.failed = true;
         this.full = true;
      } catch (RecordStoreException e) {
         this.failed = true;
      }

   }

   public final boolean isFull() {
      return this.full;
   }

   public final int readInt(int index) {
      this.failed = false;
      int len = this.getRecord(index, this.buffer, 0);
      int value = 0;
      // A failed read or a record that is not exactly 4 bytes returns 0.
      if(!this.failed && len == 4) {
         // Example: bytes 00 00 01 02 give 258.
         value = (this.buffer[0] & 255) << 24 | (this.buffer[1] & 255) << 16 | (this.buffer[2] & 255) << 8 | this.buffer[3] & 255;
      }

      return value;
   }

   public final void writeInt(int index, int value) {
      this.buffer[0] = (byte)(value >>> 24);
      this.buffer[1] = (byte)(value >> 16);
      this.buffer[2] = (byte)(value >> 8);
      this.buffer[3] = (byte)value;
      this.setRecord(index, this.buffer, 0, 4);
   }

   public final int readRecord(int index, byte[] buffer, int offset) {
      return this.getRecord(index, buffer, offset);
   }

   public final void writeRecord(int index, byte[] buffer, int offset, int length) {
      this.setRecord(index, buffer, offset, length);
   }

   // Indices are zero-based; record ids start at 1.
   private int getRecord(int index, byte[] buffer, int offset) {
      ++index;
      int result = 0;

      try {
         result = this.store.getRecord(index, buffer, offset);
      } catch (RecordStoreNotOpenException e) {
         this.failed = true;
      } catch (InvalidRecordIDException e) {
         this.failed = true;
      } catch (RecordStoreException e) {
         this.failed = true;
      } catch (ArrayIndexOutOfBoundsException e) {
         // RecordStore.getRecord throws this when the record does not fit after offset; the result
         // then stays 0.
         this.failed = true;
      }

      return result;
   }

   private void setRecord(int index, byte[] data, int offset, int length) {
      this.full = false;
      ++index;

      try {
         this.store.setRecord(index, data, offset, length);
      } catch (RecordStoreNotOpenException e) {
         this.failed = true;
      } catch (InvalidRecordIDException e) {
         this.failed = true;
      } catch (RecordStoreFullException e) {
         this.failed = true;
         this.full = true;
      } catch (SecurityException e) {
         this.failed = true;
      } catch (RecordStoreException e) {
         this.failed = true;
      }

   }
}
