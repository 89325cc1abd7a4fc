package imagestudio.scriptbuilder;

/**
 * The script editor as the agent sees it: refreshes it after the agent changed the script.
 */
public class ScriptBuilder2 {
	private static final ScriptBuilder2 instance = new ScriptBuilder2();

	public static ScriptBuilder2 getInstance() {
		return instance;
	}

	/**
	 * refreshView hands the work to the event thread, so this may be called from any thread.
	 */
	public void refresh() {
		ScriptBuilder.getInstance().refreshView();
	}
}
