package imagestudio.panels;

/**
 * A recording session shown in a panel, with its recording options.
 */
public interface RecordingPanel {

	/**
	 * The options of the recording shown in this panel.
	 */
	Options getOptions();

	/** The options of a recording; inactive once the recording stops. */
	interface Options {
		void setActive(boolean active);
	}
}
