/*
 * Turns incoming text/calendar messages into reminder popups. init stores the application context
 * and registers the bean as the listener for that content type. onMessage then checks the user's
 * reminder setting and picks a localized subject. It renders the body by filling bundle templates
 * with fields parsed from the VEVENT or VTODO block, then hands the result to displayBotAlert.
 * Templates and fallback texts are read once into static fields when the class loads, and init
 * must run before a message arrives because showCalendarPopup uses appContext.
 */
package com.meltatra.im.client.swing.calendar;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VTodo;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerException;
import com.sun.im.desktop.MessengerMessageListener;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.util.StringUtility;

import java.util.TimeZone;

public class CalendarBean extends MessengerBeanFactory implements MessengerMessageListener {
	// message content type
	private static final String CONTENTTYPE_TEXTCALENDAR = "text/calendar";

	private static final String DESCRIPTION_MACRO = "{DESCRIPTION}";
	private static final String LOCATION_MACRO = "{LOCATION}";
	private static final String SUMMARY_MACRO = "{SUMMARY}";
	private static final String DTSTART_MACRO = "{DTSTART}";
	private static final String DTEND_MACRO = "{DTEND}";
	private static final String DTDUE_MACRO = "{DTDUE}";
	private static final String OWNER_MACRO = "{OWNER}";	
	private static final String ALARM_DESCRIPTION_MACRO = "{ALARM_DESCRIPTION}";

	private static SafeResourceBundle rb = new SafeResourceBundle(
	"com.meltatra.im.client.swing.calendar.calendar");

	/**
	 * A null value here makes onMessage use the sender of each message as the popup originator.
	 */
	private static String _originator;
	private static String _defaultAlarmSubject;
	private static String _defaultSubject;
	private static String _defaultAlarmText;
	private static String _defaultText;

	private static String _eventTextFormat;
	private static String _todoTextFormat;
	private static String _dateFormat;

	/**
	 * Set by init and null until then.
	 */
	MessengerAppContext appContext = null;
	static {
		_originator = rb.getString("calendar.originator");

		// The value is trimmed so that a whitespace-only setting counts as unset.
		if (_originator != null) {
			_originator = _originator.trim();
			if (_originator.length() == 0)
				_originator = null; // use the message originator
		}

		// default calendar reminder subjects
		_defaultAlarmSubject = rb.getString("calendar.alarm");
		_defaultSubject = rb.getString("calendar.notification");

		// calendar reminder text
		_defaultAlarmText = rb.getString("calendar.alarm.text");
		_defaultText = rb.getString("calendar.notification.text");

		_eventTextFormat = rb.getString("calendar.format.event");
		_todoTextFormat = rb.getString("calendar.format.todo");

		_dateFormat = rb.getString("calendar.date.format");
	}

	private void showCalendarPopup(String originator, String subject,
	String body) {
		Manager.Out("[calreminder] originator: " + originator);
		Manager.Out("[calreminder] subject   : " + subject);
		Manager.Out("[calreminder] content   : " + body);	

		// add a message bubble
		appContext.displayBotAlert(originator, subject, body);
	}

