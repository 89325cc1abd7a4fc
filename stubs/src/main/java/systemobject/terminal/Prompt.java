package systemobject.terminal;

/**
 * Stand-in for the systemobject terminal library's prompt (no registry serves it): the text that
 * ends a command's output.
 */
public class Prompt {
	private String prompt;
	private boolean commandEnd;

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setCommandEnd(boolean commandEnd) {
		this.commandEnd = commandEnd;
	}

	public boolean isCommandEnd() {
		return commandEnd;
	}
}
