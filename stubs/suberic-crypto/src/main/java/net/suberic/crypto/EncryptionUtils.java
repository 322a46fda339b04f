/*
 * Stand-in for the net.suberic.crypto library (not served by any registry): only the members
 * that BasicPgpMailer calls. The OpenPGP work is done by BouncyCastle.
 */
package net.suberic.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Date;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * PGP/MIME (RFC 3156) encryption of mail messages.
 */
public class EncryptionUtils {

  public EncryptionKeyManager createKeyManager() {
    return new EncryptionKeyManager();
  }

  /**
   * A copy of the message whose body is multipart/encrypted: a version part and the armored
   * OpenPGP message that holds the original body with its MIME headers.
   */
  public MimeMessage encryptMessage(Session session, MimeMessage message, Key key)
      throws MessagingException, IOException, PGPException {
    // the headers of the body (content type, encoding) are set by saving the message first
    message.saveChanges();
    MimeBodyPart body = new MimeBodyPart();
    body.setDataHandler(message.getDataHandler());
    body.setHeader("Content-Type", message.getContentType());
    String encoding = message.getEncoding();
    if (encoding != null) {
      body.setHeader("Content-Transfer-Encoding", encoding);
    }
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    body.writeTo(plain);

    MimeMultipart encrypted = new MimeMultipart("encrypted; protocol=\"application/pgp-encrypted\"");
    MimeBodyPart version = new MimeBodyPart();
    version.setDataHandler(new DataHandler(new ByteArrayDataSource("Version: 1\r\n", "application/pgp-encrypted")));
    encrypted.addBodyPart(version);
    MimeBodyPart data = new MimeBodyPart();
    data.setDataHandler(new DataHandler(new ByteArrayDataSource(
        encrypt(plain.toByteArray(), (EncryptionKeyManager.PgpPublicKey) key), "application/octet-stream")));
    data.setFileName("encrypted.asc");
    encrypted.addBodyPart(data);

    MimeMessage r = new MimeMessage(message);
    r.removeHeader("Content-Transfer-Encoding");
    r.setContent(encrypted);
    r.saveChanges();
    return r;
  }

  private byte[] encrypt(byte[] plain, EncryptionKeyManager.PgpPublicKey key) throws IOException, PGPException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ArmoredOutputStream armored = new ArmoredOutputStream(out);
    PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
        new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
            .setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
    generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key.key));
    OutputStream encrypted = generator.open(armored, new byte[4096]);
    PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
    OutputStream literalOut = literal.open(encrypted, PGPLiteralData.BINARY, "", plain.length, new Date());
    literalOut.write(plain);
    literal.close();
    generator.close();
    armored.close();
    return out.toByteArray();
  }
}