	/**
	 * Returns without a popup when the current user's properties disable reminders. Any exception,
	 * including one from a null subject, is caught and printed, so the listener never throws to
	 * its caller.
	 */
	public void onMessage(ReadOnlyMessage message) {
		String body = null;
		String originator = _originator;

		try {
			String subject = message.getHeader("subject");
			String content = message.getContent();
			Manager.Out("New Calendar reminder received: \n" + content);
			Manager.Out("[calreminder] subject   : " + subject);
			Manager.Out("[calreminder] parsing:\n" + content);

			if (!iIMPropsUtil.getCalendarReminder(CurrentUserManager
			.getCurrentUserProperties())) {
				Manager.Out("Calendar popup is disabled.");
				return;
			}

			if (originator == null) {
				originator = message.getOriginator();
			}

			// subject
			String localizedSubject = rb.getString(subject);
			// A subject with no bundle entry falls back by kind: for "x.alarm.event", ".alarm." is
			// found past index 0, so the alarm subject is used. A subject that starts with
			// ".alarm." gets the plain subject.
			if (localizedSubject == null) { // default subject
				if (subject.indexOf(".alarm.") > 0) {
					localizedSubject = _defaultAlarmSubject;
				} else {
					localizedSubject = _defaultSubject;
				}
			}

			// The suffix only chooses which parser runs first. If that parser throws, the other
			// one is tried, and if both throw, body stays null.
			if (subject.endsWith(".event")) {
				try {
					body = getEventContent(_eventTextFormat, content);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// Try Todo
						body = getTodoContent(_todoTextFormat, content);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {
				try {
					body = getTodoContent(_todoTextFormat, content);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// Try Event last time;
						body = getEventContent(_eventTextFormat, content);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			// default text
			if (body == null) {
				// Uses the same ".alarm." test to pick the fallback text when neither parser
				// produced a body.
				if (subject.indexOf(".alarm.") > 0) {
					body = _defaultAlarmText;
				} else {
					body = _defaultText;
				}
			}

			showCalendarPopup(originator, localizedSubject, body);
		} catch (Exception e0) {
			e0.printStackTrace();
		}
	}

	public void init() {
		try {
			Manager.Out("[calreminder] init");
			appContext = MessengerAppContext.getAppContext();
			appContext.addMessageListener(CONTENTTYPE_TEXTCALENDAR, this); 			
		} catch (MessengerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts the passed DateTime to the JVM default time zone before formatting, which changes
	 * the caller's object. A null date leaves the macro untouched in the text.
	 */
	private String substituteDate(String in, String macro, DateTime dt) {
		if (dt != null) {
			dt.setTimeZone(TimeZone.getDefault());
			return StringUtility.substitute(in, macro, dt.toString());
		} else
			return in;
	}
	/**
	 * The ampersand must be replaced first, or the entities added afterwards would be escaped
	 * twice; "a<b" becomes "a&lt;b".
	 */
	private String escapeHtml(String in) {
		if (in == null) {
			return null;
		}
		String out = StringUtility.substitute(in, "&", "&amp;");
		out = StringUtility.substitute(out, "<", "&lt;");
		out = StringUtility.substitute(out, ">", "&gt;");
		out = StringUtility.substitute(out, "\"", "&quot;");
		return out;
	}

	/**
	 * Escapes HTML first, then replaces the literal backslash-r-backslash-n text with "<br>" and
	 * drops the backslash before ";" and ":". For example, "a\;b<c" becomes "a;b&lt;c".
	 */
	private String unescape(String in) {
		String out = StringUtility.substitute(escapeHtml(in), "\\r\\n", "<br>");
		out = StringUtility.substitute(out, "\\;", ";");
		out = StringUtility.substitute(out, "\\:", ":");
		return out;		
	}

		/**
		 * Parses only the first VEVENT block and formats its dates with the bundle pattern, or
		 * with a fixed pattern when that is unset. Of the alarms, only the first description is
		 * used.
		 */
		private String getEventContent(String format, String content)
		throws Exception {
			String out = null;

			String s = content;
			int iBEGIN = content.indexOf("BEGIN:VEVENT");
			int iEND = content.indexOf("END:VEVENT");
			// When either marker is missing, or END comes before BEGIN, the whole content is
			// parsed. A block at index 0 is not cut, but in that case it already starts the
			// string.
			if ((iBEGIN > 0) && (iEND > iBEGIN)) {
				s = content.substring(iBEGIN, iEND + "END:VEVENT".length());
			}

		// Reset date format
		if ((_dateFormat == null) || (_dateFormat.equals(""))) {
			_dateFormat = "EEE MMM dd hh:mm:ss zzz yyyy";
		} 

		VEvent event = new VEvent(s, _dateFormat);

		if (event.getLocation() != null) {
			out = StringUtility.substitute(format, LOCATION_MACRO, escapeHtml(event
			.getLocation()));
		} else {
			out = StringUtility.substitute(format, LOCATION_MACRO, "");
		}

		out = substituteDate(out, DTSTART_MACRO, event.getStart());		
		out = substituteDate(out, DTEND_MACRO, event.getEndTime());	

		if (event.getSummary() != null) {
			out = StringUtility.substitute(out, SUMMARY_MACRO, escapeHtml(event.getSummary()));
		} else {
			out = StringUtility.substitute(out, SUMMARY_MACRO, "");
		}

		if (event.getDescription() != null) {
			out = StringUtility.substitute(out, DESCRIPTION_MACRO, unescape(event.getDescription()));
		} else {
			out = StringUtility.substitute(out, DESCRIPTION_MACRO, "");
		}

		// Only the first alarm fills the alarm macro; any others are ignored.
		VAlarm[] alarm = event.getAlarmComponents();
		if (alarm != null && alarm.length > 0) {
			out = substituteAlarm(out, alarm[0]);
		} else {
			out = StringUtility.substitute(out, ALARM_DESCRIPTION_MACRO, "");
		}

		return out;
	}

	private String substituteAlarm(String in, VAlarm alarm) {
		String desc = alarm.getDescription();
		if (desc != null) {
			return StringUtility.substitute(in, ALARM_DESCRIPTION_MACRO, unescape(desc));
		} else {
			return StringUtility.substitute(in, ALARM_DESCRIPTION_MACRO, "");
		}
	}

	private String getTodoContent(String format, String content)
	throws Exception {
		String out = null;

		String s = content;
		int iBEGIN = content.indexOf("BEGIN:VTODO");
		int iEND = content.indexOf("END:VTODO");
		if ((iBEGIN > 0) && (iEND > iBEGIN)) {
			s = content.substring(iBEGIN, iEND + "END:VTODO".length());
		}

		VTodo todo = new VTodo(s);
		
		out = substituteDate(format, DTDUE_MACRO, todo.getDueTime());
		out = StringUtility.substitute(out, SUMMARY_MACRO, escapeHtml(todo.getSummary()));

		if (todo.getDescription() != null) {
			out = StringUtility.substitute(out, DESCRIPTION_MACRO, unescape(todo.getDescription()));
		} else {
			out = StringUtility.substitute(out, DESCRIPTION_MACRO, "");
		}

		VAlarm[] alarm = todo.getAlarmComponents();
		if (alarm != null && alarm.length > 0) {
			out = substituteAlarm(out, alarm[0]);
		} else {
			out = StringUtility.substitute(out, ALARM_DESCRIPTION_MACRO, "");
		}

		return out;
	}

}
