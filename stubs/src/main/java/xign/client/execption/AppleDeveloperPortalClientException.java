// Stand-in for the developer-portal client library (xign), which no registry serves.
package xign.client.execption;

public class AppleDeveloperPortalClientException extends Exception {
    public AppleDeveloperPortalClientException(String message) {
        super(message);
    }
}
