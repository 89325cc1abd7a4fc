/*
 * Recovers a BaseDevice2 by closing it and then calling resetState every 10 seconds for up to two
 * hours (7,200,000 ms). The device is marked running on the first success. The sleep comes before
 * each attempt, so the first reset happens 10 seconds after close. If no attempt succeeds, running
 * is left unchanged.
 */
package com.torlelin.device;

import com.torlelin.utils.ThreadWaits;

class DeviceReinitTask implements Runnable {
    final BaseDevice2 device;

    DeviceReinitTask(BaseDevice2 device) {
        this.device = device;
    }

    @Override
    public void run() {
        long reinitDeadline = System.currentTimeMillis() + 2 * 60 * 60 * 1000; //Try to recover for 2 hours
        AbstractDevice._log.info("reset deviceController");
        device.close();
        AbstractDevice._log.info("try to reinit deviceController");
        while (System.currentTimeMillis() < reinitDeadline) {
            ThreadWaits.sleep(10000);
            try {
                device.resetState();
            } catch (Exception e) {
                AbstractDevice._log.debug("reinit deviceController failed , will try again", e);
                continue;
            }
            device.running = true;
            AbstractDevice._log.info("reinit deviceController success");
            break;
        }
    }

}
