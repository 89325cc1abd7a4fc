// Stand-in for the developer-portal client library (xign), which no registry serves.
package xign.client.entity.certificate;

public class ADPCertificate {
    public String certificateId;
    public String name;
    public String machineId;
    public String machineName;
    /** DER bytes of the issued certificate. */
    public byte[] certContent;
}
