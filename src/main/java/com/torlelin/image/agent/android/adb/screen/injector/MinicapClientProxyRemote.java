/*
 * Streams screen images of a device attached to a remote cloud agent. setScreenParams gets a
 * serving port from the agent's control service and opens either a raw socket handshake or a
 * service-provided stream, depending on configuration and agent version. It then starts a listener
 * thread that reads length-prefixed frames, decodes them with ImageIO and hands them over through
 * a one-slot queue, which getScreenImage drains. The stopped flag is shared by the listener, the
 * queue loops and release, and nothing in the class clears it once set.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.AndroidMinicapService;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.DeviceEventListener;
import com.torlelin.device.android.ScreenMode;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.ThreadWaits;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class MinicapClientProxyRemote implements DeviceEventListener, ScreenStream {
  private final String serialNumber;
  private static Logger log = Log4jConfigurator.getLogger(MinicapClientProxyRemote.class);
  private final AndroidMinicapService minicapService;
  /**
   * Built with 0 instead of 60000 as its third argument; it only supplies the stream in
   * openConnection's non-socket branch.
   */
  private final AndroidMinicapService minicapStreamService;
  private final String host;
  private final int port;
  private final boolean secure;
  private AgentTargetedSocketFactory socketFactory;
  private Socket socket;
  private InputStream inputStream;
  private AtomicBoolean stopped = new AtomicBoolean(false);

  /**
   * Capacity 1, so only the newest decoded frame waits for a reader; offerImage replaces it when
   * it goes unread.
   */
  private final BlockingQueue<BufferedImage> frameQueue = new ArrayBlockingQueue<>(1);
  private int agentPort;

  public MinicapClientProxyRemote(String serialNumber, String agentUrl, boolean secure) {
    this.serialNumber = serialNumber;
    this.secure = secure;
    // agentUrl must be host:port; without a colon the [1] index throws, and a non-numeric port
    // throws NumberFormatException.
    host = agentUrl.split(":")[0];
    port = Integer.parseInt(agentUrl.split(":")[1]);
    minicapService = AgentManagementClientFactory
        .createMinicap(host, port, 1 * 60 * 1000, this.secure);
    minicapStreamService = AgentManagementClientFactory
        .createMinicap(host, port, 0, this.secure);
  }

  @Override
  public void setScreenParams(int quality, int timeMillisBetweenFrames) {
    try {
      // first obtain the port to which we should connect and create socket connection to cloud
      // agent encapsulating the minicap client
      agentPort = minicapService.getDeviceServingPort(serialNumber);
      socketFactory = new AgentTargetedSocketFactory(host, port, this.secure);
      openConnection(quality, timeMillisBetweenFrames);
      log.info("created images stream for " + serialNumber + " with " + quality + "% quality and rate of " + timeMillisBetweenFrames);
    } catch (Exception e) {
      // Any failure ends the call before the listener thread below starts, so no frames are ever
      // queued.
      String msg = "Failed to init remote minicap connection";
      log.error(msg, e);
      throw new InternalException(null, msg,
          com.torlelin.image.agent.InternalException.INTERNAL_ERROR);
    }
    // init images listener for minicap socket connection
    Thread listener = new Thread(() -> {
      // reads size-prefixed images from the stream into the queue until stopped
      BufferedInputStream in = null;
      try {
        in = new BufferedInputStream(inputStream);
      } catch (Exception e) {
        log.error("could not get images stream");
      }
      while (!stopped.get()) {
        try {
          // Each frame is a 4-byte big-endian length (ByteBuffer's default order) followed by that
          // many bytes; for example the header 00 00 10 00 announces a 4096-byte frame.
          byte[] buffer = new byte[4];
          int read = in.read(buffer, 0, 4);
          //Incase of eof
          if (read >= 0) {
            // A single read may return fewer than 4 bytes, so the header is filled up before it is
            // decoded.
            while (read < 4) {
              int n = in.read(buffer, read, 4 - read);
              if (n < 0) {
                throw new EOFException("end of stream while reading minicap image size");
              }
              read += n;
            }
            int size = ByteBuffer.wrap(buffer).getInt();
            if (size < 0) {
              log.error("get minicap image size " + size);
              stopped.set(true);
              break;
            }
            byte[] image_buffer = readFrame(in, size);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(image_buffer));
            if (image == null) {
              // skip frames that could not be decoded
              ThreadWaits.sleep(50L);
              continue;
            }
            // we got the image for the event
            offerImage(image, 1000L);
          } else {
            log.error("failed to read minicap remote image size, get stream input size " +read);
            stopped.set(true);
            break;
          }
        } catch (Exception e) {
          // Any I/O or decode error, including the one a socket closed by release produces, ends
          // the loop by setting stopped; it is logged only if stopped was not set already.
          if (!stopped.get()) {
            log.error("get minicap image exception ", e);
            stopped.set(true);
          }
        }
      }
      log.debug("minicap remote listener " + serialNumber + " stopped");
    });
    listener.setName("minicap remote listener " + serialNumber);
    listener.start();
  }

  @SneakyThrows
  private void openConnection(int quality, int timeMillisBetweenFrames) {
    // The service stream is used only when hasAgentVersion with 10.9 is true and the remote API
    // type is not http; otherwise the raw socket handshake runs.
    boolean v2Agent = AgentRegistry.getInstance().hasAgentVersion(host + ":" + port, "10.9");
    if (AppConfiguration.getInstance().getString(ProjectProperty.CLOUD_REMOTE_API_TYPE)
        .equals("http") || !v2Agent) {
      try {
        socket = socketFactory.createSocket(host, agentPort);
      } catch (IOException e1) {
        log.error("Could not create minicap agent socket", e1);
        throw e1;
      }
      BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
      inputStream = socket.getInputStream();
      //write device id
      byte[] ip = serialNumber.getBytes();
      // Handshake is a 4-byte big-endian length, then the serial bytes in the platform default
      // charset; serial abc is sent as 00 00 00 03 61 62 63.
      byte[] buffer = ByteBuffer.allocate(4).putInt(ip.length).array();
      out.write(buffer);
      out.write(ip);
      out.flush();
      //check no exception is thrown
      byte[] f = new byte[1];
      BufferedInputStream in = new BufferedInputStream(inputStream);
      // Blocks for one status byte. The loop exits early only if the stream is stopped, and end of
      // stream (-1) throws.
      int statusRead;
      while ((statusRead = in.read(f, 0, 1)) < 1) {
        if (statusRead < 0) {
          throw new EOFException("end of stream while reading minicap agent status");
        }
        if (stopped.get()) {
          break;
        }
      }
      if (f[0] == 'v') {
        log.debug(serialNumber + " minicap agent socket already created");
      }
      // sends a request to agent to open the client on its end
      minicapService.startScreenConnection(serialNumber, quality, timeMillisBetweenFrames, 1);
    } else {
      inputStream = minicapStreamService
          .createScreenStream(serialNumber, quality, timeMillisBetweenFrames, 1);
    }
  }

  /**
   * Loops until exactly size bytes are read, at most 8192 per read; a 20000-byte frame takes at
   * least three reads (8192, 8192, 3616). End of stream mid-frame throws instead of returning a
   * short frame.
   */
  private static byte[] readFrame(InputStream in, int size) throws IOException {
    byte[] chunk = new byte[8192];
    ByteArrayOutputStream frame = new ByteArrayOutputStream(Math.min(size, chunk.length));
    int remaining = size;
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
      if (n < 0) {
        throw new EOFException("end of stream while reading minicap image");
      }
      frame.write(chunk, 0, n);
      remaining -= n;
    }
    return frame.toByteArray();
  }

  /**
   * Retries the put in 50 ms slices; if the queue stays full for time ms, the unread frame is
   * discarded and this one put in its place. With time 0 it waits until space frees up or the
   * stream stops, and stopping drops the frame.
   */
  private void offerImage(BufferedImage image, long time) {
    try {
      long end = System.currentTimeMillis() + time;
      while (!stopped.get()) {
        if (frameQueue.offer(image, 50, TimeUnit.MILLISECONDS)) {
          break;
        }
        if (time > 0 && System.currentTimeMillis() >= end) {
          // the queue stayed full for the whole period, so replace its content
          frameQueue.clear();
          frameQueue.offer(image, 50, TimeUnit.MILLISECONDS);
          break;
        }
      }
    } catch (InterruptedException e) {
      log.error("interruptablePut() is interrupted", e);
    }
  }

  /**
   * Returns null when time ms pass without a frame or when the stream is stopped, even if it was
   * stopped before the call; interrupts are swallowed and polling goes on.
   */
  private BufferedImage pollImage(long time) {
    BufferedImage image = null;
    long end = System.currentTimeMillis() + time;
    while (!stopped.get()) {
      try {
        image = frameQueue.poll(50, TimeUnit.MILLISECONDS);
        if (image != null) {
          break;
        } else if (System.currentTimeMillis() > end) {

          log.trace("Have not recieve a new screenshot during " + time + "ms");
          break;
        }
      } catch (InterruptedException ignored) {

      }
    }
    return image;
  }

  @Override
  public BufferedImage getScreenImage() {
    // A fixed 4000 ms wait that does not follow the refresh rate.
    return pollImage(4000L);
  }

  @Override
  public void setRefreshRate(int timeMillisBetweenFrames) {
    // Rate and quality changes go through the control service by serial, not through the open
    // stream.
    if (minicapService != null) {
      minicapService.setScreenRefreshRate(serialNumber, timeMillisBetweenFrames);
    }
  }

  @Override
  public void setQuality(int quality) {
    if (minicapService != null) {
      minicapService.setScreenQuality(serialNumber, quality);
    }
  }

  @Override
  public void release() {
    // stopped is set first so the listener treats the closed socket as shutdown rather than an
    // error, and the queue waits return.
    stopped.set(true);
    // A failure to stop the agent side is only logged at debug, and the socket and both clients
    // are still closed.
    try {
      minicapService.stopScreenConnection(serialNumber);
    } catch (Exception e) {
      log.debug("failed to stop android minicap service", e);
    }
    try {
      if (socket != null) {
        socket.close();
      }
      inputStream = null;
    } catch (Exception ignored) {
    }
    AgentManagementClientFactory.closeClient(minicapService);
    AgentManagementClientFactory.closeClient(minicapStreamService);
  }

  @Override
  public boolean isAlive() {
    // Turns false after release or once the listener hits end of stream, a negative length or an
    // error.
    return !stopped.get();
  }

  @Override
  public void onDeviceEvent(ScreenMode screenMode) {
    if(screenMode == ScreenMode.RATE_500 || screenMode == ScreenMode.RATE_3000)
      log.trace("MinicapClientProxyRemote.setScreenMode() is not yet implemented");
    else
      log.warn("MinicapClientProxyRemote.setScreenMode(" + screenMode +") is not supported");
  }
}
