// Stand-in for the developer-portal client library (xign), which no registry serves.
package xign.client.entity.team;

import java.util.ArrayList;
import java.util.List;

public class ADPTeam {
    public String name;
    public String teamId;
    public List<ADPMembership> memberships = new ArrayList<>();

    /** A team with no paid program membership is a free provisioning team. */
    public boolean isFreeProvisioningProgram() {
        return memberships == null || memberships.isEmpty();
    }

    /** The membership that expires last, or the free program when there is none. */
    public ADPMembership bestMembership() {
        ADPMembership best = null;
        for (ADPMembership m : isFreeProvisioningProgram() ? new ArrayList<ADPMembership>() : memberships) {
            if (best == null || m.dateExpire > best.dateExpire) {
                best = m;
            }
        }
        return best != null ? best : new ADPMembership("Xcode Free Provisioning Program", 0);
    }

    @Override
    public String toString() {
        return "{\"name\":\"" + name + "\",\"teamId\":\"" + teamId + "\",\"program\":\"" + bestMembership().name + "\"}";
    }
}
