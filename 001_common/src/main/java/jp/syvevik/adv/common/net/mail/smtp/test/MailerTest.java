/*
 * Manual test driver that builds an unauthenticated SMTP configuration and a message with two
 * custom headers and one file attachment, prints both, then sends the message through either a PGP
 * mailer or a plain mailer, starting the mailer before the send and stopping it afterwards.
 */
package jp.syvevik.adv.common.net.mail.smtp.test;

import java.io.File;

import jp.syvevik.adv.common.net.mail.smtp.Mailer;
import jp.syvevik.adv.common.net.mail.smtp.impl.BasicMail;
import jp.syvevik.adv.common.net.mail.smtp.impl.BasicMailerConfig;
import jp.syvevik.adv.common.net.mail.smtp.impl.attachment.FileAttachment;
import jp.syvevik.adv.common.net.mail.smtp.impl.mailer.BasicMailer;
import jp.syvevik.adv.common.net.mail.smtp.impl.mailer.BasicPgpMailer;

public class MailerTest {
	
	public static void main(String[] args) throws Exception {
		// Config
		BasicMailerConfig config = new BasicMailerConfig();
		config.setHost("mail.example");
		config.setAuthenticated(false);
		config.setCharset("UTF-8");
		config.setTransferEncoding("Base64");
		System.out.println(config);

		// Mail
		BasicMail mail = new BasicMail();
		mail.setFrom("nosuchuser@sender.example");		
		mail.setTo(new String[] { "recipient@mail.example" });
		mail.setReplyTo(new String[] { "recipient@mail.example" });
		mail.setSubject("subject");
		mail.setContent("content");
		mail.addHeader("customerId", "123456");
		mail.addHeader("applicationId", "123456");
		mail.addAttachment(new FileAttachment("D:/keys/pgp/recipient.pkr"));
		System.out.println(mail);
		
		// Mailer
		boolean encrypted = false;
		if(encrypted){
			// The PGP branch loads a public keystore from a file before start, and its send takes
			// a second string argument besides the mail.
			BasicPgpMailer mailer = new BasicPgpMailer(config);
			mailer.loadPublicKeystore(new File("D:/keys/pgp/recipient.pkr"));
			mailer.start();
			System.out.println(mailer);
			mailer.send(mail, "0x1AE34CE7 Sample Recipient <recipient@mail.example>");
			mailer.stop(0L);			
		}
		else{
			Mailer mailer = new BasicMailer(config);
			mailer.start();
			System.out.println(mailer);
			mailer.send(mail);
			mailer.stop(0L);
		}
	}
}
