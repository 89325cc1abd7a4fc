/*
 * Daemon loop that reloads its owner's properties after each ThreadWaits.sleep(1000L). Read errors
 * are logged and the loop continues.
 */
package com.torlelin.settings;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadWaits;

class PropertiesReaderThread extends Thread {

	final ProductSettings owner;
	
	
	PropertiesReaderThread(ProductSettings p) {
		super();
		this.owner = p;
	}

	@Override
	public void run() {
		try {
			while (true) {
				ThreadWaits.sleep(1000L);
				try {
					this.owner.loadProperties();
				} catch (Throwable T) {
					ProductSettings._log.error("Can't read app.properties", T);
				}
			}
		} catch (InternalException T) {
			// Only a user stop clears the owner's reference, letting startReaderThread create a
			// new reader; any other exit leaves the reference set.
			if (T.getCauseId() == InternalException.STOP_BY_USER)
			{
				synchronized (this.owner.lock) {
					this.owner.readerThread = null;					
				}
			}
		} catch (Throwable T)
		{
			ProductSettings._log.error("Unexpected error on PropertiesReader: ", T);			
		}
	}
	


}
