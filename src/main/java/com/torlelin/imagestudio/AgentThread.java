package com.torlelin.imagestudio;

import com.torlelin.image.agent.AgentManager;
import com.torlelin.image.agent.Controller;

final class AgentThread extends Thread {

	AgentThread(String name) {
		super(name);
	}

	@Override
	public void run() {

		try {
			AutomationLauncher._log.info("Running automation agent");
			// The OCR support is set only after init returns; if init throws, it is
			// never set.
			AgentManager.getInstance().init();
			Controller.setOcrSupport(new OcrScreenSupport(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
