package com.torlelin.imagestudio;

import com.torlelin.testing.AutomationAgent;
import com.torlelin.testing.Controller;

final class AgentThread extends Thread {

	AgentThread(String name) {
		super(name);
	}

	@Override
	public void run() {

		try {
			AutomationLauncher._log.info("Running automation agent");
			// The OCR support is set only after runServer returns; if runServer throws, it is
			// never set.
			AutomationAgent.getInstance().runServer();
			Controller.setOcrSupport(new OcrScreenSupport(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
