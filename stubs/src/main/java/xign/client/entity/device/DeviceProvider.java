// Stand-in for the developer-portal client library (xign), which no registry serves.
package xign.client.entity.device;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xign.client.AppleDeveloperPortalClient;
import xign.client.execption.AppleDeveloperPortalClientException;

public class DeviceProvider {
    private final AppleDeveloperPortalClient client;

    public DeviceProvider(AppleDeveloperPortalClient client) {
        this.client = client;
    }

    public List<ADPDevice> listDevices() throws AppleDeveloperPortalClientException {
        return AppleDeveloperPortalClient.fromJson(client.call("/devices/list", new HashMap<>()), new TypeToken<List<ADPDevice>>() { }.getType());
    }

    public ADPDevice addDevice(String udid, String name) throws AppleDeveloperPortalClientException {
        Map<String, Object> body = new HashMap<>();
        body.put("udid", udid);
        body.put("name", name);
        return AppleDeveloperPortalClient.fromJson(client.call("/devices/add", body), ADPDevice.class);
    }
}
