package com.torlelin.image.agent.qtpaddin.record;

import org.apache.thrift.AsyncProcessFunction;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.server.AbstractNonblockingServer;

/**
 * Server side of record for non-blocking servers. The reply is sent when the service completes the
 * callback.
 */
public class Recorder$AsyncProcessor$record<I extends Recorder$AsyncIface> extends AsyncProcessFunction<I, Recorder$record_args, Boolean> {
  public Recorder$AsyncProcessor$record() {
    super("record");
  }

  public Recorder$record_args getEmptyArgsInstance() {
    return new Recorder$record_args();
  }

  public AsyncMethodCallback<Boolean> getResultHandler(AbstractNonblockingServer.AsyncFrameBuffer fb, final int seqid) {
    final AsyncProcessFunction fcall = this;
    return new AsyncMethodCallback<Boolean>() { 
      public void onComplete(Boolean o) {
        Recorder$record_result result = new Recorder$record_result();
        // o must not be null: unboxing a null Boolean throws NullPointerException here, before any
        // reply is sent.
        result.success = o;
        // Marks the primitive as present. Without it, the client treats the reply as empty and
        // throws MISSING_RESULT.
        result.setSuccessIsSet(true);
        try {
          fcall.sendResponse(fb,result, TMessageType.REPLY,seqid);
          return;
        } catch (Exception e) {
          Recorder$AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", e);
        }
        fb.close();
      }
      public void onError(Exception e) {
        byte msgType = TMessageType.REPLY;
            Recorder$record_result result = new Recorder$record_result();
        TBase msg;
        {
            // Every error is reported as INTERNAL_ERROR with the exception's message; the
            // exception's type is not passed on.
            msgType = TMessageType.EXCEPTION;
            msg = (TBase)new TApplicationException(TApplicationException.INTERNAL_ERROR, e.getMessage());
        }
        try {
          fcall.sendResponse(fb,msg,msgType,seqid);
          return;
        } catch (Exception ex) {
          Recorder$AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", ex);
        }
        // Reached only when sending the reply threw.
        fb.close();
      }
    };
  }

  protected boolean isOneway() {
    return false;
  }

  public void start(I iface, Recorder$record_args args, AsyncMethodCallback<Boolean> resultHandler) throws TException {
    iface.record(args.objIdList,args.appDescriptionXml,args.method,args.arguments,resultHandler);
  }
}
