/*
 * Stand-in for the net.suberic.crypto library (not served by any registry): only the members
 * that BasicPgpMailer calls. The OpenPGP work is done by BouncyCastle.
 */
package net.suberic.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

/**
 * Holds the public keys of loaded keyrings under their aliases: "0x" + the short id of the
 * master key (8 upper-case hex digits) + " " + a user id, e.g.
 * "0x1AE34CE7 Sample Recipient &lt;recipient@mail.example&gt;".
 */
public class EncryptionKeyManager {

  private final Map<String, PgpPublicKey> publicKeys = new HashMap<String, PgpPublicKey>();

  /**
   * Reads a public keyring (binary or armored); the password is not needed for public keys.
   */
  public synchronized void loadPublicKeystore(InputStream in, char[] password)
      throws IOException, PGPException {
    PGPPublicKeyRingCollection rings = new PGPPublicKeyRingCollection(
        PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());
    for (Iterator<PGPPublicKeyRing> ri = rings.getKeyRings(); ri.hasNext();) {
      PGPPublicKeyRing ring = ri.next();
      PGPPublicKey master = ring.getPublicKey();
      // The key whose self-signature flags allow encryption; where no key carries flags, the
      // first key whose algorithm can encrypt.
      PGPPublicKey flagged = null;
      PGPPublicKey byAlgorithm = null;
      boolean anyFlags = false;
      for (Iterator<PGPPublicKey> ki = ring.getPublicKeys(); ki.hasNext();) {
        PGPPublicKey k = ki.next();
        int flags = selfSignatureFlags(k, master.getKeyID());
        anyFlags |= flags != 0;
        if (flagged == null && k.isEncryptionKey()
            && (flags & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0) {
          flagged = k;
        }
        if (byAlgorithm == null && k.isEncryptionKey()) {
          byAlgorithm = k;
        }
      }
      PGPPublicKey encryptionKey = anyFlags ? flagged : byAlgorithm;
      if (encryptionKey == null) {
        continue;
      }
      String shortId = String.format("0x%08X", master.getKeyID() & 0xFFFFFFFFL);
      for (Iterator<String> ui = master.getUserIDs(); ui.hasNext();) {
        publicKeys.put(shortId + " " + ui.next(), new PgpPublicKey(encryptionKey));
      }
    }
  }

  /**
   * The key flags of the key's signatures made by its master key (0 when none carries flags).
   */
  private static int selfSignatureFlags(PGPPublicKey key, long masterKeyId) {
    int flags = 0;
    for (Iterator<PGPSignature> si = key.getSignaturesForKeyID(masterKeyId); si.hasNext();) {
      PGPSignatureSubpacketVector hashed = si.next().getHashedSubPackets();
      if (hashed != null) {
        flags |= hashed.getKeyFlags();
      }
    }
    return flags;
  }

  /**
   * The public key of the alias, or null when no loaded keyring has it.
   */
  public synchronized Key getPublicKey(String alias) {
    return publicKeys.get(alias);
  }

  /**
   * A PGP public key seen as a java.security.Key.
   */
  static class PgpPublicKey implements Key {
    private static final long serialVersionUID = 1L;

    final transient PGPPublicKey key;

    PgpPublicKey(PGPPublicKey key) {
      this.key = key;
    }

    public String getAlgorithm() {
      return "PGP";
    }

    public String getFormat() {
      return "PGP";
    }

    public byte[] getEncoded() {
      try {
        return key.getEncoded();
      } catch (IOException e) {
        return null;
      }
    }
  }
}
