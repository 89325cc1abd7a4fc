/*
 * Encodes and decodes usbmux packets on one socket: a 16-byte little-endian header of total
 * length, version, protocol type and tag, followed by an XML property-list payload. Outgoing
 * commands are built as NSDictionary plists, framed by buildPacket and written by writeBytes,
 * which advances the shared tag counter. Incoming packets are read by readMessageFrom, which
 * checks the header, parses the plist and flattens it into a map that UsbMuxClient.handleMessage
 * and MuxConnection read by key. The tag and the last response are plain fields with no locking.
 */
package com.torlelin.device.ios.usbmux;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.PortNotFoundOnDeviceException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MuxProtocolHandler {
	private static Logger _log = Logger.getLogger(MuxProtocolHandler.class);
	/**
	 * Maps result numbers to readable names; used only to build the error text for an unexpected
	 * Result.
	 */
	Map<Integer,String> resultMessages;
	/**
	 * Replaced by a fresh map on every read, so a map returned earlier is not changed by later
	 * reads.
	 */
	Map<String, Object> response;

	Socket socket;
	/**
	 * Tag placed in the next outgoing header; it starts at 1 and writeBytes increments it after
	 * the packet is framed, so the first command carries tag 1 and the next tag 2.
	 */
	int tag;

	public final Object resultMessageType = "Result"; 
	public final Object connectMessageType = "Connect";
	public final Object listenMessageType = "Listen";
	public final Object attachedMessageType = "Attached";
	public final Object detachedMessageType = "Detached";
	/**
	 * Header protocol number for plist payloads; buildPacket parses its text form, and
	 * readMessageFrom rejects any packet with another number.
	 */
	public final Object plistMessageType = 8;

	public final Object listDevicesMessageType = "ListDevices";

	public final Object pairedMessageType = "Paired";
	
	public MuxProtocolHandler(Socket socket) {
		this.socket = socket;
		tag = 1;
		resultMessages = new HashMap<Integer,String>();
		resultMessages.put(0, "RESULT_OK");
		resultMessages.put(1, "RESULT_BADCOMMAND");
		resultMessages.put(2, "RESULT_BADDEV");
		resultMessages.put(3, "RESULT_CONNREFUSED");
		resultMessages.put(4, "RESULT_UNKNOWN");
		resultMessages.put(5, "RESULT_?BADDEVICEPORT?");
		resultMessages.put(6, "RESULT_BADVERSION"); 
	}

	protected int getVersion() {
		return 1;
	}

	/**
	 * Maps a short command name to its message-type value, ignoring case; "list" gives
	 * "ListDevices", "plist" gives 8, and an unknown name gives null.
	 */
	protected Object messageTypeFor(String type) {
		Object result = null;
		
		if(type.equalsIgnoreCase("result")) {
			result = resultMessageType;
		} else if (type.equalsIgnoreCase("connect")) {
			result = connectMessageType;
		} else if (type.equalsIgnoreCase("listen")) {
			result = listenMessageType;
		} else if (type.equalsIgnoreCase("list")) {
			result = listDevicesMessageType;
		} else if (type.equalsIgnoreCase("add")) {
			result = attachedMessageType;
		} else if (type.equalsIgnoreCase("remove")) {
			result = detachedMessageType;
		} else if (type.equalsIgnoreCase("plist")) {
			result = plistMessageType;
		}
		
		return result;
	}

	/**
	 * The size includes the 16-byte header, so a 300-byte plist gives a 316-byte packet.
	 * protocolNumber must print as an integer because it goes through Integer.parseInt; a string
	 * type such as "Result" throws NumberFormatException.
	 */
	public byte[] buildPacket(Object protocolNumber, int tag, byte[] payload) {
		int size = 16 + payload.length;
		byte[] packet = new byte[size];
		putIntLittleEndian(packet, 0, size);
		putIntLittleEndian(packet, 4, getVersion());
		putIntLittleEndian(packet, 8, Integer.parseInt(protocolNumber.toString()));
		putIntLittleEndian(packet, 12, tag);
		System.arraycopy(payload, 0, packet, 16, payload.length);

		return packet;
	}

	/**
	 * ListenerThread calls this once per new connection before reading pushed messages.
	 */
	public void startListening() {
		sendCommand("listen", socket);
	}
	
	private void sendCommand(String command, Socket socket) {
		NSDictionary plist = new NSDictionary();
		plist.put("ClientVersionString", "Java IOSBridge by Experitest");
		plist.put("MessageType", messageTypeFor(command));
		plist.put("ProgName", "JAVA_IOSBridge");
		plist.put("BundleID", "com.torlelin.image.agent.iphone.iosbridge");
		plist.put("kLibUSBMuxVersion", "3");

		// The XML plist plus a trailing newline becomes the payload; getBytes uses the platform
		// default charset.
		String xmlString = plist.toXMLPropertyList();
		xmlString+="\n";
		writeBytes(buildPacket(plistMessageType, tag, xmlString.getBytes()), socket);		
	}
	
	/**
	 * Sends only the request; the reply is read separately, as MuxConnection does with
	 * readMessageWithTimeout.
	 */
	public void connectDevice(int deviceId, long port) {		
		sendConnect(deviceId, port, socket);
	}
	
	private void sendConnect(int deviceId, long port, Socket socket) {
		//Device port number byte swapped
		NSDictionary plist = new NSDictionary();
		// Swaps the two low bytes of a 16-bit port: 62078 (0xF27E) becomes 0x7EF2, which is 32498.
		int port2 = (int) ((port << 8 & 0xFF00) | (port >> 8));

		plist.put("ClientVersionString", "Java IOSBridge by Experitest");
		plist.put("MessageType", messageTypeFor("connect"));
		plist.put("DeviceID", deviceId);
		plist.put("PortNumber", port2);
		plist.put("ProgName", "JAVA_IOSBridge");
		plist.put("BundleID", "com.torlelin.image.agent.iphone.iosbridge");

		String xmlString = plist.toXMLPropertyList();
		xmlString+="\n";
		writeBytes(buildPacket(plistMessageType, tag, xmlString.getBytes()), socket);
	}

	private void writeBytes(byte[] data, Socket socket) {
		try {
			// Incremented before the write, so the tag moves on even when the write then fails.
			tag++;
			OutputStream os = socket.getOutputStream();
			DataOutputStream out = new DataOutputStream(os);

			out.write(data);
			out.flush();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
    }

	public Map<String, Object> readMessage() {
        return readMessageFrom(socket);
   }

    /**
     * Sets the read timeout for one message and restores the previous value in finally, so later
     * readMessage calls block as before; an expired timeout surfaces as the socket's
     * SocketTimeoutException, rethrown unchanged.
     */
    public Map<String, Object> readMessageWithTimeout(int timeoutMillis) {
        try {
            int originalTimeout = socket.getSoTimeout();
            try {
                socket.setSoTimeout(timeoutMillis);
                return readMessageFrom(socket);
            } finally {
                socket.setSoTimeout(originalTimeout);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

	/**
	 * Reads exactly one packet. On success the map always holds ProtocolVersion,
	 * MessageProtocolType, MessageTag and Payload, plus fields chosen by the plist: messageType
	 * with Number, DeviceId, or Properties and USBMuxDevice, or else DeviceList. Every failure,
	 * including parse and cast errors, is rethrown unchanged.
	 */
	private Map<String, Object> readMessageFrom(Socket socketToRead) {
		try {
			response = new HashMap<String, Object>();
			InputStream is = socketToRead.getInputStream();
			DataInputStream in = new DataInputStream(is);
			int length = 0; // Response length
			int protocolVersion = 0;
			int protocolNumber = 0;
			byte[] payload;

			// usbmux header
			try {
				// readInt reads big-endian, so each header word is byte-swapped to get its
				// little-endian value: bytes 10 00 00 00 read as 0x10000000 and swap to 16.
				length = swapEndian(in.readInt());
				
				protocolVersion = swapEndian(in.readInt());
				response.put("ProtocolVersion", protocolVersion);

				protocolNumber = swapEndian(in.readInt());
				response.put("MessageProtocolType", protocolNumber);

				int packetTag = swapEndian(in.readInt());
				response.put("MessageTag", packetTag);

				// The length counts the 16-byte header, so a smaller value is invalid; the check
				// runs only after all four header words have been read.
				if (length < 16) {
					throw new MuxProtocolException("Invalid message length: " + length);
				}
				// Reads the payload in chunks of up to 8 KiB until exactly length-16 bytes have
				// arrived, because one read may return fewer; length 316 needs 300 payload bytes.
				int remaining = length - 16;
				byte[] chunk = new byte[8192];
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(remaining, chunk.length));
				while (remaining > 0) {
					int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
					// A negative count means the stream ended mid-payload, which takes the same
					// EOF path as a short header.
					if (read < 0) {
						throw new EOFException();
					}
					buffer.write(chunk, 0, read);
					remaining -= read;
				}
				payload = buffer.toByteArray();
			} catch (EOFException eof) {
                // A short header and a short payload both end here as MuxProtocolException.
                throw new MuxProtocolException("Message is not consistant with expected length. EOFException message: " + eof.getMessage());
			}

            // Version and protocol type are checked only after the whole packet has been consumed,
            // so a rejected packet leaves no bytes behind in the stream.
            if (protocolVersion != 1) {
                throw new MuxProtocolException("Protocol version error: " + protocolVersion);
            }

            if (protocolNumber != 8) {
                throw new MuxProtocolException("Unexpected message protocol type: " + protocolNumber);
            }

            // The payload root must be a dictionary; any other type fails this cast.
            NSDictionary dictionary = (NSDictionary) PropertyListParser.parse(payload);

            String messageType;

            //Extract the dictionary
            NSObject message = dictionary.objectForKey("MessageType");
            // A reply carries MessageType or, for a device listing, DeviceList; MessageType is
            // used when both are present.
            NSObject deviceList = dictionary.objectForKey("DeviceList");

            if (message != null) {
                messageType = message.toString();

                if (messageType.equalsIgnoreCase(resultMessageType.toString())) {
                    // Number 0 is success; 3 sleeps 500 ms and then raises
                    // PortNotFoundOnDeviceException; any other number raises MuxProtocolException
                    // with the name from resultMessages, which is null for a code missing from the
                    // table.
                    if (dictionary.objectForKey("Number").toString().equals("0")) {
                        response.put("messageType", messageType);
                        response.put("Number", 0);
                    } else if (dictionary.objectForKey("Number").toString().equals("3")) {
                        Thread.sleep(500);
                        throw new PortNotFoundOnDeviceException();
                    } else {
                        throw new MuxProtocolException("Bad result: " + resultMessages.get(Integer.parseInt(dictionary.objectForKey("Number").toString())));
                    }
                } else if (messageType.equalsIgnoreCase(attachedMessageType.toString())) {
					// Stores the sender's spelling rather than the constant, and handleMessage
					// compares it with exact case.
					response.put("messageType", messageType);
					int deviceId = Integer.parseInt(dictionary.objectForKey("DeviceID").toString());
					response.put("DeviceId", deviceId);

					NSDictionary props = (NSDictionary) dictionary.objectForKey("Properties");
					Map<String,Object> propertiesMap = new HashMap<String,Object>();
					// Each property is parsed from its plist text; a missing key or a non-numeric
					// value fails the whole read.
					int productId = Integer.parseInt(props.objectForKey("ProductID").toString());
					propertiesMap.put("ProductID", productId);
					String serialNumber = props.objectForKey("SerialNumber").toString();
					propertiesMap.put("SerialNumber", serialNumber);
					long locationId = Long.parseLong(props.objectForKey("LocationID").toString());
					propertiesMap.put("LocationID", locationId);
					String connectionType = props.objectForKey("ConnectionType").toString();
					propertiesMap.put("ConnectionType", connectionType);
					response.put("Properties", propertiesMap);
                    // The same values also go into a UsbDeviceInfo, which handleMessage passes to
                    // onDeviceAttached.
                    response.put("USBMuxDevice", new UsbDeviceInfo(deviceId, productId, serialNumber, locationId, connectionType));
                } else if (messageType.equalsIgnoreCase(detachedMessageType.toString())) {
                    response.put("messageType", messageType);
                    int deviceId = Integer.parseInt(dictionary.objectForKey("DeviceID").toString());
                    response.put("DeviceId", deviceId);
                } else if (messageType.equalsIgnoreCase(pairedMessageType.toString())) {
                    response.put("messageType", messageType);
                } else {
                    throw new MuxProtocolException("Unexpected messageType: " + messageType);
                }
            } else if (deviceList != null) {
                // A DeviceList that is not an array yields an empty list; each entry reads its ids
                // from a nested Properties dictionary, LocationID is narrowed to int, and the
                // connection type is fixed to USB.
                List<UsbDeviceInfo> list = new LinkedList<>();
                if (deviceList instanceof NSArray) {
                    NSArray deviceArray = (NSArray) deviceList;
                    NSObject[] nsObjects = deviceArray.getArray();
                    for (NSObject nsObject : nsObjects) {
                        NSDictionary dict = (NSDictionary) nsObject;
                        NSDictionary properties = (NSDictionary) dict.get("Properties");
                        int deviceId = ((NSNumber) properties.get("DeviceID")).intValue();
                        int productId = ((NSNumber) properties.get("ProductID")).intValue();
                        int locationId = ((NSNumber) properties.get("LocationID")).intValue();
                        String ser = ((NSString) properties.get("SerialNumber")).getContent();
                        list.add(new UsbDeviceInfo(deviceId, productId, ser, locationId, "USB"));
                    }
                }
                response.put("DeviceList", list);
            } else {
                throw new MuxProtocolException("Unexpected result: " + dictionary);
            }

			// The raw payload is attached to every successful response for callers that need
			// fields not extracted above.
			response.put("Payload", payload);

			return response;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Reverses the four bytes; the masks and the unsigned shift stop sign bits from spreading, so
	 * 0x01020304 becomes 0x04030201 and 0x80000000 becomes 0x00000080.
	 */
	public static int swapEndian(int value) {
		int b1 = (value & 0xff) << 24;
		int b2 = (value & 0xff00) << 8;
		int b3 = (value & 0xff0000) >> 8;
		int b4 = (value & 0xff000000) >>> 24;

		return b1 | b2 | b3 | b4;
	}

	/**
	 * Writes the low byte first into arr[off] through arr[off+3], so 316 (0x13C) becomes 3C 01 00
	 * 00.
	 */
	void putIntLittleEndian(byte[] arr, int off, int integer) {
		arr[off + 3] = (byte) ((integer & 0xff000000) >> 24);
		arr[off + 2] = (byte) ((integer & 0x00ff0000) >> 16);
		arr[off + 1] = (byte) ((integer & 0x0000ff00) >> 8);
		arr[off + 0] = (byte) (integer & 0x000000ff);
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the original throwable propagates as it is; the RuntimeException
		// return type only lets callers write throw sneakyThrow(t) to end a method's control flow.
		throw (T) thrown;
	}

}
