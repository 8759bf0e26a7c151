/*
 * Shows a room transcript in a read-only HTML pane, appending one div per message or notice. Both
 * displayMessage forms add an optional short time stamp and go through append. append moves itself
 * onto the event thread before touching the document and keeps the caret at the end.
 * saveChat2File, viewSource and print all work from this same pane text.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.util.HtmlUtility;

import java.awt.BorderLayout;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The transcript of a room: the messages as HTML, each with its sender (and time).
 */
public class RoomMsgViewBean extends JPanel implements RoomViewBean {

    private JFrame _frame;
    private JTextPane _pane = new JTextPane();
    private HTMLEditorKit _kit = new HTMLEditorKit();
    private boolean _showTimeStamp = false;

    public RoomMsgViewBean(JFrame frame) {
        super(new BorderLayout());
        _frame = frame;
        _pane.setEditable(false);
        _pane.setEditorKit(_kit);
        _pane.setName("transcript");
        add(new JScrollPane(_pane), BorderLayout.CENTER);
        // Gives the pane an HTML body before the first append inserts into it.
        clearText();
    }

    JTextPane getPane() {
        return _pane;
    }

    public void clearText() {
        _pane.setText("<html><body></body></html>");
    }

    public void setShowTimeStamp(boolean b) {
        _showTimeStamp = b;
    }

    /**
     * On the event thread: room callbacks of other threads (a moderated message's status) show
     * their notices here too.
     */
    private void append(final String html) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Re-enters append on the event thread with the same string. invokeLater runs such
            // calls in the order they were queued.
            SwingUtilities.invokeLater(() -> append(html));
            return;
        }
        HTMLDocument doc = (HTMLDocument) _pane.getDocument();
        try {
            _kit.insertHTML(doc, doc.getLength(), "<div>" + html + "</div>", 0, 0, null);
        } catch (BadLocationException | IOException e) {
            // If the HTML insert fails, the string goes in as plain text at the current selection
            // instead.
            _pane.replaceSelection(html);
        }
        // Moving the caret to the end makes the scroll pane follow the newest line.
        _pane.setCaretPosition(doc.getLength());
    }

    private String time() {
        // Read at each append, so a change to _showTimeStamp affects only later lines. When on,
        // the stamp is the default locale's short time in brackets followed by a space; when off,
        // nothing is added.
        return _showTimeStamp ? "[" + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()) + "] " : "";
    }

    /**
     * A notice of the client's (in italics).
     */
    public void displayMessage(String html) {
        append("<i>" + time() + html + "</i>");
    }

    /**
     * A message from name (the user's own in bold).
     */
    public void displayMessage(boolean isMe, String html, String name) {
        // The name is escaped with HtmlUtility but the message html is not. A null name drops the
        // "name: " prefix.
        String who = (name == null) ? "" : HtmlUtility.escape(name) + ": ";
        // Other users' names are bold in dark blue; the user's own name is bold in the default
        // colour. The time stamp comes first either way.
        append(time() + (isMe ? "<b>" + who + "</b>" : "<font color=\"#0000a0\"><b>" + who + "</b></font>") + html);
    }

    public boolean isCopyItemSelected() {
        return _pane.getSelectionStart() != _pane.getSelectionEnd();
    }

    /**
     * Saves the transcript as an HTML file the user chooses.
     */
    public void saveChat2File() {
        JFileChooser fc = new JFileChooser();
        if (fc.showSaveDialog(_frame) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            // Writes the pane's full HTML as UTF-8. The finally block closes the writer even when
            // the write fails, and any I/O error is shown in a dialog.
            Writer w = new OutputStreamWriter(new FileOutputStream(fc.getSelectedFile()), "UTF-8");
            try {
                w.write(_pane.getText());
            } finally {
                w.close();
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(_frame, e.getMessage());
        }
    }

    public void print() {
        iIMUtility.printDoc(_frame, _frame.getTitle(), _pane);
    }

    public void viewSource() {
        EditorUtility.viewSource(_pane.getText(), Chat.chatPanelBundle.getString("Source"));
    }
}
