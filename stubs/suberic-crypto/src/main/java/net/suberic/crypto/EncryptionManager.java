/*
 * Stand-in for the net.suberic.crypto library (not served by any registry): only the members
 * that BasicPgpMailer calls. The OpenPGP work is done by BouncyCastle.
 */
package net.suberic.crypto;

/**
 * Hands out the encryption utilities of a kind; only PGP is known.
 */
public class EncryptionManager {

  public static final String PGP = "PGP";

  public static EncryptionUtils getEncryptionUtils(String type) {
    if (!PGP.equals(type)) {
      throw new IllegalArgumentException("unsupported encryption type: " + type);
    }
    return new EncryptionUtils();
  }
}
