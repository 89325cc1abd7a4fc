/*
 * Connects to an SSH server and starts an interactive shell whose stdout and stdin become the
 * terminal's in and out streams. connect uses password authentication when the server offers it
 * and falls back to keyboard-interactive with a PasswordChallengeResponder. It then optionally
 * sets up local port forwarding and requests an xterm or dumb PTY. disconnect closes the
 * forwarder, the session and the connection in that order, skipping any that were never created.
 */
package com.torlelin.image.agent.iphone;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.LocalPortForwarder;
import ch.ethz.ssh2.Session;

import java.io.IOException;

import systemobject.terminal.Terminal;

public class  SshTerminal extends Terminal {
	private String hostname, username;
	String password;
	private Connection conn = null;
	private Session session = null;
	private LocalPortForwarder portForwarder = null;
	/**
	 * A value of -1 means no forwarding; both ports must be above -1 to forward.
	 */
	private int localPort = -1;
	private int remotePort = -1;
	boolean xtermTerminal = true;
	private int port = 22;
    /**
     * Holds the connection hint until conn.connect succeeds, and the password hint from then on.
     */
    String errorMessage = null;

	public SshTerminal(String hostname, String username, String password,
			int localPort, int remotePort, boolean xtermTerminal, int port) {
		this.hostname = hostname;
		this.username = username;
		this.password = password;

		this.localPort = localPort;
		this.remotePort = remotePort;
		this.xtermTerminal = xtermTerminal;
		this.port = port;
	}

	public void connect() throws IOException {
		boolean authenticated;
    	
		errorMessage="Unable to connect to the SSH server on the device. " +
            "Please verify that iTunes is installed on the machine and OpenSSH is " +
            "installed on your iPhone device.";

		conn = new Connection(hostname, port);
		conn.connect();
		errorMessage="Unable to connect to the SSH server on the device, " +
              "It looks like the password you are using is incorrect.";

		 String[] res = conn.getRemainingAuthMethods(this.username);
		for (String m : res)
			System.out.println(m);
		
		authenticated = false;
		boolean hasPassword = false;
		// The method names are matched case-insensitively.
		for (int i = 0; i < res.length; i++) {
			if (res[i].equalsIgnoreCase("password"))
				hasPassword = true;
		}
		if (hasPassword) {
			try {
				authenticated = conn.authenticateWithPassword(this.username,
						this.password);
			} catch (Exception e) {
				authenticated = false;
			}
		}
		if (!authenticated) {
			// Keyboard-interactive runs when password authentication was not offered or did not
			// succeed, and the responder receives this terminal.
			PasswordChallengeResponder responder = new PasswordChallengeResponder(
					this);
			conn.authenticateWithKeyboardInteractive(this.username,
					responder);
		}

	// Connections to localPort on this machine are tunneled to remotePort on the server's own
	// localhost.
	if (localPort > -1 && remotePort > -1)
			portForwarder = conn.createLocalPortForwarder(localPort,
					"localhost", remotePort);
		session = conn.openSession();
		// The xterm PTY is 80x24 characters at 640x480 pixels, while the dumb PTY is 200x50 with
		// no pixel size.
		if (xtermTerminal)
			session.requestPTY("xterm", 80, 24, 640, 480, null);
		else
			session.requestPTY("dumb", 200, 50, 0, 0, null);
		session.startShell();
		in = session.getStdout();
		out = session.getStdin();

	}

	public void disconnect() {
		if (portForwarder != null)
			try {
				portForwarder.close();
			} catch (IOException e) {

			}

		if (session != null)
			session.close();

		if (conn != null)
			conn.close();

	}

	public boolean isConnected() {
		return true;
	}

	public String getConnectionName() {
		return "SSH";
	}

	protected Connection getConn() {
		return conn;
	}

}
