/*
 * Loads a packed resource file from the classpath and pulls named entries out of it. open reads
 * the entry table once: after an 8-byte header comes a count, then for each entry an id, a
 * length-prefixed name, a data offset and a size, all little-endian. readFile then reopens the
 * same resource, skips to the entry's offset and reads its bytes, so open must run first. Each
 * read closes the shared stream when it finishes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
   private DataInputStream stream;
   private String path;
   private int count;
   private int[] entryIds;
   private String[] entryNames;
   private int[] dataOffsets;
   private int[] dataSizes;

   /**
    * Returns false only when the resource is missing; a read error is printed and true is still
    * returned.
    */
   public final boolean open(String path) {
      try {
         this.path = path;
         InputStream resource = this.getClass().getResourceAsStream(this.path);
         if (resource == null) {
            return false;
         }
         stream = new DataInputStream(resource);

         stream.skip(8L);
         count = readInt();
         entryNames = new String[count];
         entryIds = new int[count];
         dataOffsets = new int[count];
         dataSizes = new int[count];

         for(int index = 0; index < count; ++index) {
            entryIds[index] = readInt();
            byte[] nameBytes = new byte[readInt()];
            stream.readFully(nameBytes);
            // Name bytes are decoded with the platform default charset, and indexOf then matches
            // names exactly.
            entryNames[index] = new String(nameBytes);
            dataOffsets[index] = readInt();
            dataSizes[index] = readInt();
         }
      } catch (Exception ex) {
         System.out.println("Open Package file error ");
      } finally {
         close();
      }

      return true;
   }

   public final void release() {
      entryNames = null;
      entryIds = null;
      dataOffsets = null;
      dataSizes = null;
   }

   public final byte[] readFile(String name) {
      int index;
      if ((index = indexOf(name)) != -1) {
         byte[] data = new byte[dataSizes[index]];

         try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            // Offsets count from the start of the file, because the stream is freshly reopened
            // here.
            stream.skip(dataOffsets[index]);
            stream.readFully(data);
         } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Read FileData [").append(name).append("] from stream error!").toString());
         } finally {
            close();
         }

         return data;
      } else {
         return null;
      }
   }

   /**
    * Linear search returning the first match or -1, which readFile turns into null.
    */
   private int indexOf(String name) {
      for(int index = 0; index < count; ++index) {
         if (entryNames[index].compareTo(name) == 0) {
            return index;
         }
      }

      return -1;
   }

   private void close() {
      try {
         stream.close();
      } catch (Exception ex) {
      }
   }

   // little-endian 32-bit integer
   private int readInt() {
      byte[] bytes = new byte[4];

      try {
         stream.readFully(bytes);
      } catch (IOException ex) {
         System.out.println("Read Int from stream error!");
      }

      // Low byte first: bytes 0x10, 0, 0, 0 give 16.
      return (bytes[3] & 255) << 24 | (bytes[2] & 255) << 16 | (bytes[1] & 255) << 8 | bytes[0] & 255;
   }
}
