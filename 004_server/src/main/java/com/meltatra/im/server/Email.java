/*
 * Sends email through JavaMail, using the SMTP host, SMTP port and default charset read from the
 * server configuration when the class loads. The charset for each message is chosen by language
 * from charset.properties in the configuration directory, with the default as fallback. send
 * builds a message with a sender (optionally with a display name), one recipient and an encoded
 * subject, and then either a single text or HTML body or a multipart with attachments. Failures
 * are logged and not thrown.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.HostPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

public class Email {

  /* Message Transport Host/IP address */
	public static final String SMTPHOST  = "iim.smtpserver";

	/**
	 * This is the JVM's system properties object itself, so the SMTP settings put into it below
	 * are visible process-wide.
	 */
	static Properties javamailProperties = System.getProperties();
	/**
	 * The JVM's default Java charset mapped to its MIME name. The configuration can override it
	 * below.
	 */
	private static String defaultCharset = MimeUtility.mimeCharset(MimeUtility.getDefaultJavaCharset());
	private static final String mailCharsetName = "iim.mail.charset";
	private static MimetypesFileTypeMap mimeTypes;


	static final String langCharsetFile = "charset.properties";
       	/**
       	 * Maps a language key to a MIME charset name. It stays empty if the file cannot be read.
       	 */
       	static Properties langCharsetMap;


	static {

	  Log.info("Default platform mail charset: " + defaultCharset);
		// change the default charset from user settings
          ServerConfig sc = ServerConfig.getServerConfig();
	  if (sc != null) {
	      defaultCharset = sc.getSetting(mailCharsetName, defaultCharset);
	      Log.info("Default platform mail charset: " + defaultCharset);

	      /* Get the actual smtp server component and port from the settings*/
      	      String s = sc.getSetting (SMTPHOST, null) ;
      	      if (s != null) {
          	// 25 is passed to HostPort as the fallback port for the configured setting.
          	HostPort hp = new HostPort (s, 25) ;
          	javamailProperties.put ("mail.smtp.port", new Integer (hp.getPort())) ;
          	// mail.smtp.host is left as it was when HostPort yields no host name.
          	if (hp.getHostName() != null)
            		javamailProperties.put ("mail.smtp.host", hp.getHostName()) ;
      	      }

	   }
	   // Maps file names to content types for attachments.
	   mimeTypes = new MimetypesFileTypeMap();
	   langCharsetMap = new Properties();
	   // Must run after langCharsetMap is created, because load fills that object.
	   loadLangCharsetMap();
        }

	/**
	 * Builds a multipart whose first part is the text or HTML body, followed by one part per
	 * attachment entry. Each entry maps a file name to its bytes. attachments must be non-null.
	 */
	private static void setMultipartContent(MimePart message, String text, boolean html, Map attachments, String charset) throws MessagingException,IOException {
	  MimeMultipart parts = new MimeMultipart();
	  InternetHeaders headers = new InternetHeaders();
	  if (html) { headers.addHeader("Content-type","text/html"); }
	  else { headers.addHeader("Content-type","text/plain"); }
	  MimeBodyPart textPart = new MimeBodyPart(headers,null);
	  setTextContent(textPart, text, html, charset);
	  parts.addBodyPart(textPart);
	  Iterator i = attachments.keySet().iterator();
	  while (i.hasNext()) {
	    String filename = (String)i.next();
	    headers = new InternetHeaders();
	    // The content type is chosen from the file name by the MIME types map.
	    String ctype = mimeTypes.getContentType(filename);
            headers.addHeader("Content-type",ctype);
            byte[] payload = (byte[])attachments.get(filename);
	    MimeBodyPart part = new MimeBodyPart(headers, payload);
	    // The DataHandler becomes the part's content, built from the same bytes and type.
	    part.setDataHandler(new DataHandler(new ByteArrayDataSource(payload,ctype)));
	    Log.debug("[Email] attachment: "+filename+" size="+payload.length+" type="+ctype);
	    // The file name is encoded as an RFC 2047 word in the message charset, so non-ASCII names
	    // survive in the header.
	    part.setFileName(MimeUtility.encodeWord(filename, charset, null));
	    parts.addBodyPart(part);
	  }
	  message.setContent(parts);
	}



	/**
	 * HTML is set through a DataHandler typed text/html, so the charset argument is used only for
	 * plain text, through setText.
	 */
	private static void setTextContent(MimePart part, String text, boolean html, String charset) throws MessagingException {
	  if (html) {
	    part.setDataHandler(new DataHandler(new ByteArrayDataSource(text,"text/html")));
	    return;
	  }
	  part.setText(text,charset);
	}

	public static void send(String from, String fromDisplayName, String to, String subj, String text, boolean html, boolean multipart, Map attachments, String lang){
		// The JavaMail default session is created on the first call and reused afterwards, so
		// properties changed later are not picked up.
		Session session = Session.getDefaultInstance(javamailProperties, null);
		String charset = getMimeCharset(lang);
		try {
			MimeMessage msg = new MimeMessage(session);
                        InternetAddress fromAddr = null;
			// we want to set the display name of the sender
			if (fromDisplayName != null) {
	                        // The display name is encoded in the message charset.
	                        fromAddr = new InternetAddress(from, fromDisplayName, charset);
			} else {
	                        fromAddr = new InternetAddress(from);
			}
			msg.setFrom(fromAddr);
			InternetAddress[] toAddr = {new InternetAddress(to)};
			msg.setRecipients(Message.RecipientType.TO,toAddr);
			msg.setSubject(MimeUtility.encodeWord(subj, charset, null));
			// With multipart set, attachments must be a non-null map, and an empty map gives a
			// body part only.
			if (multipart) {
			  setMultipartContent(msg, text, html, attachments, charset);
			}
			else {
			  setTextContent(msg, text, html, charset);
			}
			// The message goes out through the SMTP host and port of the session's properties.
			Transport.send(msg);
			Log.info("sent email message to "+ to + " from "+from);
		} catch (Exception e) {
			Log.printStackTrace(e);
			Log.warning("error sending email to "+to+" from "+from+" : "+e.toString());
		}
	}

	/**
	 * Always sends a multipart message.
	 */
	public static void sendWithAttachment(String fromAddress, String fromDisplayName, String to, String subj, String text, boolean html, Map attachments, String lang) {
	  send(fromAddress, fromDisplayName, to, subj, text, html, true, attachments, lang);
	}

	/**
	 * Sends a single-part message with no attachments.
	 */
	public static void send(String fromAddress, String fromDisplayName, String to, String subj, String text, boolean html, String lang) {
	  send(fromAddress, fromDisplayName, to, subj, text, html, false, null, lang);
	}



	private static void loadLangCharsetMap() {
	    try {
	      // Reads charset.properties from the configuration directory. Any failure is logged and
	      // the map keeps whatever it already held.
	      File f = new File(NMS.getConfigDir()+ File.separator + langCharsetFile);
	      FileInputStream is = new FileInputStream(f);
	      langCharsetMap.load(is);
	      is.close();
	    } catch (Exception e) {
	      Log.error("Could not load "+ langCharsetFile + " file "+e.toString());
	    }
	}


	/**
	 * A null language, or one missing from the map, gives the default charset.
	 */
	public static String getMimeCharset(String lang) {
	  String c = null;
	  if (lang != null) {
            c = langCharsetMap.getProperty(lang);
	  }
	  if (c == null) { c = defaultCharset; }
	  return(c);
	}




}
