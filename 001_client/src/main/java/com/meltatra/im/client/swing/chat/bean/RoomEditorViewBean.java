/*
 * The chat room's compose panel: an HTML text pane in a scroll pane, with a send button bound to
 * the owning RoomFrame's send action. Key presses run a one-shot typing timer that raises a type 2
 * event when a typing burst starts and a type 1 event once 8 seconds pass with no key press.
 * Events go to the registered RoomEditorUIListener objects through fireRoomEditorUIListeners,
 * using numeric type codes. A document listener recomputes the raw and trimmed text lengths that
 * decide whether sending is allowed. Caret moves update cut/copy state and capture the formatting
 * at the caret, which is reapplied whenever the pane is cleared.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.Sound;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.IMHTMLEditorKit;
import com.meltatra.im.client.util.JFixedTextPane;
import com.meltatra.im.client.util.Orientation;
import com.meltatra.im.client.util.SmartJPopupMenu;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.util.HtmlUtility;
import com.sun.im.service.util.PlatformUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Keymap;
import javax.swing.text.Segment;

public class RoomEditorViewBean extends com.meltatra.im.client.util.AutoOrientationJPanel implements ActionListener, CaretListener, RoomViewBean, KeyListener {

	static com.meltatra.im.client.util.SafeResourceBundle chatBundle = Chat.chatPanelBundle;
	static com.meltatra.im.client.util.SafeResourceBundle otherChatBundle = new com.meltatra.im.client.util.SafeResourceBundle("com.meltatra.im.client.swing.swing");


	/**
	 * These formatting fields mirror the attributes at the caret; saveTxtFormat overwrites them on
	 * every caret move, and restoreTxtFormat reapplies them after the text is reset so an emptied
	 * pane keeps the user's style.
	 */
	private boolean _bold = false;
	private boolean _italic = false;
	private boolean _underline = false;
	/**
	 * The starting size and color come from the current user's properties, read once when the
	 * panel is created.
	 */
	private int _fontSize = com.meltatra.im.client.util.iIMPropsUtil.getChatFontSize(CurrentUserManager.getCurrentUserProperties());
	private Color _fontColor = com.meltatra.im.client.util.iIMPropsUtil.getChatFontColor(CurrentUserManager.getCurrentUserProperties());
	private boolean isTyping = false;
	RoomFrame.AttachAction attachAction;
	RoomFrame.SendAction sendAction;
	/**
	 * textLen is the length of the document text after trim, docLen the raw document length; only
	 * displayEditInfo updates them, and resetSendButton reads them.
	 */
	private int textLen = 0;
	private int docLen = 0;
	private Clipboard clipboard;
	private Transferable clipData;

	/**
	 * Idle period in milliseconds before the typing timer fires and stopTyping runs.
	 */
	private int TYPE_TIMER_INTERVAL = 8000;
	private Timer _typingTimer;

	/**
	 * This instance listens on the text pane; initComponents registers a separate local SymMouse
	 * on the panel itself.
	 */
	SymMouse aSymMouse = new SymMouse();
	private SmartJPopupMenu popup;
	private JMenuItem source;
	private JMenuItem print;
	private JMenuItem cutItem;
	private JMenuItem copyItem;
	private JMenuItem pasteItem;
	private JButton btnSend;

	// Event listeners
	private SymAction lSymAction = new SymAction();

	/**
	 * Listeners are notified in registration order; addRoomEditorUIListener skips any listener
	 * already present.
	 */
	private LinkedList chatListeners = new LinkedList();

	private RoomFrame _roomFrame;

	JFrame _parentFrame;
	RoomEditorViewContainer _container;
	RoomView thisRoomView;
	final static int MAX_CHARACTERS = 300;

	private Hashtable _commands = null;

	int htmlPaddingLen = 0;


	/**
	 * One shared listener instance, so listenToDocument can remove it and add it again without
	 * registering it twice.
	 */
	MessageDocumentListener mdl = new MessageDocumentListener();

	public RoomEditorViewBean(JFrame f, RoomEditorViewContainer revc, RoomView rv)
	{

		_parentFrame = f;
		// The frame is cast to RoomFrame here and in later calls, so passing any other JFrame
		// throws ClassCastException.
		_roomFrame = (RoomFrame) f;
		_container= revc;
		thisRoomView = rv;


      // The field initializer setting rightToLeftLocale to false runs before this constructor
      // body, so the assignment made here is kept.
      String lang = Locale.getDefault().getLanguage();
      if(lang.equals("ar")  || lang.equals("he")){
        rightToLeftLocale = true;
      }
 
		initComponents();
	}

	private void initComponents()
	{

		// The timer reports to this panel's actionPerformed, which checks the event source. With
		// repeats off it fires once per start or restart.
		_typingTimer = new Timer(TYPE_TIMER_INTERVAL, this);
		_typingTimer.setRepeats(false);

		btnSend = new JButton();

		setLayout(new BorderLayout(5, 5));

		btnSend.setText(chatBundle.getString("Send"));
		btnSend.setMnemonic(chatBundle.getString("Send_M").charAt(0));

		// scrollPane and txtMessage are initialized at their declarations further down, which run
		// before the constructor, so both already exist here.
		scrollPane.setAutoscrolls(true);
		scrollPane.setVerticalScrollBarPolicy(
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setOpaque(true);
		add("Center", scrollPane);
		add("East", btnSend);
		scrollPane.setViewportView(txtMessage);
		txtMessage.setContentType("text/html");
		// The HTML kit is installed before restoreTxtFormat so the saved formatting is applied to
		// the kit's new document.
		txtMessage.setEditorKit(new IMHTMLEditorKit());
		restoreTxtFormat();
		txtMessage.addCaretListener(this);
		evaluateEnterBinding();

		// This section binds a KeyStroke of CTRL-Enter to a new insert
		// break action in the InputMap.
		txtMessage.getInputMap().put(KeyStroke.getKeyStroke("ctrl ENTER"), new IMHTMLEditorKit.InsertBreakAction());

		// On focus gain the clipboard contents are read again so Paste is enabled only when
		// something is there. The listener is also registered again on both gain and loss, because
		// a reset may have installed a new document that lacks it.
		txtMessage.addFocusListener(new java.awt.event.FocusListener() {
				public void focusGained(java.awt.event.FocusEvent e) {
					if (clipboard != null)
					{
						clipData = clipboard.getContents(clipboard);
					}
					fireRoomEditorUIListeners(txtMessage, 4, null);
					listenToDocument();
					if (popup != null)
					{
						pasteItem.setEnabled(clipData != null);
					}
					_roomFrame.setPasteItemEnabled(clipData != null);
				}

				public void focusLost(java.awt.event.FocusEvent e) {
					fireRoomEditorUIListeners(txtMessage, 5, null);
					listenToDocument();
				}
			});
		txtMessage.addKeyListener(this);

		java.awt.Dimension dim = com.meltatra.im.client.util.SwingUtils.getComponentSize(  txtMessage,  50,2);
		txtMessage.setPreferredSize(dim);

		// Get mouse events
		txtMessage.addMouseListener(aSymMouse);
		// This local variable shadows the field, so the panel and the text pane get different
		// SymMouse instances.
		SymMouse aSymMouse = new SymMouse();
		addMouseListener(aSymMouse);

		sendAction = ((RoomFrame)_parentFrame).getSendAction();

		btnSend.setAction(sendAction);

		// Get property change events
		SymPropertyChange lSymPropertyChange = new SymPropertyChange();
		addPropertyChangeListener(lSymPropertyChange);

		// Sending starts disabled; displayEditInfo enables it once the document holds non-blank
		// text or the container reports an attachment.
		sendAction.setEnabled(false);

                Orientation.apply(txtMessage);
		clipboard = txtMessage.getToolkit().getSystemClipboard();
	}

	/**
	 * When the user's property says Enter sends, the Enter binding is installed. Otherwise the
	 * keymap is replaced by its resolve parent, which moves one level up the keymap chain on each
	 * call.
	 */
	public void evaluateEnterBinding()
	{
		if (com.meltatra.im.client.util.iIMPropsUtil.getChatEnterSend(CurrentUserManager.getCurrentUserProperties()))
		{
			EditorUtility.installEnterBinding(txtMessage);
		}
		else
		{
			Keymap map = txtMessage.getKeymap();
			if (map != null)
			{
				txtMessage.setKeymap(map.getResolveParent());
			}
		}
	}

	/**
	 * Built lazily on the first popup. Cut and Copy start disabled, and caretUpdate enables them
	 * while a selection exists.
	 */
	private void createPopupMenu()
	{
		popup = new SmartJPopupMenu();
		source = new JMenuItem(chatBundle.getString("View_Source"));
		print = new JMenuItem(chatBundle.getString("Print"));
		source.addActionListener(lSymAction);
		print.addActionListener(lSymAction);
		cutItem = popup.add(new DefaultEditorKit.CutAction());
		copyItem = popup.add(new DefaultEditorKit.CopyAction());
		pasteItem = popup.add(new DefaultEditorKit.PasteAction());
		cutItem.setText (chatBundle.getString("Cut"));
		copyItem.setText(chatBundle.getString("Copy"));
		pasteItem.setText(chatBundle.getString("Paste"));
		attachAction = ((RoomFrame)_parentFrame).getAttachAction();
		popup.add(attachAction);
		cutItem.setEnabled(false);
		copyItem.setEnabled(false);
	}

	/**
	 * The first call builds the menu and appends View Source and Print after the attach item, so
	 * they always appear last.
	 */
	private final void showPopup(int x, int y)
	{
		if (popup == null)
		{
			createPopupMenu();
			popup.add(source);
			popup.add(print);
		}
		popup.show(txtMessage, new Point(x, y));
	}

	public JButton getDefaultButton()
	{
		return btnSend;
	}

	public void showInvite()
	{
		try
		{
			thisRoomView.showInviteDialog();
		}
		catch (com.sun.im.service.CollaborationException e)
		{
			com.meltatra.im.client.manager.Manager.Out("Exception e:" + e);
		}
	}

	public void leave()
	{
		thisRoomView.exit();
	}

	/**
	 * On JDK 1.4 the focus request is deferred to the event queue, so the hasFocus value returned
	 * reflects the state before that request runs.
	 */
	public boolean requestDefaultFocus()
	{
		if (PlatformUtil.isJDK1_4())
		{
			SwingUtilities.invokeLater(
					new java.lang.Runnable() {
						public void run() {
							txtMessage.requestFocus();
						}
					}
			);
		}
		else
		{
			txtMessage.requestFocus();
		}
		return txtMessage.hasFocus();
	}

        private void resetTxtView() {
          resetTxtView("");
        }

        // For Arabic and Hebrew locales on older JDKs, install a fresh i18n document before resetting the text.
        private void resetTxtView(String msg) {
	    // On JDK 1.3 or 1.4 with an Arabic or Hebrew locale, a fresh document with the i18n
	    // property replaces the old one. The new document has none of the old document's
	    // listeners.
	    if ( rightToLeftLocale && (PlatformUtil.isJDK1_3() || PlatformUtil.isJDK1_4())) {
	      AbstractDocument ad = (AbstractDocument) txtMessage.getEditorKit().createDefaultDocument();
	      ad.putProperty("i18n",Boolean.TRUE);
	      txtMessage.setDocument(ad);
	    }
	    txtMessage.setText(msg);
	}

	/**
	 * Inserts the given text at the current selection of the typing area.
	 */
	public void insertText(String s)
	{
		txtMessage.replaceSelection(s);
		txtMessage.requestFocus();
	}

	public JTextPane getTextEditorField()
	{
		return txtMessage;
	}

	public int getFontSize()
	{
		return _fontSize;
	}

	public Color getFontColor()
	{
		return _fontColor;
	}

	/**
	 * Called from caretUpdate, so these fields always hold the attributes at the last caret
	 * position.
	 */
	private final void saveTxtFormat()
	{
		_bold = EditorUtility.isCurrentCaretBold(txtMessage);
		_underline =
			EditorUtility.isCurrentCaretUnderline(txtMessage);
		_italic = EditorUtility.isCurrentCaretItalic(txtMessage);
		_fontSize = EditorUtility.getCurrentCaretFontSize(txtMessage);
		_fontColor = EditorUtility.getCurrentCaretFontColor(txtMessage);
	}

	private final void restoreTxtFormat()
	{
		EditorUtility.setTextBold(txtMessage, _bold);
		EditorUtility.setTextUnderline(txtMessage, _underline);
		EditorUtility.setTextItalic(txtMessage, _italic);
		EditorUtility.setFontSize(txtMessage, _fontSize);
		EditorUtility.setFontColor(txtMessage, _fontColor);
	}

	private final void resetTxtFormat()
	{
		setItalic(_italic);
		setBold(_bold);
		setUnderline(_underline);
		setFontColor(_fontColor);
		setFontSize(_fontSize);
	}

	private final void removeListeners()
	{
		txtMessage.removeKeyListener(this);
		txtMessage.removeCaretListener(this);
	}
	/**
	 * Dispose the panel
	 */
	public void close()
	{
		Manager.Out("   DEBUG CHAT: Closing Chat Editor");

		removeListeners();
		chatListeners.clear();
	}

	/**
	 * Get font underline mode
	 * @return underline state
	 */
	public final boolean isUnderline()
	{
		return _underline;
	}
	/**
	 * Get font bold mode
	 * @return bold state
	 */
	public final boolean isBold()
	{
		return _bold;
	}

	/**
	 * Get font italic mode
	 * @return italic state
	 */
	public final boolean isItalic()
	{
		return _italic;
	}

	/**
	 * Set font underline mode
	 * @param underline underline flag
	 */
	public final void setUnderline(boolean underline)
	{
		EditorUtility.setTextUnderline(txtMessage, underline);
		_underline = underline;
	}

	/**
	 * Set font bold mode
	 * @param bold bold flag
	 */
	public final void setBold(boolean bold)
	{
		EditorUtility.setTextBold(txtMessage, bold);
		_bold = bold;
	}

	/**
	 * Set font italic mode
	 * @param italic italic flag
	 */
	public final void setItalic(boolean italic)
	{
		EditorUtility.setTextItalic(txtMessage, italic);
		_italic = italic;
	}

	/**
	 * Set font size
	 * @param size new size
	 */
	public final void setFontSize(int size)
	{
		EditorUtility.setFontSize(txtMessage, size);
		_fontSize = size;
	}

	/**
	 * Set font color
	 * @param color font color
	 */
	public final void setFontColor(Color color)
	{
		_fontColor = color;
		EditorUtility.setFontColor(txtMessage, color);
	}

	/**
	 * While the timer runs, a key press only restarts it with no event. So within one burst, only
	 * the first key press fires type 2.
	 */
	public void startTyping()
	{
		if (_typingTimer != null)
		{
			if (_typingTimer.isRunning())
			{
				_typingTimer.restart();
			}
			else
			{
				fireRoomEditorUIListeners(txtMessage, 2, null);
				_typingTimer.start();
			}
		}
	}
	/**
	 * Fires type 1 on every call, even when the timer is not running, such as after sendMessage.
	 */
	public final void stopTyping()
	{
		fireRoomEditorUIListeners( txtMessage,
							  1, null);
		_typingTimer.stop();
	}

	public  String getHtmlSource()
	{
		return EditorUtility.getHtmlDocumentText(txtMessage);
	}

	public void print()
	{
		iIMUtility.printDoc(_parentFrame, _parentFrame.getTitle(), txtMessage);
	}

	public final void viewSource()
	{
		EditorUtility.viewSource(EditorUtility.getHtmlDocumentText(txtMessage), chatBundle.getString("Source of compose panel"));
	}

	/**
	 * The callback of the timer if typingTimer has timedout.
	 */
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == _typingTimer)
		{
			stopTyping();
		}
	}
	javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane();
	javax.swing.JTextPane txtMessage = new JFixedTextPane();

	/**
	 * Only the body of the HTML is sent, as a type 0 event, and then the typing burst ends. The
	 * caret listener is removed during the reset so caretUpdate cannot save the empty document's
	 * attributes over the user's formatting. On JDK 1.5 a new default document is also installed
	 * before the saved format is reapplied.
	 */
	public void sendMessage()
	{
		String msg = HtmlUtility.getBody(EditorUtility.getHtmlDocumentText(txtMessage));
		fireRoomEditorUIListeners(txtMessage, 0, msg);
		stopTyping();
		Sound.play(3);

		txtMessage.removeCaretListener(this);
		resetTxtView();
		if (PlatformUtil.isJDK1_5()) {
        	AbstractDocument ad = (AbstractDocument) txtMessage.getEditorKit().createDefaultDocument();
        	txtMessage.setDocument(ad);
        	txtMessage.setText("");
		}
		restoreTxtFormat();
		txtMessage.requestFocus();
		txtMessage.addCaretListener(this);
		sendAction.setEnabled(false);
	}

	private void showInsufficientPrivilegeDialog()
	{
		String msg = otherChatBundle.getString("You_do_not_have_access_privilege_to_that");
		JOptionPane.showMessageDialog(_parentFrame, msg);

	}

	/**
	 * Ctrl+U clears the pane but keeps the formatting. Any key without Ctrl counts as typing.
	 */
	public void keyPressed(KeyEvent event)
	{
		event.getSource();
		int k = event.getKeyCode();

		listenToDocument();

		if (event.isControlDown())
		{
			if (k == KeyEvent.VK_U)
			{
				txtMessage.removeCaretListener(this);
				resetTxtView();
				restoreTxtFormat();

				txtMessage.addCaretListener(this);
			}
		}
		else
		{
			startTyping();
			// && binds tighter than ||, so this matches Backspace with the caret at 1 or Delete
			// with the caret at 0.
			if (k == KeyEvent.VK_BACK_SPACE && txtMessage.getCaretPosition() == 1 || k == KeyEvent.VK_DELETE && txtMessage.getCaretPosition() == 0)
			{
				txtMessage.removeCaretListener(this);
				try
				{
					// Moving the caret to 2 and back tests whether the document is long enough.
					// setCaretPosition throws IllegalArgumentException past the document length,
					// for example on a one-character document, and the catch then clears the pane
					// and disables sending.
					int pos = txtMessage.getCaretPosition();
					txtMessage.setCaretPosition(2);
					txtMessage.setCaretPosition(pos);
				}
				catch (Exception e)
				{
					resetTxtView();
					restoreTxtFormat();
					sendAction.setEnabled(false);

				}

				txtMessage.addCaretListener(this);
			}
		}
	}

	/** Registers mdl with the current document once: a registration made before is dropped first. */
	private void listenToDocument()
	{
		txtMessage.getDocument().removeDocumentListener(mdl);
		txtMessage.getDocument().addDocumentListener(mdl);
	}

	public void keyReleased(KeyEvent keyEvent)
	{
	}

	public void keyTyped(KeyEvent keyEvent)
	{
	}

	class SymMouse extends java.awt.event.MouseAdapter
	{
		public void mouseClicked(java.awt.event.MouseEvent event)
		{
		}
		/**
		 * The popup opens on release of the right button, or on the platform's popup trigger.
		 */
		public void mouseReleased(MouseEvent e)
		{
			if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger())
			{
				showPopup(e.getX(), e.getY());
			}

		}
	}

	public final void addRoomEditorUIListener(com.meltatra.im.client.swing.chat.bean.RoomEditorUIListener l)
	{
		if (!chatListeners.contains(l))
		{
			chatListeners.add(l);
		}
	}
	public final void removeRoomEditorUIListener(com.meltatra.im.client.swing.chat.bean.RoomEditorUIListener l)
	{
		if (chatListeners != null)
		{
			chatListeners.remove(l);

		}
	}
	/**
	 * One event object is built and passed to every listener in turn. An exception from a listener
	 * propagates to the caller and skips the listeners after it.
	 */
	public final void fireRoomEditorUIListeners(Object src,
												int type, String msg)
	{
		RoomEditorUIEvent event =
			 new RoomEditorUIEvent(src, type, msg);
		Iterator i = chatListeners.iterator();
		while (i.hasNext())
		{
			com.meltatra.im.client.swing.chat.bean.RoomEditorUIListener listener = (com.meltatra.im.client.swing.chat.bean.RoomEditorUIListener)
				i.next();
			listener.newRoomEditorEvent(event);
		}
	}

	/**
	 * Send is enabled when the document has non-blank text or the container reports an attachment.
	 * Example: a document of three spaces gives docLen 3 and textLen 0, so with no attachment it
	 * stays disabled.
	 */
	public void resetSendButton()
	{
		sendAction.setEnabled((docLen > 0 && textLen > 0) || !_container.isNotAttached());
	}
	public boolean isSendButtonEnabled()
	{
		return sendAction.isEnabled();
	}
       
      private boolean rightToLeftLocale = false;

	class SymAction implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();
			if (object == source)
			{
				EditorUtility.viewSource(
					EditorUtility.getHtmlDocumentText(txtMessage),
					chatBundle.getString("Source"));

			}
			else if (object == print)
			{
				iIMUtility.printDoc(_parentFrame, _parentFrame.getTitle(), txtMessage);
			}
		}
	}

	void RoomEditorViewBean_mouseClicked(java.awt.event.MouseEvent event)
	{
	}

	class SymPropertyChange implements java.beans.PropertyChangeListener
	{
		public void propertyChange(java.beans.PropertyChangeEvent event)
		{
			Object object = event.getSource();
			if (object == RoomEditorViewBean.this)
				RoomEditorViewBean_propertyChange(event);
		}
	}

	void RoomEditorViewBean_propertyChange(java.beans.PropertyChangeEvent event)
	{
	}

	/**
	 * mark != dot means text is selected, which is what enables Cut and Copy both in the popup and
	 * in the frame menus. Each caret move then fires a type 7 event.
	 */
	public void caretUpdate(CaretEvent e)
	{
		int mark = e.getMark();
		int dot = e.getDot();
		if (popup != null)
		{
			copyItem.setEnabled(mark != dot);
			cutItem.setEnabled(mark != dot);
		}
		_roomFrame.setCopyItemEnabled(mark != dot);
		_roomFrame.setCutItemEnabled(mark != dot);
		saveTxtFormat();
		fireRoomEditorUIListeners(e.getSource(), 7, null);
	}

	/**
	 * Inserts, removals and attribute changes all trigger the same length recomputation.
	 */
	protected class MessageDocumentListener implements DocumentListener
	{
		/**
		 * Gives notification that there was an insert into the document.
		 * The range given by the DocumentEvent bounds the freshly inserted region.
		 *
		 * @param e the document event
		 */
		public void insertUpdate(DocumentEvent e)
		{
			displayEditInfo(e);
		}

		/**
		 * Gives notification that a portion of the document has been removed.
		 * The range is given in terms of what the view last saw (that is, before
		 * updating sticky positions).
		 *
		 * @param e the document event
		 */
		public void removeUpdate(DocumentEvent e)
		{
			displayEditInfo(e);
		}

		/**
		* Gives notification that an attribute or set of attributes changed.
		 *
		 * @param e the document event
		 */
		public void changedUpdate(DocumentEvent e)
		{
			displayEditInfo(e);
		}

		/**
		 * getText(0, docLen) returns the document's whole plain text, which is then trimmed. If
		 * this throws, the exception is swallowed and the previous lengths and send state stay in
		 * place.
		 */
		private void displayEditInfo(DocumentEvent e)
		{
			Document document = e.getDocument();
			try
			{
			   docLen = document.getLength();
                         Segment text = new Segment();
                	 int offs = 0;
                	 text.setPartialReturn(true);
			 textLen = document.getText(0,  docLen).toString().trim().length();

				sendAction.setEnabled((docLen > 0 && textLen > 0) || !_container.isNotAttached());
			}
			catch (Exception e1)
			{
			}
		}

	}

  
}
