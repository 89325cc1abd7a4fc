package imagestudio.recent;

/**
 * Told which item the user picked from a recent list.
 */
public interface RecentItemListener<T> {

	/**
	 * The item arrives as Object, not T; RecentFilesButton passes one of its files of type T.
	 */
	void onItemSelected(Object item);
}
