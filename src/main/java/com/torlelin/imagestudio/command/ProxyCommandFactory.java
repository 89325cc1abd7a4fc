package com.torlelin.imagestudio.command;

/**
 * The factory used in TM-only mode, where commands are looked up by their method name.
 */
public class ProxyCommandFactory extends CommandFactory {

	@Override
	protected String getCommandName(Command2 cmd) {
		// Returns the method name, which is the key CommandRegistry uses.
		return cmd.getMethod();
	}
}
