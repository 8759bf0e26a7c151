/*
 * Processes one incoming XMPP message stanza from a session. It validates the packet and starts a
 * monitoring transaction when a monitor service exists. It then resolves the recipient and applies
 * send and receive policy by message type. In-band byte stream messages go to the IBB handler, and
 * others may pass through the content converters. The message is then stamped with the sender's
 * JID and delivered, then archived, answered with AMP and, when undelivered, answered with an
 * offline event. The transaction is passed along to each step that sends or delivers, and is
 * stopped here with status 2 on the early exits for a missing or local recipient.
 */
package com.meltatra.im.server;

import com.sun.im.provider.MessageConverter;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.xmpp.XMPPMessage;

import java.util.Iterator;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.x.xdata.XDataForm;
import com.sun.im.service.xmpp.jso.iface.x.event.MessageEventExtension;

public class MessageHandler extends AbstractHandler {

	public static final String CHATSTATE_NAMESPACE = "http://jabber.org/protocol/chatstates";

	public final static NSI NSI_GONE = new NSI("gone", CHATSTATE_NAMESPACE);

	IBBHandler ibbHandler;

	/**
	 * Element name "message" with no namespace, used to build the offline event packet.
	 */
	static NSI NAME = new NSI("message", null);

    static MonitorService messageService = null;

	/**
	 * Cached result of loadClass for the Message class, filled on first use.
	 */
	static Class messageClass;

	static {
		// Without a monitor interface messageService stays null, and process then runs with a null
		// transaction.
		MonitorInterface monitor = NMS.get().getMonitorInterface();
		if (monitor != null) {
			//Get the message interface instance.
			messageService =
				monitor.getService(MonitorElementName.MESSAGE_SERVICE);
		}
	}

	public MessageHandler(IBBHandler ibbHandler) {
		this.ibbHandler = ibbHandler;
	}

