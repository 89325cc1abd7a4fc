// Stand-in for the developer-portal client library (xign), which no registry serves.
package xign.client.entity.certificate;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import xign.client.AppleDeveloperPortalClient;
import xign.client.execption.AppleDeveloperPortalClientException;

public class CertificateProvider {
    private final AppleDeveloperPortalClient client;

    public CertificateProvider(AppleDeveloperPortalClient client) {
        this.client = client;
    }

    /** Sends a DER certificate signing request and returns the issued development certificate. */
    public ADPCertificate submitDevelopmentCSR(byte[] csr, String machineName) throws AppleDeveloperPortalClientException {
        Map<String, Object> body = new HashMap<>();
        body.put("csr", Base64.getEncoder().encodeToString(csr));
        body.put("machineName", machineName);
        return AppleDeveloperPortalClient.fromJson(client.call("/certificates/submit", body), ADPCertificate.class);
    }
}
