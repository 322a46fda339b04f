/*
 * Runs one GreenMail server with SMTP and POP3 for the whole class and sends mail to it through
 * each mailer variant. The variants are a plain mailer, an asynchronous wrapper, a mailer that
 * hands mail over a publisher/subscriber queue, and a PGP mailer. Before each test the mailboxes
 * are purged, so received(n) within a test counts only that test's mail and returns the newest.
 * The PGP test builds a key ring in memory and decrypts what arrives to check the body. The POP3
 * test fetches three stored mails back and runs them through MailParser.
 */
package jp.syvevik.adv.common.net.mail;

import static jp.syvevik.adv.common.FreePort.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import jp.syvevik.adv.common.messaging.Destination;
import jp.syvevik.adv.common.messaging.MessageHandler;
import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.impl.DefaultPublisher;
import jp.syvevik.adv.common.messaging.impl.DefaultSubscriber;
import jp.syvevik.adv.common.messaging.impl.tc.TcDestination;
import jp.syvevik.adv.common.messaging.impl.tc.pipe.TcPipeFactory;
import jp.syvevik.adv.common.messaging.impl.tc.transport.TcPublisherTransport;
import jp.syvevik.adv.common.messaging.impl.tc.transport.TcSubscriberTransport;
import jp.syvevik.adv.common.net.mail.pop3.MailParser;
import jp.syvevik.adv.common.net.mail.pop3.ParsedMail;
import jp.syvevik.adv.common.net.mail.smtp.Mail;
import jp.syvevik.adv.common.net.mail.smtp.Mailer;
import jp.syvevik.adv.common.net.mail.smtp.impl.BasicMail;
import jp.syvevik.adv.common.net.mail.smtp.impl.BasicMailerConfig;
import jp.syvevik.adv.common.net.mail.smtp.impl.attachment.FileAttachment;
import jp.syvevik.adv.common.net.mail.smtp.impl.mailer.AsyncMailer;
import jp.syvevik.adv.common.net.mail.smtp.impl.mailer.BasicMailer;
import jp.syvevik.adv.common.net.mail.smtp.impl.mailer.BasicPgpMailer;
import jp.syvevik.adv.common.net.mail.smtp.impl.mailer.DistributedMailer;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** SMTP mailers (basic, async, distributed, PGP) to GreenMail on port 25, and POP3 parsing. */
public class MailTest {

    /**
     * The one mailbox every test sends to; startMailServer creates its user.
     */
    private static final String TO = "recipient@mail.example";
    private static GreenMail mail;
    private static int pop3Port;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startMailServer() throws Exception {
        // Only POP3 gets a free port; SMTP stays on 25, a privileged port on most Unix systems.
        pop3Port = freePort();
        // the mailer sends to the SMTP port it knows, 25
        mail = new GreenMail(new ServerSetup[] { new ServerSetup(25, "127.0.0.1", "smtp"),
                new ServerSetup(pop3Port, "127.0.0.1", "pop3") });
        mail.start();
        // The login and password given here are the ones the POP3 connect in pop3MailIsParsed
        // uses.
        mail.setUser(TO, "recipient", "secret");
    }

    @AfterClass
    public static void stopMailServer() {
        mail.stop();
    }

    @Before
    public void clean() throws Exception {
        // Without the purge, counts passed to received would include mail from earlier tests.
        mail.purgeEmailFromAllMailboxes();
    }

    private static BasicMailerConfig config() {
        BasicMailerConfig config = new BasicMailerConfig();
        config.setHost("127.0.0.1");
        config.setCharset("UTF-8");
        // Base64 transfer encoding is what puts the attachment test's text into a base64 part, as
        // the POP3 test notes.
        config.setTransferEncoding("base64");
        return config;
    }

    /**
     * Builds a mail with a custom header, a Reply-To and one file attachment, so the assertions
     * can check that all of them survive delivery. The subject also names the attachment file, so
     * each call in a test needs a different subject or newFile fails.
     */
    private BasicMail mail(String subject) throws Exception {
        BasicMail m = new BasicMail();
        m.setFrom("sender@mail.example");
        m.setTo(new String[] { TO });
        m.setReplyTo(new String[] { "reply@mail.example" });
        m.setSubject(subject);
        m.setContent("content of " + subject);
        m.addHeader("X-Customer", "123");
        File file = tmp.newFile(subject + ".txt");
        IOUtils.write("attached", new FileOutputStream(file), "UTF-8");
        m.addAttachment(new FileAttachment(file.getPath()));
        return m;
    }

    /**
     * Waits up to 10 seconds for at least count mails in total and returns the last one stored.
     */
    private static MimeMessage received(int count) throws Exception {
        assertTrue(mail.waitForIncomingEmail(10000, count));
        MimeMessage[] all = mail.getReceivedMessages();
        return all[all.length - 1];
    }

