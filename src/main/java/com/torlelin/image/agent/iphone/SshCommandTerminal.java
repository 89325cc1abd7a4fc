/*
 * An SSH terminal that writes raw command strings to the remote shell's input and exposes the
 * underlying connection.
 */
package com.torlelin.image.agent.iphone;

import ch.ethz.ssh2.Connection;

import lombok.SneakyThrows;

class  SshCommandTerminal extends SshTerminal {
	public SshCommandTerminal(String hostname, String username, String password,
			int localPort, int remotePort, boolean xtermTerminal, int port) {
		super(hostname, username, password, localPort, remotePort, xtermTerminal, port);
	}

	@SneakyThrows
	public synchronized void sendString(String string, boolean echo) {
		 System.out.println("send command: " + string);
		byte buffer[] = string.getBytes();
		out.write(buffer);
		out.flush();
		
	}
	
	public Connection getSshConnection(){
		return getConn();
	}
}
