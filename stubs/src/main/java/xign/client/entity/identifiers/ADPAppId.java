// Stand-in for the developer-portal client library (xign), which no registry serves.
package xign.client.entity.identifiers;

public class ADPAppId {
    public String appIdId;
    public String identifier;
    public String name;
    public String appIdPlatform;
}
