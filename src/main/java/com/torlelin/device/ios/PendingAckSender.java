/*
 * Queue message that takes the batch collected by AckSenderRegistry and writes a leading byte, the
 * frame count and each frame's bytes.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

class PendingAckSender implements ScreenMessage {
    final AckSenderRegistry owner;

    PendingAckSender(AckSenderRegistry o) {
        owner = o;
    }

    @Override
    public void send(DataOutputStream dos) throws IOException {
        owner.lock.lock();
        // Taken and cleared under the lock, so frames that arrive during the write open a new
        // batch.
        Set<ByteEncodable> pendingFrames = owner.pendingFrames;
        owner.pendingFrames = null;
        owner.lock.unlock();

        if (null == pendingFrames)
            return;

        dos.writeByte(45);
        dos.write(ValeriaScreenshotSupplier.intToBytes(pendingFrames.size()));
        for(ByteEncodable frame: pendingFrames){
            dos.write(frame.toBytes());
        }
    }
}
