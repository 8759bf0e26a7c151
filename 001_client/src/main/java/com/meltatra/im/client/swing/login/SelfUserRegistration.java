/*
 * Acts as the Swing side of self-registration with an IM server, answering the registration
 * service's callbacks. fillRegistrationInformation orders the requested fields, shows a
 * RegisterDialog and writes the entered values back into the caller's map. If the user cancels, it
 * returns false, and the same flag then silences any later registrationFailed message. The other
 * callbacks either show a message, decide on the server certificate, or do nothing.
 */
package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.SecureRegistrationListener;
import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.StringUtility;

import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SelfUserRegistration implements SecureRegistrationListener {

    static SafeResourceBundle register_server_bundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

    Frame _parent = null;

    /**
     * Once a cancel sets this false, nothing resets it, so this instance suppresses failure
     * messages from then on.
     */
    private boolean flag_fillRegistrationInformation = true;

    static SafeResourceBundle selfRegisterBundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

    /**
     * Preferred display order for fields the server commonly requests.
     */
    private String[] registrationFields = { "username", "password", "first", "last", "name", "email" };

    private String _server = null;

    public SelfUserRegistration(Frame parent, String server) {
        _server = server;
        _parent = parent;
    }

    public boolean fillRegistrationInformation(Map fieldValuePairs, String server) {
        String fieldName = null;
        String value = null;

        Set fields = fieldValuePairs.keySet();

        List fieldList = new ArrayList();
        // Known fields come first in array order, then any other requested field in the key set's
        // iteration order. For example, the request {email, nickname, username} gives username,
        // email, nickname.
        for (int i = 0; i < registrationFields.length; i++) {
            if (fields.contains(registrationFields[i])) {
                fieldList.add(registrationFields[i]);
            }
        }

        Iterator iter = fields.iterator();
        while (iter.hasNext()) {
            String field = (String) iter.next();
            if (!fieldList.contains(field)) {
                fieldList.add(field);
            }
        }

        RegisterDialog rDialog = new RegisterDialog(_parent, true, fieldList, _server);

        Map m = rDialog.getValues();
        // A null or empty result from the dialog is treated as cancel, and the map is left
        // untouched.
        if (m == null || m.size() == 0) {
            // It is cancel. Ignore message
            flag_fillRegistrationInformation = false;
        }
        else {
            // Only keys the server asked for are written back; a key absent from the dialog's map
            // is set to null.
            Iterator i = fieldValuePairs.keySet().iterator();
            while (i.hasNext()) {
                String name = (String) i.next();
                fieldValuePairs.put(name, m.get(name));
            }
        }
        return flag_fillRegistrationInformation;
    }

    public void redirected(URL url, String server) {
    }

    public void registered(String server) {
        // Display a message indicating that account has been created.
        String msg = StringUtility.substitute(register_server_bundle.getString("user_register"), "__MACRO__", server.toString());
        JOptionPane.showMessageDialog(_parent, msg);

    }

    public void unregistered(String server) {
    }

    public void registrationFailed(String errorCondition, String errorText, String server) {

        // Show Error Message "Account already exists" or general message
        if (flag_fillRegistrationInformation) {

            String msg = null;
            // Known error conditions map to specific messages; any other condition, including
            // null, gets the generic failure text.
            if ("service_unavailable".equals(errorCondition)) {
                msg = register_server_bundle.getString("user_registration_not_available");
            }
            else if ("already_registered".equals(errorCondition)) {
                msg = register_server_bundle.getString("user_registration_already_registered");
            }
            else if ("not_authorized".equals(errorCondition)) {
                msg = register_server_bundle.getString("user_registration_not_authorized");
            }
            else {
                msg = register_server_bundle.getString("user_registration_failed");
            }

            // Need to update the UI in the AWT thread
            final String fmsg = msg;
            try {
                // The try covers only queuing the task; an exception raised while showing the
                // dialog later on the event thread is not caught here.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(_parent, fmsg);
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void unregistrationFailed(String errorCondition, String errorText, String server) {
    }

    public void registrationUpdated(String server) {
    }

    public void registrationUpdateFailed(String errorCondition, String errorText, String server) {
    }

    /**
     * The certificate prompt needs a host name. If _server parses as a URL, its host is used. A
     * plain host:port string has no known scheme, so it falls to HostPort with a default port of
     * 0.
     */
    public boolean onX509Certificate(X509Certificate[] chain) {
        String fserver = _server;
        String server = null;
        try {
            URL url = new URL(fserver);
            server = url.getHost();
        }
        catch (MalformedURLException nfuEx) {
            server = new HostPort(_server, 0).getHostName();
        }

        // The user's answer in the certificate dialog becomes the accept or reject decision
        // returned to the registration service.
        return DefaultLoginDialog.showCertificate(chain, _parent, server);
    }

}
