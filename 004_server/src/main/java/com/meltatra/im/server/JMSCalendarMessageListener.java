package com.meltatra.im.server;

import com.sun.im.service.util.StringUtility;

import java.util.StringTokenizer;
import java.util.TimerTask;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * The calendar alarms of one JMS provider named in jms.providers: connects to its ActiveMQ
 * broker at jms.&lt;name&gt;.broker (with jms.&lt;name&gt;.embedded=true the broker runs in this
 * process, listening there) and has a CalendarMessageListener take each topic of
 * jms.&lt;name&gt;.topics, a comma list of topic[?params] (params: eventtype=...&amp;originator=...).
 */
class JMSCalendarMessageListener {

    /**
     * How long to wait before connecting anew after a failed attempt, in milliseconds.
     */
    private static final long RETRY = 10000;

    private final String _name;
    private final String _url;
    private final String _topics;
    private BrokerService _broker;
    private Connection _connection;
    private volatile boolean _closed;

    JMSCalendarMessageListener(String name, ServerConfig sc) throws Exception {
        _name = name;
        _url = sc.getSetting("jms." + name + ".broker", "tcp://localhost:61616");
        _topics = sc.getSetting("jms." + name + ".topics", "calendar.alarm");
        if (StringUtility.getBoolean(sc.getSetting("jms." + name + ".embedded"), false)) {
            _broker = new BrokerService();
            _broker.setBrokerName(name);
            _broker.setPersistent(false);
            _broker.setUseJmx(false);
            _broker.addConnector(_url);
            _broker.start();
            Log.info("[JMS:" + name + "] broker started at " + _url);
        }
        try {
            connect();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    private synchronized void connect() throws Exception {
        Connection c = new ActiveMQConnectionFactory(_url).createConnection();
        try {
            c.setExceptionListener(e -> connectionClosed());
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            for (StringTokenizer st = new StringTokenizer(_topics, ","); st.hasMoreTokens();) {
                String t = st.nextToken().trim();
                int q = t.indexOf('?');
                String topic = (q < 0) ? t : t.substring(0, q);
                s.createConsumer(s.createTopic(topic)).setMessageListener(
                        new CalendarMessageListener(this, topic, (q < 0) ? null : t.substring(q + 1)));
                Log.info("[JMS:" + _name + "] listening to topic " + topic + " at " + _url);
            }
            c.start();
        } catch (Exception e) {
            c.close();
            throw e;
        }
        _connection = c;
    }

    /**
     * The connection to the broker was lost: it is opened anew, and tried again after RETRY until
     * it opens or the listener is closed.
     */
    void connectionClosed() {
        Log.warning("[JMS:" + _name + "] connection to " + _url + " lost");
        try {
            closeConnection();
            connect();
        } catch (Exception e) {
            Log.error("[JMS:" + _name + "] cannot connect to " + _url + ": " + e);
            if (!_closed) {
                ThreadPoolManager.schedule(new TimerTask() {
                    public void run() {
                        if (!_closed) connectionClosed();
                    }
                }, RETRY);
            }
        }
    }

    private synchronized void closeConnection() {
        try {
            if (_connection != null) _connection.close();
        } catch (JMSException e) {
            Log.debug("[JMS:" + _name + "] " + e);
        }
        _connection = null;
    }

    void close() {
        _closed = true;
        closeConnection();
        try {
            if (_broker != null) _broker.stop();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }
}
