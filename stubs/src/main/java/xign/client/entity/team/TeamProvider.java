// Stand-in for the developer-portal client library (xign), which no registry serves.
package xign.client.entity.team;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

import xign.client.AppleDeveloperPortalClient;
import xign.client.execption.AppleDeveloperPortalClientException;

public class TeamProvider {
    private final AppleDeveloperPortalClient client;

    public TeamProvider(AppleDeveloperPortalClient client) {
        this.client = client;
    }

    public List<ADPTeam> listTeams() throws AppleDeveloperPortalClientException {
        return AppleDeveloperPortalClient.fromJson(client.call("/teams", new HashMap<>()), new TypeToken<List<ADPTeam>>() { }.getType());
    }
}
