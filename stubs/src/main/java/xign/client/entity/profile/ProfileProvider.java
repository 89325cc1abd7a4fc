// Stand-in for the developer-portal client library (xign), which no registry serves.
package xign.client.entity.profile;

import java.util.HashMap;
import java.util.Map;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.identifiers.ADPAppId;
import xign.client.execption.AppleDeveloperPortalClientException;

public class ProfileProvider {
    private final AppleDeveloperPortalClient client;

    public ProfileProvider(AppleDeveloperPortalClient client) {
        this.client = client;
    }

    public ADPProfile downloadTeamProvisioningProfile(ADPAppId appId) throws AppleDeveloperPortalClientException {
        Map<String, Object> body = new HashMap<>();
        body.put("appIdId", appId.appIdId);
        return AppleDeveloperPortalClient.fromJson(client.call("/profiles/download", body), ADPProfile.class);
    }
}
