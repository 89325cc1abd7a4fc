package com.torlelin.image;

import com.torlelin.logging.Log4jConfigurator;

import java.util.ArrayList;

/**
 * Runs search threads together and waits for them to finish.
 */
public class SearchThreadPool {
	private ArrayList<ImageSearchThread> pool = new ArrayList<ImageSearchThread>();
	private ImageSearcher searcher= null;

	/**
	 * Add a thread to the pool. The thread needs not be executed, but has to be created.
	 * 
	 * @param searchThread
	 */
	public void add(ImageSearchThread searchThread){
		pool.add(searchThread);
	}

	/**
	 * Remembers the last ImageSearcher started so it can be cancelled when waiting ends.
	 */
	public void startAll(){
		for (ImageSearchThread searchThread: pool){
			if (searchThread instanceof ImageSearcher)
				searcher= (ImageSearcher)searchThread;
			searchThread.start();
		}
	}

	public boolean hasThreads() {
		return pool.size() > 0;
	}

	/**
	 * Wait until all the threads, or one of them, have found something.
	 * 
	 * @param timeOut 0 whenever waiting endlessly.
	 * @param state
	 */
	public void waitUntilFinished(long timeOut, ImageSearchState state) {
		// Polls every 100 ms; it stops early once a direct, OCR or linked result is found, while a
		// fallback result does not stop it.
		long start = System.currentTimeMillis();
		
		try {
			while (true) {
				if (timeOut > 0 && System.currentTimeMillis() - start > timeOut) {
					Log4jConfigurator.getLogger(SearchThreadPool.class).warn("NOT Found in join first");
					return;
				}
				boolean allThreadsFinished = true;
				for (ImageSearchThread t : pool)
					if (t.isAlive()) {
						allThreadsFinished = false;
						break;
					}
				if (!allThreadsFinished && !state.directFound && !state.ocrFound && !state.linkedFound) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} else
					break;
			}
			Log4jConfigurator.getLogger(SearchThreadPool.class).warn("Found in join first");
		} finally {
			// The searcher is cancelled on every exit, including timeout.
			if (searcher!= null)
				searcher.cancel();
		}
	}

	/**
	 * Wait for all threads to terminate. The threads must have been invoked by {@link SearchThreadPool#startAll()}. 
	 * 
	 * @param timeOut 0 whenever waiting endlessly.
	 */
	public void joinAll(long timeOut) {
		// Each pass joins each thread for up to one second; the timeout is checked only between
		// passes, so the wait can run past it.
		long start = System.currentTimeMillis();
		while (true) {
			if (timeOut > 0 && System.currentTimeMillis() - start > timeOut) {
				Log4jConfigurator.getLogger(getClass()).debug("Exit on timeout");
				return;
			}
			boolean finished = true;
			for (ImageSearchThread searchThread: pool){
				try {
					searchThread.join(1000);
				} catch (InterruptedException e1) {
				}
				if (searchThread.isAlive()) {
					finished = false;
					break;
				}
			}
			if (finished)
				break;
		}
		Log4jConfigurator.getLogger(getClass()).debug("All join");
	}
}
