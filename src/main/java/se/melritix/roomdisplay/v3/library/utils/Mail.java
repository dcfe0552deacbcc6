package se.melritix.roomdisplay.v3.library.utils;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain text e-mail sent over SMTP. The server is the one the JavaMail system properties name
 * (mail.smtp.host, mail.smtp.port, ...); with no mail.smtp.host nothing is sent. The sender is
 * mail.from, else the user name when it is an address, else JavaMail's local address.
 */
public class Mail {
	/** Where the app's own notices go (the address the debug log is mailed to). */
	private static final String NOTICE_TO = "info@vendor.example";

	private String _user;
	private String _password;
	private String[] _to;
	private String _subject = "";
	private String _body = "";

	/**
	 * A notice to the app's own address, sent without a login.
	 */
	public Mail() {
		this("", "");
		_to = new String[] { NOTICE_TO };
	}

	/**
	 * @param user the SMTP login, "" for none
	 * @param password the SMTP password
	 */
	public Mail(String user, String password) {
		_user = user;
		_password = password;
	}

	public void setTo(String[] to) {
		_to = to;
	}

	public void setSubject(String subject) {
		_subject = subject;
	}

	public void setBody(String body) {
		_body = body;
	}

	/**
	 * @return true when the server took the message, false when there is no server or recipient
	 * @throws Exception when sending fails
	 */
	public boolean send() throws Exception {
		Properties props = new Properties();
		props.putAll(System.getProperties());
		if (props.getProperty("mail.smtp.host", "").equals("") || _to == null || _to.length == 0) return false;
		if (props.getProperty("mail.smtp.connectiontimeout") == null) props.put("mail.smtp.connectiontimeout", "10000");
		if (props.getProperty("mail.smtp.timeout") == null) props.put("mail.smtp.timeout", "10000");
		Authenticator auth = null;
		if (_user != null && !_user.equals("")) {
			props.put("mail.smtp.auth", "true");
			auth = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(_user, _password);
				}
			};
		}
		Session session = Session.getInstance(props, auth);
		MimeMessage msg = new MimeMessage(session);
		if (props.getProperty("mail.from") == null && _user != null && _user.contains("@")) msg.setFrom(new InternetAddress(_user));
		else msg.setFrom();
		InternetAddress[] to = new InternetAddress[_to.length];
		for (int i = 0; i < _to.length; i++) to[i] = new InternetAddress(_to[i]);
		msg.setRecipients(Message.RecipientType.TO, to);
		msg.setSubject(_subject);
		msg.setSentDate(new Date());
		msg.setText(_body);
		Transport.send(msg);
		return true;
	}
}
