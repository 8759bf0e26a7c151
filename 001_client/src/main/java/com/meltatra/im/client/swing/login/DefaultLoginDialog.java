/*
 * Gathers server, user, password and an optional proxy, writes the server and proxy into
 * Manager.NetLertProperties, and logs in on a background SwingWorker. While connecting only Cancel
 * stays active; the worker's done step stores the session and disposes the dialog, or shows the
 * error and clears the password. Being modal, the dialog blocks whoever shows it until disposed;
 * getSession then holds the session, or null after cancel or failure. showCertificate is a
 * separate static prompt for a server certificate this JVM does not trust.
 */
package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ImageDirectory;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * The login dialog: server, user and password, and a proxy. Login opens the session (iIM.login)
 * and closes the dialog; a failure stays in the dialog as its error. Register registers a new
 * user at the server.
 */
public class DefaultLoginDialog extends AutoOrientationJDialog implements ActionListener {

    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

    private JTextField txtServer = new JTextField(20);
    private JTextField txtUser = new JTextField(20);
    private JPasswordField txtPassword = new JPasswordField(20);
    private JCheckBox chkProxy = new JCheckBox();
    private JComboBox cmbProxyType = new JComboBox(new Object[] { ProxyType.TYPE_HTTP_PROXY, ProxyType.TYPE_HTTPS_PROXY, ProxyType.TYPE_SOCKS_PROXY });
    private JTextField txtProxyHost = new JTextField(14);
    private JTextField txtProxyPort = new JTextField(5);
    /**
     * The single space keeps the label's height when there is no error, so the layout does not
     * shift.
     */
    private JLabel lblError = new JLabel(" ");
    private JButton btnLogin = new JButton();
    private JButton btnRegister = new JButton();
    private JButton btnCancel = new JButton();

    /**
     * Set only by a successful login; stays null after cancel, close or failure.
     */
    private CollaborationSession _session = null;