	public void process(StreamEndPoint session, Packet packet) {
		Exception conversionException = null;
		JID recipientJID = packet.getTo();
		XMPPMessage message = null;

		if (!session.validate(packet))
			return;

        
        MonitorTransaction transaction = null;
        //Start monitoring this message.
        if (messageService != null){        
            transaction = messageService.createTransaction();
            transaction.start();
        }
        

		BaseUser recipient = null;
		try {
			// Lookup is by bare JID; a lookup failure is logged and handled the same as having no
			// recipient.
			if (recipientJID != null)
				recipient = getUser(bareJID(recipientJID));
		} catch (Exception e) {
			Log.error("Failed to lookup "
					+ recipientJID + " - " + e);
			Log.printStackTrace(e);
		}
		if (recipient == null) {
			if (Log.dbgon())
				Log.debug("[Message] recipient not specified");
			if(transaction != null) 
                transaction.stop(2);
			return;
		}

		// A message addressed to the server's own name is dropped.
		if (NMS.getName().equalsIgnoreCase(recipient.getUID())) {
			if (Log.dbgon())
				Log.debug("[Message] recipient=localhost - "
						+ "Dropping packet: ");
			if (transaction != null)
                transaction.stop(2);
			return;
		}

		BaseUser sender = session.getUser();

		boolean allowed = true;
		String reason = null;

		// A missing or normal type is checked as a poll when it carries a data form of type
		// "form", and as an alert when it has no form. Forms of other types pass unchecked. Chat
		// checks only the sender, and other types are not checked. Each check applies only to a
		// LocalUser.
		if (packet.getType() == null
				|| Message.NORMAL.equals(packet.getType())) {
			XDataForm form =
				(XDataForm) packet.getFirstElement(XDataForm.NAME);
			if (form != null) {
				if (XDataForm.FORM.equals(form.getType())) {
					if (sender instanceof LocalUser
							&& !IMPolicyManager.canPoll(sender)) {
						allowed = false;
						reason = "Not Authorized to send poll messages";
					} else if (recipient instanceof LocalUser
							&& !IMPolicyManager.canReceivePolls(recipient)) {
						allowed = false;
						reason = "Recipient not Authorized to recieve poll messages";
					}
				}
			} else {
				if (sender instanceof LocalUser
						&& !IMPolicyManager.canSendAlerts(sender)) {
					allowed = false;
					reason = "Not Authorized to send messages";
				} else if (recipient instanceof LocalUser
						&& !IMPolicyManager.canReceiveAlerts(recipient)) {
					allowed = false;
					reason = "Recipient not Authorized to recieve messages";
				}
			}
		} else if (Message.CHAT.equals(packet.getType())) {
			if (sender instanceof LocalUser
					&& !IMPolicyManager.canChat(sender)) {
				allowed = false;
				reason = "Recipient not Authorized to send chat messages";
			}
		}

		if (!allowed) {
			session.sendError(packet, PacketError.AUTH, "not-authorized",
					reason, transaction);
			return;
		}

		if (packet.getExtension("http://jabber.org/protocol/ibb") != null) {
			if (IMPolicyManager.canTransferFiles(session.getUser())) {
				ibbHandler.processMessage(session, packet, transaction);
				return;
			}
			session.sendError(packet, PacketError.AUTH, "not-authorized",
					"Not Authorized to transfer files", packet.getTo(),
					packet.getFrom(), null, transaction);
			return;
		}

		// When wrapping or conversion setup throws, the error is logged and delivery goes ahead
		// unconverted, leaving message null. A single converter failure aborts delivery instead.
		if (ContentFilters.conversionEnabled()
				&& !(packet.listElements("body").isEmpty())) {
			try {
				// perform conversion
				if (Log.dbgon())
					Log.debug("[Message] converting " + packet);
				message = getXMPPMessage(session, message, packet);
				for (Iterator i = ContentFilters.conversionIterator(); i
						.hasNext();) {
					try {
						((MessageConverter) i.next()).convert(message);
					} catch (Exception e) {
						abortDelivery(session, packet, e, transaction);
						return;
					} 
				}
				if (Log.dbgon())
					Log.debug("[Message] converted packet: " + packet);
			} catch (Exception e) {
				Log.printStackTrace(e);
			}
		}
		
		// stamp the JID
        	packet.setFrom(session.getJID());
		
        

		// The status packs the disposition in the low byte and the AMP action in the next byte:
		// 0x0201 gives disposition 1 and action 2.
		int status =
			deliver(session, packet, transaction, null, recipient);
		int disposition = (status & 0xFF);
		int action = (status & 0xFF00) >> 8;

		// Archives only when bit 0 of the disposition marks the message as delivered and the
		// session is not hosted on a peer.
		if (_archive.enabled() 
				&& !session.hostedOnPeer() 
				&& (disposition & 1) != 0) {
			ArchiveProviders.archiveMessage(session, packet, message);			
		}

		sendAMPResponse(action, packet, session);

		if (Log.dbgon())
			Log.debug("[Message] disposition = " + disposition);
		// check if message was delivered
		if ((disposition & 1) == 0) {
			// send MessageEventExtension if necessary
			MessageEventExtension ext =
				(MessageEventExtension) packet
						.getExtension("jabber:x:event");
			// An undelivered message whose sender asked for offline events gets a message back to
			// the sender. It reuses the packet's own extension, cleared down to the OFFLINE event
			// and the original message ID.
			if (ext != null
					&& ext.getEvents().contains(MessageEventExtension.OFFLINE)) {
				Message event =
					(Message) session.getDataFactory().createPacketNode(
						NAME,
						messageClass == null ? (messageClass =
							loadClass("org.jabberstudio.jso.Message"))
								: messageClass);
				event.setTo(session.getJID());
				ext.clearElements();
				ext.addEvent(MessageEventExtension.OFFLINE);
				ext.setMessageID(packet.getID());
				event.add(ext);
				session.send(event);
			}
		}
	}

	private XMPPMessage getXMPPMessage(StreamEndPoint session,
			XMPPMessage message, Packet packet) throws CollaborationException {
		if (message != null)
			return message;
		return new XMPPMessage(session.getDataFactory(), (Message) packet);
	}

	/**
	 * A missing class becomes a NoClassDefFoundError with the original cause, thrown unchecked
	 * through rethrow.
	 */
	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw (NoClassDefFoundError) new NoClassDefFoundError()
						.initCause(e);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows any throwable without declaring it; never returns normally.
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		// The cast to T is erased, so any Throwable, checked or not, propagates without a throws
		// clause; the return type lets callers write throw rethrow(t).
		throw (T) t;
	}
}
