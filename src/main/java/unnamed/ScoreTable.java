/*
 * Reads a score list from a stream into parallel arrays of id, key, value and text, plus the
 * reader's own rank and row. read skips a leading string and int, and closes the stream in every
 * case, even after a failure.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ScoreTable {
   public int[] ids;
   public String[] keys;
   public int[] values;
   public String[] texts;
   public int count;
   public int ownRow;
   public int ownRank;

   // returns the number of entries read, or -1 on a read error
   public final int read(DataInputStream stream) {
      int result = 0;

      try {
         stream.readUTF();
         stream.readInt();
         this.ownRank = stream.readInt();
         this.ownRow = stream.readInt();
         // Arrays grow only when the new count exceeds the old one; after reading 10 and then 4
         // entries they stay 10 long, with count 4.
         if ((result = stream.readInt()) > this.count) {
            this.ids = new int[result];
            this.keys = new String[result];
            this.values = new int[result];
            this.texts = new String[result];
         }

         this.count = result;

         for(int i = 0; i < this.count; ++i) {
            this.ids[i] = stream.readInt();
            this.keys[i] = stream.readUTF();
            this.values[i] = stream.readInt();
            this.texts[i] = null;
            // The slot was cleared on the line above, so a failed readUTF leaves null there rather
            // than an older text.
            this.texts[i] = stream.readUTF();
         }
      } catch (IOException e) {
         // count may already hold the new size, with only some of the entries filled.
         result = -1;
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
            // ignored
         }

      }

      return result;
   }
}
