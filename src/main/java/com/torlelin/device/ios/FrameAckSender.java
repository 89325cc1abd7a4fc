/*
 * Writes the acknowledgement for the frame whose header FrameReceiverStage has just read: a
 * SCREEN_ACK byte, the last frame number and the current time. From protocol version 10.1 on, the
 * same message may also carry a quality change and a refresh-period change, each with its own
 * message-type byte in front.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;

import org.apache.commons.lang3.mutable.MutableInt;

class FrameAckSender implements QueuedMessage {
    final FrameReceiverStage receiver;

    FrameAckSender(FrameReceiverStage r) {
        receiver = r;
    }

    @Override
    public void send(DataOutputStream dos) {
        try {
            dos.writeByte(MessageType.SCREEN_ACK.getCode());
            dos.writeLong(receiver.reader.lastFrameNumber);
            dos.writeLong(System.currentTimeMillis());
            // A negotiated version of 10.0 gets only the 17-byte core: one byte and two longs.
            if (receiver.reader.protocolVersion >= 10.1) {
                final MutableInt qualLevel = new MutableInt();
                if (receiver.reader.retriever.takeQualityChange(qualLevel)) {
                    ValeriaScreenshotSupplier2.log.debugLazy(() -> "Valeria-server will be updated about a modification in quality for device#" + receiver.reader.deviceId + " to " + qualLevel.intValue());
                    dos.writeByte(MessageType.MODIFY_QUALITY.getCode());
                    // writeByte sends only the low 8 bits of the level.
                    dos.writeByte(qualLevel.intValue());
                }
                if (receiver.reader.refreshPeriod != receiver.reader.retriever.deviceInfo.getRefreshPeriod()) { // if the refresh period has changed since it was last sent
                    ValeriaScreenshotSupplier2.log.debugLazy(() -> "Valeria-server will be updated about a modification in refresh-period for device#" + receiver.reader.deviceId + " from " + receiver.reader.refreshPeriod + " to " + receiver.reader.retriever.deviceInfo.getRefreshPeriod());
                    dos.writeByte(MessageType.MODIFY_REFRESH_PERIOD.getCode());
                    // Stored before writing, so the next ack reports only a later change; the long
                    // period is narrowed to int.
                    receiver.reader.refreshPeriod = (int) receiver.reader.retriever.deviceInfo.getRefreshPeriod();
                    dos.writeInt(receiver.reader.refreshPeriod);
                }

            }
        } catch (Throwable thr) {
            // Rethrows the original exception, checked ones included, without wrapping it.
            throwAsUnchecked(thr);
        }
    }

    /**
     * At the call site T is inferred as an unchecked type, so the cast compiles and a checked
     * exception leaves send undeclared.
     */
    private static <T extends Throwable> RuntimeException throwAsUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
