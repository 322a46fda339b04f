/*
 * Adds PGP encryption on top of BasicMailer. send(mail, keyAlias) finds a public key by alias in a
 * key manager that loadPublicKeystore fills, then runs the inherited send with a converter that
 * encrypts the built MimeMessage with that key. loadPublicKeystore must be called first; until
 * then the key manager is null and the alias lookup fails with a MessagingException.
 */
package jp.syvevik.adv.common.net.mail.smtp.impl.mailer;

import java.io.File;
import java.io.FileInputStream;
import java.security.Key;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import jp.syvevik.adv.common.net.dns.DnsLookup;
import jp.syvevik.adv.common.net.mail.smtp.Mail;
import jp.syvevik.adv.common.net.mail.smtp.SecuredMailer;
import jp.syvevik.adv.common.net.mail.smtp.impl.BasicMailerConfig;

import net.suberic.crypto.EncryptionKeyManager;
import net.suberic.crypto.EncryptionManager;
import net.suberic.crypto.EncryptionUtils;

import org.apache.commons.io.IOUtils;

/**
 * Basic PGP <code>Mailer</code>
 * 
 */
public class BasicPgpMailer extends BasicMailer
		implements SecuredMailer {
	/**
	 * Both objects are created lazily in loadPublicKeystore and shared by every PgpConverter this
	 * mailer creates.
	 */
	private EncryptionUtils pgpUtils;
	private EncryptionKeyManager pgpKeyManager;
	
	/** constructor */
	public BasicPgpMailer() {
		this(null, null);
	}
	
	/**
	 * @param config mailer config
	 */
	public BasicPgpMailer(BasicMailerConfig config) {
		this(config, null);
	}
	
	/**
	 * @param config mailer config
	 * @param dnsLookup dns lookup
	 */
	public BasicPgpMailer(BasicMailerConfig config, DnsLookup dnsLookup) {
		super(config, dnsLookup);
	}
	
	/** {@inheritDoc} */
	@Override
	public final boolean send(Mail mail, String keyAlias)
			throws MessagingException {
		Key key = null;
		try {
			// Any failure of the lookup, including the key manager not being loaded yet, is
			// wrapped with the alias in the message.
			key = pgpKeyManager.getPublicKey(keyAlias);
		} catch(Exception e) {
			throw new MessagingException(new StringBuilder().append(
					"failed to get public key by alias: ").append(
							keyAlias).toString(), e
			);
		}
		// An alias that yields no key gets its own error, so encryption is never attempted without
		// a key.
		if(key == null) {
			throw new MessagingException(new StringBuilder().append(
					"the public key with alias: ").append(
							keyAlias).append(" does not exist").toString()
			);
		}
		
		// send mail with pgp converter
		return super.send(mail, new PgpConverter(key));
	}
	
	/**
	 * @param file key file
	 * @throws Exception
	 */
	public synchronized void loadPublicKeystore(File file) throws Exception {
		// Creation is lazy and guarded by synchronized. Later calls reuse the same utils and key
		// manager rather than creating new ones.
		if(pgpUtils == null) {
			pgpUtils = EncryptionManager.getEncryptionUtils(EncryptionManager.PGP);
		}
		if(pgpKeyManager == null) {
			pgpKeyManager = pgpUtils.createKeyManager();
		}
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// The keystore is loaded with a null passphrase, since only public keys are read here.
			pgpKeyManager.loadPublicKeystore(fis, null);
		} finally {
			// The stream is closed even when loading throws.
			IOUtils.closeQuietly(fis);
		}
	}
	
	/** {@code PGP Converter} */
	private class PgpConverter implements MimeMessageConverter {
		private Key key;
		
		/**
		 * @param key public key
		 */
		public PgpConverter(Key key) {
			this.key = key;
		}
		
		/** {@inheritDoc} */
		@Override
		public MimeMessage convert(MimeMessage message, Session session)
				throws Exception {
			// Uses the outer mailer's pgpUtils together with the key fixed when this converter was
			// created.
			return pgpUtils.encryptMessage(session, message, key);
		}
		
	}
}
