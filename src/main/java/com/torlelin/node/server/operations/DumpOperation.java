package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.device.WebViewDumper;
import com.torlelin.dumptree.DumpWriter;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.node.server.operations.data.DumpProperties;
import com.torlelin.utils.NoOpHandler;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Dumps the selected device and caches the result. It returns {"id": ..., "dump": ...} so later
 * commands can refer to the dump by id.
 */
public class DumpOperation extends BaseOperation {

    @Override
    public String operate(String message) {
        try {
            Device device = OperationManager.selectDevice();
            DumpProperties properties = parse(message, DumpProperties.class);
            DumpSelector dumpSelector = new DumpSelector(null);
            // Starts with no permits; the dumper's completion callback releases one.
            Semaphore wait = new Semaphore(0);
            WebViewDumper.dumpWebViews(device, dumpSelector,
                    NoOpHandler.getInstance(), wait::release);
            _log.info("Submitted dump request, waiting for completion");
            // Waits at most 30 seconds. After a timeout the dump is returned without waiting any
            // longer.
            if (!wait.tryAcquire(30, TimeUnit.SECONDS)) {
                _log.warn("Timed out waiting for web dump, returning dump data without it.");
            }
            // The tree is converted to JSON twice: here for the reply, and in CachedDump for its
            // size.
            JSONObject dumpJson = DumpWriter.toJson(dumpSelector.getRoot(), false);
            CachedDump cachedDump = new CachedDump(dumpSelector);
            DumpCache.getInstance().put(cachedDump.getId(), cachedDump);
            JSONObject wholeDump = new JSONObject();
            wholeDump.put("id", cachedDump.getId());
            wholeDump.put("dump", dumpJson);
            String s = wholeDump.toString();
            _log.info("Sending dump message of size " + s.length());
            return s;
        } catch (Throwable t) {
            // Rethrown unchecked, so the dispatcher reports it as a failed response.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
