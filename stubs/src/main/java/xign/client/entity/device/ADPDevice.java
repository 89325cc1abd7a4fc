// Stand-in for the developer-portal client library (xign), which no registry serves.
package xign.client.entity.device;

public class ADPDevice {
    public String deviceId;
    public String deviceNumber;
    public String name;
}
