// Stand-in for the developer-portal client library (xign), which no registry serves.
package xign.client.entity.profile;

public class ADPProfile {
    public String UUID;
    public String name;
    public byte[] encodedProfile;
}