    public DefaultLoginDialog(Frame parent) {
        super(parent);
        setModal(true);
        setTitle(bundle.getString("login_title"));
        initComponents();
        pack();
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        Properties p = Manager.NetLertProperties;
        // Fields start from the stored launch parameters; the proxy box is ticked when a proxy
        // host is stored.
        txtServer.setText(p.getProperty("net.nms", ""));
        String proxyHost = p.getProperty("net.proxy.host", "");
        chkProxy.setSelected(proxyHost.length() > 0);
        txtProxyHost.setText(proxyHost);
        txtProxyPort.setText(p.getProperty("net.proxy.port", ""));
        // An unknown or missing type gives null and leaves the combo on its first entry, the HTTP
        // proxy.
        ProxyType type = ProxyType.getProxyType(p.getProperty("net.proxy.type"));
        if (type != null) {
            cmbProxyType.setSelectedItem(type);
        }
        chkProxy.setText(bundle.getString("login_useproxy"));
        chkProxy.addActionListener(this);
        // Runs after the checkbox is set so the proxy fields start enabled or disabled to match
        // it.
        enableProxy();

        txtServer.setName("server");
        txtUser.setName("user");
        txtPassword.setName("password");
        lblError.setName("error");
        lblError.setForeground(Color.red);

        JPanel fields = new JPanel(new GridBagLayout());
        row(fields, 0, "login_server", "login_server_M", txtServer);
        row(fields, 1, "login_user", "login_user_M", txtUser);
        row(fields, 2, "login_password", "login_password_M", txtPassword);
        // The checkbox, the proxy row and the error label span both columns in rows 3 to 5, under
        // the three label-and-field rows.
        GridBagConstraints c = new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(8, 0, 0, 0), 0, 0);
        fields.add(chkProxy, c);
        JPanel proxy = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
        proxy.add(cmbProxyType);
        proxy.add(txtProxyHost);
        proxy.add(new JLabel(":"));
        proxy.add(txtProxyPort);
        c.gridy = 4;
        c.insets = new Insets(2, 0, 0, 0);
        fields.add(proxy, c);
        c.gridy = 5;
        c.insets = new Insets(8, 0, 0, 0);
        fields.add(lblError, c);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 0));
        button(buttons, btnRegister, "register", "login_register");
        button(buttons, btnLogin, "login", "login_login");
        button(buttons, btnCancel, "cancel", "login_cancel");

        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(new JLabel(SwingImageManager.getIcon(ImageDirectory.ID_iconLogonSplash, ImageDirectory.ID_iconLogonSplash_Default, this)),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(fields, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(12, 12, 0, 12), 0, 0));
        getContentPane().add(buttons, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(17, 12, 12, 12), 0, 0));
        // Enter in any field presses Login.
        getRootPane().setDefaultButton(btnLogin);

        // Closing the window disposes it like Cancel, leaving the session null.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
    }

    /**
     * The label sits in column 0 at its natural size and the field in column 1 takes the spare
     * width.
     */
    private void row(JPanel panel, int y, String key, String mnemonicKey, JComponent field) {
        panel.add(SwingUtils.makeLabelItem(bundle, key, mnemonicKey, field), new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        panel.add(field, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
    }

    /**
     * Text comes from key, a mnemonic from the first character of key plus "_M" when present, and
     * the dialog listens to the button.
     */
    private void button(JPanel panel, JButton b, String name, String key) {
        b.setName(name);
        b.setText(bundle.getString(key));
        String mnemonic = bundle.getString(key + "_M");
        if (mnemonic != null && mnemonic.length() > 0) {
            b.setMnemonic(mnemonic.charAt(0));
        }
        b.addActionListener(this);
        panel.add(b);
    }

    private void enableProxy() {
        cmbProxyType.setEnabled(chkProxy.isSelected());
        txtProxyHost.setEnabled(chkProxy.isSelected());
        txtProxyPort.setEnabled(chkProxy.isSelected());
    }

    /**
     * The session the dialog opened, or null when it was cancelled.
     */
    public CollaborationSession getSession() {
        return _session;
    }

    /**
     * Keeps the server and proxy in the launch parameters, where iIM reads them.
     */
    private void storeSettings() {
        Properties p = Manager.NetLertProperties;
        p.setProperty("net.nms", txtServer.getText().trim());
        // The proxy is kept only when the box is ticked and the host is not blank; otherwise the
        // host is removed, which initComponents reads as no proxy.
        if (chkProxy.isSelected() && txtProxyHost.getText().trim().length() > 0) {
            p.setProperty("net.proxy.host", txtProxyHost.getText().trim());
            p.setProperty("net.proxy.port", txtProxyPort.getText().trim());
            p.setProperty("net.proxy.type", ((ProxyType) cmbProxyType.getSelectedItem()).getType());
        } else {
            p.remove("net.proxy.host");
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == chkProxy) {
            enableProxy();
        } else if (src == btnCancel) {
            dispose();
        } else if (src == btnRegister) {
            // Settings are stored first so registration uses the server typed in; a failure shows
            // in the error line.
            storeSettings();
            lblError.setText(" ");
            try {
                iIM.register((Frame) getOwner());
            } catch (CollaborationException ex) {
                lblError.setText(ex.getMessage());
            }
        } else if (src == btnLogin) {
            login();
        }
    }

    /**
     * Opens the session in the background; the dialog waits, and closes once it is open.
     */
    private void login() {
        final String user = txtUser.getText().trim();
        final String password = new String(txtPassword.getPassword());
        // Server and user must be non-blank, while the password may be empty; nothing is stored
        // when they are missing.
        if (txtServer.getText().trim().length() == 0 || user.length() == 0) {
            lblError.setText(bundle.getString("login_missing"));
            return;
        }
        storeSettings();
        lblError.setText(bundle.getString("login_connecting"));
        // Only Login and Register are disabled, so Cancel stays usable while connecting.
        setButtonsEnabled(false);
        new SwingWorker() {
            // Runs off the event thread so the dialog stays responsive during the network wait;
            // done runs back on the event thread.
            protected Object doInBackground() throws Exception {
                return iIM.login(user, password);
            }

            protected void done() {
                setButtonsEnabled(true);
                try {
                    // get rethrows a login failure wrapped in an ExecutionException, which the
                    // catch below handles.
                    _session = (CollaborationSession) get();
                    if (!isDisplayable()) {
                        // the dialog was cancelled meanwhile: nobody takes the session
                        _session.logout();
                        _session = null;
                    }
                    dispose();
                } catch (Exception ex) {
                    // Unwraps the wrapper so the message and the authentication test see the real
                    // failure; an authentication failure gets its own text, any other has its
                    // message appended.
                    Throwable t = (ex.getCause() != null) ? ex.getCause() : ex;
                    Manager.Out("Login failed: " + t);
                    lblError.setText((t instanceof AuthenticationException) ? bundle.getString("login_failed_auth")
                            : bundle.getString("login_failed") + " " + t.getMessage());
                    // The password is cleared for a retry, and pack resizes the dialog to fit a
                    // longer error.
                    txtPassword.setText("");
                    pack();
                }
            }
        }.execute();
    }

    private void setButtonsEnabled(boolean b) {
        btnLogin.setEnabled(b);
        btnRegister.setEnabled(b);
    }

    /**
     * Shows a server certificate that this JVM does not trust and asks the user to accept it.
     * @return true when the user accepts it
     */
    public static boolean showCertificate(X509Certificate[] chain, Frame parent, String host) {
        StringBuffer b = new StringBuffer(com.sun.im.service.util.StringUtility.substitute(bundle.getString("cert_untrusted"), "__MACRO__", host));
        // Details come from the first certificate of the chain; with a null or empty chain only
        // the host question is shown.
        if (chain != null && chain.length > 0) {
            X509Certificate c = chain[0];
            b.append("\n\n").append(bundle.getString("cert_subject")).append(' ').append(c.getSubjectX500Principal().getName());
            b.append('\n').append(bundle.getString("cert_issuer")).append(' ').append(c.getIssuerX500Principal().getName());
            b.append('\n').append(bundle.getString("cert_valid")).append(' ').append(c.getNotBefore()).append(" - ").append(c.getNotAfter());
            try {
                // The fingerprint is SHA-256 over the certificate's encoded form, written as
                // colon-separated upper-case hex: bytes 0x0A and 0xFF (signed -1, made 255 by the
                // mask) give "0A:FF".
                byte[] d = MessageDigest.getInstance("SHA-256").digest(c.getEncoded());
                b.append('\n').append(bundle.getString("cert_fingerprint")).append(' ');
                for (int i = 0; i < d.length; i++) {
                    b.append(String.format((i > 0) ? ":%02X" : "%02X", Integer.valueOf(d[i] & 0xff)));
                }
            } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
                Manager.Out(e);
            }
        }
        b.append("\n\n").append(bundle.getString("cert_accept"));
        // Only Yes returns true; No or closing the prompt counts as refusal.
        return JOptionPane.showConfirmDialog(parent, b.toString(), bundle.getString("cert_title"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }
}
