package com.meltatra.im.server;

import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VTodo;
import com.sun.comclient.calendar.socs.SOCSEvent;
import com.sun.comclient.calendar.socs.SOCSTodo;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.MessagePart;
import com.sun.im.service.NotificationService;

import java.io.StringReader;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JIDFormatException;

class CalendarMessageListener 
    implements MessageListener {
	
    String _subject = "calendar.alarm";
    String _originator;
    Topic _topic;
    boolean _isTodo = false;
    JMSCalendarMessageListener fac;

    public CalendarMessageListener(JMSCalendarMessageListener factory,
	String  topic, String params) throws Exception {
	
	fac = factory;
	
	String originator = null;
	if (params != null) {
	    StringTokenizer st = new StringTokenizer(params, "&");
	    while (st.hasMoreTokens()) {
		String s = st.nextToken();
		int i = s.indexOf('=');

		if (i > 0) {
		    String key = s.substring(0, i);

		    if (key.equals("originator")) {
			originator = s.substring(i+1);
		    }
		    else if (key.equals("eventtype")) {
			_subject = s.substring(i+1);	    
			if (_subject.endsWith(".todo")) {
			    _isTodo = true;
			}
		    }
		}
	    }
	}
	
	_initOriginator(originator);
    }


    public void onMessage(Message msg)  {
	// A null message is taken as the end of the JMS connection and reported to the factory instead
	// of being processed.
	if (msg == null) {
	    fac.connectionClosed();
	    return;
	} 
		
	TextMessage tMsg = (TextMessage)msg;
	try {
	    Log.debug("Received a message : "+ tMsg.getText());
	    boolean isTodo = _isTodo;
	    if (!isTodo) {
		String type = msg.getStringProperty("comptype");
		if (type != null && type.equalsIgnoreCase("todo")) {
		    isTodo = true;
		}
	    }
	    String calid = msg.getStringProperty("calid");
            if (calid != null) {
                String uid = calid;
                // Only the part before the first colon names the user, and a name without '@' gets
                // the JMS server domain; for example, calid abc:cal becomes abc@<domain>.
                int colon = calid.indexOf(':');
                if (colon > 0) {
                    uid = calid.substring(0, colon);
                }
		JMSManager jmsmanager = JMSManager.getInstance();
		if (uid.indexOf('@') < 0) {
		    uid = uid + "@" +
			jmsmanager.getServerDomainName();
		}
		Log.debug("UID "+ uid);
		String subject = _subject;
		if (isTodo) {
		    if (!subject.endsWith(".todo")) {
			subject = subject + ".todo";
		    }
		}
		else if (!subject.endsWith(".event")){
		    subject = subject + ".event";
		}
		String content = getTextCalendarContent(tMsg.getText(), isTodo);

               	DateTime  expireAt = null;
		if (subject.endsWith(".event")) {
		    try {
			String s = content;
			int bindex = content.indexOf("BEGIN:VEVENT");
			int eindex = content.indexOf("END:VEVENT");
			// Trims to the VEVENT block when it does not start the content. The +10 keeps the
			// ten-character END:VEVENT marker, and a parse failure just leaves the notification
			// without an expiry.
			if (bindex > 0 && eindex > bindex) {
			    s = content.substring(bindex, eindex + 10);
			}
			VEvent c = new VEvent(s);
			expireAt = c.getEndTime();
		    }
		    catch (Exception e) {
		    }
		}
		NotificationService nService = jmsmanager.getNotificationService();
		if (nService != null) {
		    try {
			com.sun.im.service.Message m = nService.createMessage(uid);
			MessagePart mp = m.newPart();
			mp.setContent(content, "text/calendar");
			m.addPart(mp);
			m.setHeader("subject", subject);
			if (expireAt != null) {
			    Log.debug("Calendar reminder expires At: " + 
				expireAt);
			    m.setExpirationDate(expireAt.getTime());
			}
			nService.sendMessage(m, null);
		    }
		    catch (CollaborationException e) {
			Log.error("Unable to send the message "+ tMsg.getText());
			Log.printStackTrace(e);
		    }
		}
		else {
		    Log.error("Unable to send the message "+ tMsg.getText());
		}
            }
	}
	catch (JMSException e) {
	    Log.printStackTrace(e);
	}
    }

    private String getTextCalendarContent(String text, boolean todo) {
	try {
	    int i = text.indexOf("<?xml");
	    // Only text whose XML declaration starts within the first 12 characters is parsed. Any
	    // other text, a parse failure or a null parse result returns the text unchanged.
	    if (i < 0 || i >= 12) {
		return text;
	    }
	    StringReader strReader = new StringReader(text);
	    TimeZone tz = TimeZone.getDefault();

	    if (todo) {
	        VTodo c = SOCSTodo.parse(strReader, tz);
	        if (c != null) {
		    return c.toRFC2445();
		}
	        else {
	            return text;
	        }

	    }
	    else {
	        VEvent c = SOCSEvent.parse(strReader, tz);
	        if (c == null) {
	            return text;
	        }

	        return c.toRFC2445();
	    }
        }
        catch(Exception e) {
	    Log.printStackTrace(e);
            return text;
        }

    }

    private void _initOriginator(String originator) 
	throws Exception {
	
	if (originator != null) {
	    // For example, originator cal on host h gives cal.h. If that is not a valid JID, or no
	    // originator was given, the name becomes agent-calendar.h.
	    _originator = originator + "." +
		JMSManager.getInstance().getServerHostPort().getHostName();

	    // check that the originator is a valid JID
	    try {
	        new JID(_originator);
	    }
	    catch (JIDFormatException jfe) {
    	        Log.debug( "originator is not in a valid jid format: " +
	    	    _originator);

		_originator = "agent-calendar." +
		    JMSManager.getInstance().getServerHostPort().getHostName();

		Log.debug("Falling back to default originator: " +
				_originator);
	    }
	}
	else {
	    _originator = "agent-calendar." +
		JMSManager.getInstance().getServerHostPort().getHostName();
	}
	
	Log.debug("Originator : "+ _originator);
    }
}
