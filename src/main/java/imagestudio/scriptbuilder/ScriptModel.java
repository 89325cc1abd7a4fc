package imagestudio.scriptbuilder;

import com.torlelin.imagestudio.command.Command2;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

/**
 * The commands of the script being built, in order.
 */
public class ScriptModel extends AbstractListModel<Command2> {
	private static final ScriptModel instance = new ScriptModel();
	private final ArrayList<Command2> commands = new ArrayList<Command2>();

	public static ScriptModel getInstance() {
		return instance;
	}

	/**
	 * The live list. Changes made through it fire no events, so refresh the view afterwards.
	 */
	public ArrayList<Command2> getCommands() {
		return commands;
	}

	public int getCommandCount() {
		return commands.size();
	}

	/**
	 * Package-private and called from the event thread, where the JList listens.
	 */
	void add(Command2 command) {
		commands.add(command);
		fireIntervalAdded(this, commands.size() - 1, commands.size() - 1);
	}

	void changed() {
		// Math.max makes an empty list fire 0..0 rather than 0..-1.
		fireContentsChanged(this, 0, Math.max(0, commands.size() - 1));
	}

	@Override
	public int getSize() {
		return commands.size();
	}

	@Override
	public Command2 getElementAt(int index) {
		return commands.get(index);
	}
}
