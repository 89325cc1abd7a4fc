/*
 * Reads a Mach-O header and walks its load commands in sequence from the file position MachObject
 * has set at the image start. The header fields are read in the object's byte order, and the
 * 64-bit layout adds one more field, so the commands start 4 bytes later. Each command is either
 * parsed or skipped by its cmdSize, which keeps the position aligned on the next command. UUID
 * commands fill uuid and set machObject.uuidCommand; encryption-info commands can set
 * hasPositiveField.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class MachHeader {
   int magic;
   int cpuType;
   int cpuSubtype;
   int fileType;
   int ncmds;
   int sizeofcmds;
   int flags;
   int reserved;
   boolean hasPositiveField;
   private String uuid;
   final MachObject machObject;

   public MachHeader(MachObject machObject) {
      this.machObject = machObject;
      this.hasPositiveField = false;
   }

   final void read() throws IOException {
      magic = MachOReader.readInt(machObject.file, machObject.byteOrder);
      cpuType = MachOReader.readInt(machObject.file, machObject.byteOrder);
      cpuSubtype = MachOReader.readInt(machObject.file, machObject.byteOrder);
      fileType = MachOReader.readInt(machObject.file, machObject.byteOrder);
      ncmds = MachOReader.readInt(machObject.file, machObject.byteOrder);
      sizeofcmds = MachOReader.readInt(machObject.file, machObject.byteOrder);
      flags = MachOReader.readInt(machObject.file, machObject.byteOrder);
      // The 32-bit header is 28 bytes and the 64-bit one is 32, because of this extra field.
      if (machObject.format == MachBitness.OBJ64) {
         reserved = MachOReader.readInt(machObject.file, machObject.byteOrder);
      } else {
         reserved = 0;
      }
      // Commands follow the header directly, and each one is consumed fully, so the loop must
      // read, parse or skip every byte of each cmdSize.
      for (int i = 0; i < ncmds; i++) {
         LoadCommand cmd = new LoadCommand(machObject);
         cmd.read();
         if (cmd.cmd == 27) { // LC_UUID
            machObject.uuidCommand = cmd;
            // The payload is cmdSize minus the 8 bytes of cmd and cmdSize already read; for
            // example, a 24-byte command leaves 16 UUID bytes.
            byte[] data = new byte[cmd.cmdSize - 8];
            // read the bytes containing the uuid
            machObject.file.readFully(data);
            ByteBuffer b = ByteBuffer.wrap(data);
            b.order(ByteOrder.BIG_ENDIAN);
            BigInteger bint = new BigInteger(1, b.array());
            // The payload is read as an unsigned big-endian number and padded to two hex digits
            // per byte, so 16 bytes give format "%032X" and leading zero bytes are kept.
            uuid = String.format("%0" + (data.length << 1) + "X", bint);
         } else if (cmd.cmd == 33 
            || cmd.cmd == 44) { // LC_ENCRYPTION_INFO / LC_ENCRYPTION_INFO_64
            byte[] data = new byte[cmd.cmdSize - 8];
            machObject.file.readFully(data);
            ByteBuffer b = ByteBuffer.wrap(data);
            // Unlike the UUID bytes, these fields are read as 32-bit values in the file's own byte
            // order.
            IntBuffer ib = b.order(machObject.byteOrder).asIntBuffer();
            ib.get(); // skip cryptoff
            ib.get(); // skip cryptsize
            int sdkCode = ib.get();
            if (cmd.cmd == 44) {
            	ib.get(); // skip pad
			}
            // The flag is only ever set, never cleared, so one encryption command with a positive
            // third field is enough.
            if (sdkCode > 0) {
            	hasPositiveField = true;
			}
         } else {
            // skip cmdSize bytes
            int skip = cmd.cmdSize - 8;
            machObject.file.skipBytes(skip);
         }
      }
   }
}
