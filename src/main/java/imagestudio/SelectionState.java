package imagestudio;

/**
 * The state of the rectangle selection on a device screen.
 */
public enum SelectionState {
	/**
	 * IDLE means there is no selection. SELECTED is reached only by a release with nonzero size.
	 */
	IDLE, SELECTING, MOVING, SELECTED
}
