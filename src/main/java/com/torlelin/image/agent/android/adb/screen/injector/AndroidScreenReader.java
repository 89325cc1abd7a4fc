/*
 * Reads a device framebuffer through a helper binary: installServer pushes socket-server to
 * /data/experitest, launchServer kills any running copy, starts it on port 7812 and forwards that
 * port to a local socket, and readScreenImage then requests the buffer over that socket and
 * decodes it into a BufferedImage. The calls must run in that order, since readScreenImage uses
 * the socket that launchServer opens. Shell commands go through runCommand, which returns null
 * instead of throwing.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.DdmPreferences;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidDevice2;
import com.torlelin.device.android.NullSyncProgressMonitor;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidScreenReader{
	private final static org.apache.log4j.Logger log = org.apache.log4j.Logger
			.getLogger(AndroidScreenReader.class.getName());
	
	/**
	 * Framebuffer device path sent to the server with each request; the constructor keeps this
	 * default when given null.
	 */
	protected String bufferName = "/dev/graphics/fb0";
	protected AndroidDevice adbDevice;
	/**
	 * Used both as the device port the server listens on and as the local forwarded port.
	 */
	protected int port = 7812;
	private Socket socket = null;
	private PortForwarder forwarder;

	public AndroidScreenReader(AndroidDevice adbDevice, PortForwarder forwarder, String bufferName){
		this.forwarder = forwarder;
		this.adbDevice = adbDevice;
		if(bufferName != null)
			this.bufferName = bufferName;
	}

	public void installServer(){
		// Each command's result is only logged; a failing mkdir or chmod does not stop the
		// install.
		log.debug(runCommand("mkdir /data"));
		log.debug(runCommand("mkdir /data/experitest"));
		log.debug(runCommand("chmod 777 /data/experitest"));
		try {
			// A null sync service aborts the push; this and any push error surface as
			// RuntimeException.
			if (adbDevice.getSyncService() == null){
				throw new RuntimeException("SyncService is null, ADB crashed ?");
			}
			File file = new File(AppConfiguration.getInstance().getApplicationBaseDir(), "bin" + File.separator + "ass" + File.separator + "socket-server");
			adbDevice.getSyncService().pushFile(file.getAbsolutePath(), "/data/experitest/socket-server", new NullSyncProgressMonitor());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		log.debug(runCommand("chmod 777 /data/experitest/socket-server"));
	}


	public void launchServer() throws Exception {
		// kill a running socket-server
		String cmd = AndroidDevice2.forSerial(adbDevice.getDeviceSerialNumber()).passesPsTest()?"ps -e":"ps";
		String out = runCommand(cmd);                                
	    // Captures the second column of the first line ending in socket-server, e.g. a line shell
	    // 1234 ... socket-server leads to kill 1234; only the first match is killed.
	    Pattern pattern = Pattern.compile("\\S+\\s+(\\d+).*\\s+socket-server");
		Matcher matcher = pattern.matcher(out);
		if(matcher.find()){
			runCommand("kill " + matcher.group(1));
		}
		// launch the server
		out = runCommand("/data/experitest/socket-server " + port + " &");
		// Output containing not found throws; null output, from a failed shell call, passes.
		if(out != null){
			if(out.indexOf("not found") >= 0){
				throw new Exception("fail launch: " + out);
			}
		}
		int localPort = port;
        // The forward must exist before the loopback socket connects.
        forwarder.openForward(localPort, port, "screenReader");
        socket = new Socket("127.0.0.1", localPort);
	}
	   
	public BufferedImage readScreenImage() throws IOException{		
	    BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
		// Request layout: a byte 1, the buffer path bytes, then a zero terminator.
		os.write(1);
		os.write(bufferName.getBytes());
		os.write(0);
		os.flush();
		InputStream in = socket.getInputStream();
		int headerSize = 16;
		int header [] = new int[headerSize];
		byte[] buffer = null;
		// Sixteen header bytes hold four little-endian ints: size, format, width and height.
		for(int i = 0; i < headerSize; i++){
			header[i] = in.read();
		}
		// The first int minus 12 gives dataSize, e.g. 1036 gives 1024.
		int dataSize = readIntLE(header, 0) - (4 * 3);
		int format = readIntLE(header, 4);
		int width = readIntLE(header, 8);
		int height = readIntLE(header, 12);
		int offset = 0;		
		if(buffer == null || buffer.length < dataSize){
			buffer = new byte[dataSize + 4 * 3];
		}
		int read; 
		do{
		  read = in.read(buffer, offset, dataSize + 4 * 3 - offset);
		  offset += read;
		}while(offset != dataSize);
        BufferedImage result = new BufferedImage(width , height , BufferedImage.TYPE_INT_RGB);
        PacketReader packet = new PacketReader(buffer);
		// Pixels are read row by row; each value from PacketReader is split by shift and mask into
		// three fields, scaled and packed into the low 24 bits of a TYPE_INT_RGB pixel.
		for(int y = 0 ; y < height ; y++){
			for(int x = 0; x < width ; x++){
				int p = packet.getNext();
				double red = (p>>10)&0x3F;
				double green = (p>>6)&0x1F;
				double blue = (p)&0x1F;
				p = ((int)(red*4.0476) << 16) | ((int)(green*8.2258) << 8) | ((int)(blue*8.2258));
				p &= 0xFFFFFF;
				result.setRGB(x,y, p);
			}
		}
		return result;
	}
	
	/**
	 * Any Throwable from the shell call is printed and turned into null.
	 */
	private String runCommand(String cmd){
		try{
			return adbDevice.executeShell(cmd, DdmPreferences.getTimeOut());
		}catch(Throwable e){
			e.printStackTrace();
			
		}		
		return null;
	}
	
	public static void main(String ... arguments){
	}	
	
	/**
	 * Reads four bytes as little-endian, e.g. 0x10, 0x00, 0x00, 0x00 gives 16.
	 */
	private static int readIntLE (int[] buffer, int offset){ 
		return ((buffer[offset + 3] << 24) + (buffer[offset + 2] << 16) + 
			(buffer[offset + 1] << 8) + buffer[offset]); 
	}
}
