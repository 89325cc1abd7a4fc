// Stand-in for the padlock licensing library (net.padlocksoftware.license), which no registry serves.
package net.padlocksoftware.license;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

/**
 * Checks a licence's RSA signature (SHA1withRSA) against the main public key (hex of an X.509
 * key) or one of the additional keys (hex of an RSA modulus, exponent 65537), then its expiry.
 */
public class Validator {
  private final License license;
  private final List<PublicKey> keys = new ArrayList<>();

  public Validator(License license, String publicKey, String[] additionalKeys) {
    this.license = license;
    try {
      KeyFactory factory = KeyFactory.getInstance("RSA");
      keys.add(factory.generatePublic(new X509EncodedKeySpec(new BigInteger(publicKey, 16).toByteArray())));
      for (String modulus : additionalKeys) {
        keys.add(factory.generatePublic(new RSAPublicKeySpec(new BigInteger(modulus, 16), BigInteger.valueOf(65537))));
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Bad public key", e);
    }
  }

  public LicenseStatus validate() {
    String signature = license.getEntry("signature");
    if (signature == null || !isSignedByAnyKey(signature)) {
      return LicenseStatus.Invalid;
    }
    return getTimeRemaining(new Date()) > 0 ? LicenseStatus.Valid : LicenseStatus.Expired;
  }

  private boolean isSignedByAnyKey(String signatureHex) {
    byte[] sig;
    try {
      sig = HexFormat.of().parseHex(signatureHex.trim());
    } catch (IllegalArgumentException e) {
      return false;
    }
    for (PublicKey key : keys) {
      try {
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(key);
        verifier.update(license.getSignedContent());
        if (verifier.verify(sig)) {
          return true;
        }
      } catch (Exception e) {
        // a signature that does not fit this key is not signed by it
      }
    }
    return false;
  }

  /** Milliseconds from the given time to the licence's expirationDate; no date never expires. */
  public long getTimeRemaining(Date now) {
    String expiration = license.getEntry("expirationDate");
    if (expiration == null) {
      return Long.MAX_VALUE;
    }
    return Long.parseLong(expiration.trim()) - now.getTime();
  }
}