    @Test
    public void basicAndAsyncMailersDeliverMailWithHeadersAndAttachments() throws Exception {
        BasicMailer basic = new BasicMailer(config());
        basic.start();
        basic.send(mail("basic"));
        MimeMessage m = received(1);
        assertEquals("basic", m.getSubject());
        assertEquals("123", m.getHeader("X-Customer")[0]);
        assertEquals("reply@mail.example", ((InternetAddress) m.getReplyTo()[0]).getAddress());
        // Two parts: the text body and the one attachment.
        assertEquals(2, ((MimeMultipart) m.getContent()).getCount());

        // The wrapper reuses the already-started basic mailer; because received polls, the check
        // below also holds if send returns before delivery.
        AsyncMailer async = new AsyncMailer(basic);
        async.start();
        async.send(mail("async"));
        assertEquals("async", received(2).getSubject());
        async.stop();
        basic.stop();
    }

    @Test
    public void distributedMailerHandsMailToTheMailerOnTheOtherSide() throws Exception {
        // The publisher and subscriber transports share one pipe factory and the same queue name,
        // and that pairing is what carries a Mail from one to the other.
        TcPipeFactory pipes = new TcPipeFactory();
        TcPublisherTransport<Mail> out = new TcPublisherTransport<Mail>(new TcDestination("mails", Destination.Domain.queue));
        out.setPipeFactory(pipes);
        TcSubscriberTransport<Mail> in = new TcSubscriberTransport<Mail>(new TcDestination("mails", Destination.Domain.queue));
        in.setPipeFactory(pipes);
        // The basic mailer does the actual SMTP delivery, inside the subscriber's handler.
        final Mailer basic = new BasicMailer(config());
        basic.start();
        DefaultSubscriber<Mail> subscriber = new DefaultSubscriber<Mail>(in);
        subscriber.addMessageHandler(new MessageHandler<Mail>() {
            public void onMessage(Mail m) {
                try {
                    basic.send(m);
                } catch (Exception e) {
                    // onMessage cannot throw checked exceptions, so a failed send is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }

            // Errors reported here are dropped; a lost mail shows up as the timeout in received.
            public void onException(MessagingException ex) {
            }
        });
        subscriber.start();
        // This mailer only publishes the Mail; delivery happens on the subscriber side.
        DistributedMailer distributed = new DistributedMailer(new DefaultPublisher<Mail>(out));
        distributed.start();
        distributed.send(mail("distributed"));
        MimeMessage m = received(1);
        assertEquals("distributed", m.getSubject());
        // Checking Reply-To after the hop shows that fields beyond the subject cross the queue
        // intact.
        assertEquals("reply@mail.example", ((InternetAddress) m.getReplyTo()[0]).getAddress());
        distributed.stop();
        subscriber.stop();
        basic.stop();
    }

    @Test
    public void pgpMailerSendsAnEncryptedMailTheSecretKeyOpens() throws Exception {
        RSAKeyPairGenerator rsa = new RSAKeyPairGenerator();
        // Public exponent 65537, a 1024-bit modulus, which generates quickly, and certainty 12 for
        // the prime tests.
        rsa.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 1024, 12));
        // as GnuPG makes it: an RSA primary key flagged for signing and certifying [SC], and an
        // encryption subkey [E]
        BcPGPKeyPair pair = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa.generateKeyPair(), new Date());
        BcPGPKeyPair sub = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa.generateKeyPair(), new Date());
        PGPSignatureSubpacketGenerator primaryFlags = new PGPSignatureSubpacketGenerator();
        // Flags are set in subpackets that are not marked critical.
        primaryFlags.setKeyFlags(false, KeyFlags.SIGN_DATA | KeyFlags.CERTIFY_OTHER);
        PGPSignatureSubpacketGenerator subFlags = new PGPSignatureSubpacketGenerator();
        subFlags.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
        String uid = "Sample Recipient <" + TO + ">";
        PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair, uid,
                new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), primaryFlags.generate(), null,
                new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).build("pw".toCharArray()));
        rings.addSubKey(sub, subFlags.generate(), null);
        File keyring = tmp.newFile("recipient.pkr");
        try (OutputStream out = new FileOutputStream(keyring)) {
            // Only the public ring goes to disk for the mailer; the secret ring stays in memory
            // for decryption.
            rings.generatePublicKeyRing().encode(out);
        }
        PGPSecretKeyRing secret = rings.generateSecretKeyRing();

        BasicPgpMailer pgp = new BasicPgpMailer(config());
        pgp.loadPublicKeystore(keyring);
        pgp.start();
        // The recipient is named by the primary key's short ID plus the user id. The mask keeps
        // the low 32 bits and %08X pads them to 8 hex digits, so a key ID of 0x1234ABCD5678EF90
        // becomes 0x5678EF90.
        pgp.send(mail("secret"), String.format("0x%08X %s", pair.getKeyID() & 0xFFFFFFFFL, uid));
        pgp.stop();

        MimeMessage m = received(1);
        // PGP/MIME (RFC 3156): part 0 is the version control part and part 1 holds the armored
        // ciphertext.
        assertTrue(m.getContentType().startsWith("multipart/encrypted"));
        MimeMultipart parts = (MimeMultipart) m.getContent();
        InputStream armored = parts.getBodyPart(1).getInputStream();
        // getDecoderStream removes the ASCII armor; the first packet must be the list of encrypted
        // session keys.
        PGPEncryptedDataList list = (PGPEncryptedDataList) new BcPGPObjectFactory(PGPUtil.getDecoderStream(armored)).nextObject();
        PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) list.get(0);
        // Although the primary key was named, the mail must be encrypted to the subkey, the only
        // key flagged for encryption.
        assertEquals(sub.getKeyID(), data.getKeyID());
        PGPPrivateKey key = secret.getSecretKey(data.getKeyID()).extractPrivateKey(
                new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build("pw".toCharArray()));
        // The first packet after decryption must be literal data; a compressed packet would fail
        // this cast.
        PGPLiteralData literal = (PGPLiteralData) new BcPGPObjectFactory(
                data.getDataStream(new BcPublicKeyDataDecryptorFactory(key))).nextObject();
        // The plaintext is a whole MIME message, parsed here with an empty session.
        MimeMessage inner = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(IOUtils.toByteArray(literal.getInputStream())));
        MimeMultipart body = (MimeMultipart) inner.getContent();
        // Body part 0 is the text; the attachment follows it.
        assertEquals("content of secret", body.getBodyPart(0).getContent());
    }

    @Test
    public void pop3MailIsParsed() throws Exception {
        BasicMailer basic = new BasicMailer(config());
        basic.start();
        BasicMail m = new BasicMail();
        m.setFrom("sender@mail.example");
        m.setTo(new String[] { TO });
        m.setSubject("report");
        // The body starts with header-like Subject: and To: lines, the Subject given as an RFC
        // 2047 encoded-word. The assertions require the parser to take both from the body rather
        // than use the mail's own subject.
        m.setContent("Subject: =?UTF-8?B?cXVhcnRlcmx5IHJlcG9ydA==?=\nTo: boss@mail.example\nall fine");
        basic.send(m);
        // Waiting after each send keeps the mailbox order equal to the send order that the fetch
        // indices below depend on.
        received(1);
        // with an attachment the text goes into a base64 UTF-8 part of a multipart
        m.setContent("Subject: =?UTF-8?B?cXVhcnRlcmx5IHJlcG9ydA==?=\nTo: boss@mail.example\n全部順調");
        File file = tmp.newFile("report.txt");
        IOUtils.write("attached", new FileOutputStream(file), "UTF-8");
        m.addAttachment(new FileAttachment(file.getPath()));
        // The same mail object is sent again, now with new content and one attachment, which makes
        // it multipart.
        basic.send(m);
        basic.stop();
        received(2);
        // a bounce that holds the original, a 7bit ISO-2022-JP mail
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", "127.0.0.1");
        Session session = Session.getInstance(props);
        MimeMessage original = new MimeMessage(session);
        // ISO-2022-JP is a 7-bit encoding, so the parser must decode the charset of a message
        // nested inside another.
        original.setText("元のメール", "ISO-2022-JP");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("could not deliver", "UTF-8");
        MimeBodyPart attached = new MimeBodyPart();
        // A message/rfc822 part embeds the original as a complete message.
        attached.setContent(original, "message/rfc822");
        MimeMessage bounce = new MimeMessage(session);
        bounce.setFrom(new InternetAddress("daemon@mail.example"));
        bounce.setRecipient(Message.RecipientType.TO, new InternetAddress(TO));
        bounce.setContent(new MimeMultipart(text, attached));
        // Transport.send uses the session's mail.smtp.host and the default SMTP port, 25, which
        // GreenMail listens on.
        Transport.send(bounce);
        received(3);

        Store store = session.getStore("pop3");
        // The POP3 login is the user name given to setUser, not the mail address.
        store.connect("127.0.0.1", pop3Port, "recipient", "secret");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        Message[] fetched = inbox.getMessages();
        MailParser parser = new MailParser();
        // All three are parsed before the folder is closed, since POP3 message content is fetched
        // on demand from the open folder.
        ParsedMail parsed = parser.parse(fetched[0]);
        ParsedMail multipart = parser.parse(fetched[1]);
        ParsedMail bounced = parser.parse(fetched[2]);
        inbox.close(false);
        store.close();
        assertTrue(parsed.getContent().contains("all fine"));
        // trim lets the parsed values carry surrounding whitespace.
        assertEquals("quarterly report", parsed.getSubject().trim());
        assertEquals("boss@mail.example", parsed.getTo().trim());
        assertTrue(multipart.getContent().contains("全部順調"));
        assertEquals("quarterly report", multipart.getSubject().trim());
        assertEquals("boss@mail.example", multipart.getTo().trim());
        assertTrue(bounced.getContent().contains("元のメール"));
    }
}
