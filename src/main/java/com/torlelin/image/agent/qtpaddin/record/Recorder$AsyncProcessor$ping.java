package com.torlelin.image.agent.qtpaddin.record;

import org.apache.thrift.AsyncProcessFunction;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.server.AbstractNonblockingServer;

/**
 * Server side of ping for non-blocking servers. The reply is sent when the service completes the
 * callback.
 */
public class Recorder$AsyncProcessor$ping<I extends Recorder$AsyncIface> extends AsyncProcessFunction<I, Recorder$ping_args, Void> {
  public Recorder$AsyncProcessor$ping() {
    super("ping");
  }

  public Recorder$ping_args getEmptyArgsInstance() {
    return new Recorder$ping_args();
  }

  public AsyncMethodCallback<Void> getResultHandler(AbstractNonblockingServer.AsyncFrameBuffer fb, final int seqid) {
    final AsyncProcessFunction fcall = this;
    return new AsyncMethodCallback<Void>() { 
      public void onComplete(Void o) {
        // Ping replies carry an empty result struct.
        Recorder$ping_result result = new Recorder$ping_result();
        try {
          fcall.sendResponse(fb,result, TMessageType.REPLY,seqid);
          return;
        } catch (Exception e) {
          Recorder$AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", e);
        }
        // Reached only when sending the reply threw; the frame buffer is closed instead of being
        // left half written.
        fb.close();
      }
      public void onError(Exception e) {
        byte msgType = TMessageType.REPLY;
            Recorder$ping_result result = new Recorder$ping_result();
        TBase msg;
        {
            // Every error, whatever its type, goes back as an INTERNAL_ERROR application exception
            // carrying only the exception's message.
            msgType = TMessageType.EXCEPTION;
            msg = (TBase)new TApplicationException(TApplicationException.INTERNAL_ERROR, e.getMessage());
        }
        try {
          fcall.sendResponse(fb,msg,msgType,seqid);
          return;
        } catch (Exception ex) {
          Recorder$AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", ex);
        }
        fb.close();
      }
    };
  }

  protected boolean isOneway() {
    return false;
  }

  public void start(I iface, Recorder$ping_args args, AsyncMethodCallback<Void> resultHandler) throws TException {
    // The service must eventually call onComplete or onError; otherwise no reply is ever sent.
    iface.ping(resultHandler);
  }
}
