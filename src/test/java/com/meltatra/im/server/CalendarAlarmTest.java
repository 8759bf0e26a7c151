package com.meltatra.im.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calendar alarms published to the broker that the server embeds reach the calendar's owner
 * from the calendar agent, as the README's sample settings set it up.
 */
public class CalendarAlarmTest {

    static String broker;
    static Connection connection;
    /** A broker of its own, not embedded in the server, for a second provider. */
    static String outside;
    static BrokerService outsideBroker;

    @BeforeClass
    public static void startServer() throws Exception {
        Properties conf = TestServer.config();
        // A server socket on port 0 finds a free loopback port and is closed at once, so the
        // embedded broker can bind that port when the server starts.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            broker = "tcp://localhost:" + probe.getLocalPort();
        }
        // the shipped iim.conf has agents on (for the gateway): the calendar agent is listed too
        conf.setProperty("iim_server.components", conf.getProperty("iim_server.components") + ",calendar");
        conf.setProperty("calendar.jid", "agent-calendar.localhost");
        conf.setProperty("calendar.password", "calsecret");
        outside = "tcp://localhost:" + TestServer.freePort();
        // The outside broker is already running when TestServer.start runs.
        outsideBroker = startBroker();
        conf.setProperty("jms.providers", "calendar,outside");
        conf.setProperty("jms.outside.broker", outside);
        conf.setProperty("jms.outside.topics", "calendar.outside");
        conf.setProperty("jms.calendar.broker", broker);
        conf.setProperty("jms.calendar.embedded", "true");
        conf.setProperty("jms.calendar.topics", "calendar.alarm,calendar.todo?eventtype=calendar.reminder.todo");
        TestServer.start(conf);
        // The test's own connection goes to the embedded broker, which exists only once the server
        // has started.
        connection = new ActiveMQConnectionFactory(broker).createConnection();
    }

    @AfterClass
    public static void close() throws Exception {
        connection.close();
    }

    static BrokerService startBroker() throws Exception {
        BrokerService b = new BrokerService();
        b.setBrokerName("outside");
        // Not persistent, so a restarted broker holds nothing from before the stop.
        b.setPersistent(false);
        b.setUseJmx(false);
        b.addConnector(outside);
        b.start();
        return b;
    }

    static void publish(String topic, String calid, String text) throws Exception {
        Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        TextMessage m = s.createTextMessage(text);
        // calid is left unset when null, which is how the dropped-alarm test sends its alarm.
        if (calid != null) m.setStringProperty("calid", calid);
        s.createProducer(s.createTopic(topic)).send(m);
        s.close();
    }

    /**
     * The first %s is the SUMMARY and the second is DTEND, so each test picks the end. DTSTART is
     * fixed far ahead.
     */
    static final String EVENT = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY:%s\r\n"
            + "DTSTART:20990101T100000Z\r\nDTEND:%s\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

    @Test
    public void alarmReachesTheOwner() throws Exception {
        try (XmppTestClient bob = TestServer.connect()) {
            bob.login("bob", "bob", "desk");
            bob.available();
            publish("calendar.alarm", "bob:home", String.format(EVENT, "Team meeting", "20990101T110000Z"));
            String m = bob.await("<message.*?</message>");
            assertTrue(m, m.contains("from=\"agent-calendar.localhost\""));
            assertTrue(m, m.contains("<subject>calendar.alarm.event</subject>"));
            assertTrue(m, m.contains("SUMMARY:Team meeting"));
            assertTrue(m, m.matches("(?s).*<value>text/calendar</value>.*"));
            // it expires when the event ends
            assertTrue(m, m.matches("(?s).*<x xmlns=\"jabber:x:expire\" seconds=\"\\d{8,}\"/>.*"));
        }
    }

    /** The XML of the calendar server is turned into iCalendar; the topic's eventtype names a task. */
    @Test
    public void taskInCalendarServerXmlComesAsICalendar() throws Exception {
        try (XmppTestClient alice = TestServer.connect()) {
            alice.login("alice", "alice", "desk");
            alice.available();
            publish("calendar.todo", "alice", "<?xml version='1.0'?><calendar><todo>"
                    + "<summary>Send the report</summary><due tzid='UTC'>20990102T090000</due></todo></calendar>");
            String m = alice.await("<message.*?</message>");
            assertTrue(m, m.contains("<subject>calendar.reminder.todo</subject>"));
            // The class between lines allows whitespace and the escaped carriage return &#xD;, so
            // the check holds however the CRLF line ends of the iCalendar text are encoded in the
            // XML.
            assertTrue(m, m.matches("(?s).*BEGIN:VTODO[\\s&#xD;]+SUMMARY:Send the report[\\s&#xD;]+DUE;TZID=UTC:20990102T090000[\\s&#xD;]+END:VTODO.*"));
        }
    }

    /** An alarm without a calendar id is dropped; one for an event of no readable end expires never. */
    @Test
    public void alarmWithoutCalendarIdIsDropped() throws Exception {
        try (XmppTestClient bob = TestServer.connect()) {
            bob.login("bob", "bob", "phone");
            bob.available();
            // The alarm without a calid goes first. The first message bob gets must be the Open
            // end one, which shows the earlier alarm never arrived. Its DTEND of soon gives no
            // expire element.
            publish("calendar.alarm", null, String.format(EVENT, "Nobody's", "20990101T110000Z"));
            publish("calendar.alarm", "bob", String.format(EVENT, "Open end", "soon"));
            String m = bob.await("<message.*?</message>");
            assertTrue(m, m.contains("SUMMARY:Open end"));
            assertFalse(m, m.contains("jabber:x:expire"));
        }
    }

    /** Alarms reach their owner again once a broker that was down is back. */
    @Test
    public void alarmsComeAgainAfterTheBrokerRestarts() throws Exception {
        // After the stop, the broker stays down for at least two seconds before a new one binds
        // the same address.
        outsideBroker.stop();
        outsideBroker.waitUntilStopped();
        Thread.sleep(2000);
        outsideBroker = startBroker();
        try (XmppTestClient bob = TestServer.connect()) {
            bob.login("bob", "bob", "restart");
            bob.available();
            Connection c = new ActiveMQConnectionFactory(outside).createConnection();
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // A topic keeps nothing for subscribers that are not connected, so a message sent
            // before the provider has resubscribed is lost. The alarm is therefore republished
            // after each failed one-second wait, up to 30 times.
            for (int i = 0; !bob.arrives("SUMMARY:Back again", 1000); i++) {
                assertTrue("no alarm after the restart", i < 30);
                TextMessage m = s.createTextMessage(String.format(EVENT, "Back again", "20990101T110000Z"));
                m.setStringProperty("calid", "bob");
                s.createProducer(s.createTopic("calendar.outside")).send(m);
            }
            c.close();
        }
    }
}
