// Stand-in for the developer-portal client library (xign), which no registry serves.
package xign.client.entity.identifiers;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xign.client.AppleDeveloperPortalClient;
import xign.client.execption.AppleDeveloperPortalClientException;

public class AppIdProvider {
    private final AppleDeveloperPortalClient client;

    public AppIdProvider(AppleDeveloperPortalClient client) {
        this.client = client;
    }

    public List<ADPAppId> listAppIds() throws AppleDeveloperPortalClientException {
        return AppleDeveloperPortalClient.fromJson(client.call("/appids/list", new HashMap<>()), new TypeToken<List<ADPAppId>>() { }.getType());
    }

    public ADPAppId addAppId(boolean wildcard, String identifier, String name) throws AppleDeveloperPortalClientException {
        Map<String, Object> body = new HashMap<>();
        body.put("wildcard", wildcard);
        body.put("identifier", identifier);
        body.put("name", name);
        return AppleDeveloperPortalClient.fromJson(client.call("/appids/add", body), ADPAppId.class);
    }
}
