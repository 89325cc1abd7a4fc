// Stand-in for the developer-portal client library (xign), which no registry serves.
package xign.client.entity.team;

public class ADPMembership {
    public String name;
    public long dateExpire;

    public ADPMembership(String name, long dateExpire) {
        this.name = name;
        this.dateExpire = dateExpire;
    }
}
