/*
 * Processes presence stanzas for local and remote sessions: status updates, directed presence,
 * subscription requests and answers, unsubscriptions and probes. Who receives whose presence is
 * recorded by registering sessions, server links and news channels as listeners on users, and most
 * handlers add or remove such listeners after changing roster state through the shared
 * RosterHandler. Each handler validates the packet with session.validate before acting, works on
 * bare JIDs obtained through getID, and records the outcome in a monitor transaction when its
 * static factory exists. Errors are answered to the sender with sendError, mostly after being
 * logged.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.service.util.StringUtility;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamObject;
import org.jabberstudio.jso.x.core.RosterItem;
import org.xml.sax.SAXException;

/**
 * This class receives and processes presence updates, subscriptions
 * and probes.
 *
 */

public class PresenceHandler extends AbstractHandler 
{

	/**
	 * Element name with a null namespace, passed to createPacketNode for every Presence built in
	 * this class.
	 */
	static NSI NAME = new NSI("presence", null);

	/**
	 * Supplies news rosters and performs the roster subscription updates after subscribe,
	 * subscribed and unsubscribe.
	 */
	private RosterHandler rosterHandler;
	private NewsHandler newsHandler;

	/**
	 * Configuration key read once in the constructor; when true, same-domain subscription requests
	 * are approved without asking the contact.
	 */
	private static String autoSubscribeName = "iim_server.autosubscribe";
	private boolean bAutoSubscribe = false;


	// stats
	static MonitorTransactionFactory updateTranFactory = null;
	static MonitorTransactionFactory subscribeTranFactory = null;
	static MonitorTransactionFactory authorizeTranFactory = null;
	static MonitorTransactionFactory unsuTranFactory = null;
	static MonitorTransactionFactory probeTranFactory = null;

	static {
		// Without a monitor interface, all five factories stay null. If one lookup throws, the
		// factories assigned before it keep their values and the rest stay null. Every handler
		// checks for null before starting a transaction.
		MonitorInterface monitor = NMS.get().getMonitorInterface();
		if (monitor != null) {
			try {
				updateTranFactory = monitor.getTransactionFactory("presence");
				probeTranFactory = monitor
						.getTransactionFactory("presence-probe");

				subscribeTranFactory = monitor
						.getTransactionFactory("presence-subscribe");
				authorizeTranFactory = monitor
						.getTransactionFactory("presence-authorize");
				unsuTranFactory = monitor
						.getTransactionFactory("presence-unsubscribe");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The setting is parsed with StringUtility.getBoolean, and both its absence and an unparsable
	 * value give false.
	 */
	public PresenceHandler(RosterHandler rosterHandler,
			NewsHandler newsHandler) {
		this.rosterHandler = rosterHandler;
		this.newsHandler = newsHandler;

		ServerConfig sc = ServerConfig.getServerConfig();
		bAutoSubscribe = StringUtility.getBoolean(sc.getSetting(
				autoSubscribeName, "false"), false);
	}

	/**
	 * A directed presence (to set) is delivered straight to the addressed user when that user
	 * resolves. Otherwise the packet is treated as the sender's own presence update: updateLocal
	 * for local users, or, for remote users, reloading latent listeners on the first available
	 * presence and then storing the presence.
	 */
	protected void update(StreamEndPoint session, Packet packet, ClientPacketDispatcher dispatcher)
	{
		// a directed presence leaves at once: its from is stamped here, as updateLocal does for the rest
		if (packet.getTo() != null && !session.validate(packet))
			return;
		// Started only after the directed-presence validation, so a rejected packet records no
		// transaction.
		MonitorTransaction transaction = null;
		if (updateTranFactory != null)
			transaction = updateTranFactory.startTransaction();
		
		if (packet.getTo() != null)
		{
			try 
			{
				// If the target cannot be resolved (null or RealmException), control falls through
				// and the packet is processed below as an update of the sender's own presence.
				BaseUser bu = getUser(packet.getTo());
				if (bu != null) 
				{
					bu.send(packet, transaction);
					return;
				}
			}
			catch(StreamException se)
			{
				// A failed delivery ends handling here with the transaction marked as failed.
				Log.printStackTrace(se);
				if (transaction != null)
					transaction.stop(false);
				return;
			}
			catch(RealmException re)
			{
				Log.printStackTrace(re);
			}
		}

		// Any session whose user is not a LocalUser is handled as a remote user's session.
		if (session.getUser() instanceof LocalUser)
		{
			updateLocal(session, packet, (LocalUser)session.getUser(), dispatcher);
		}
		else
		{
			Log.debug("[Presence] received update from remote user: " + packet + " current presence=" + session.getPresence());
			
			try 
			{
				// Must run before updatePresence, because it compares the stored presence with the
				// incoming packet.
				if (isFirstAvailablePresence(session, packet))
				{
					Log.debug("[Presence] received first available presence from remote user: ");
					session.getUser().reloadLatentListeners(session);
				}
				session.updatePresence(packet);
			} 
			catch (Exception e) 
			{
				Log.printStackTrace(e);
			}
		}

		// Reached for both the local and the remote update paths; the directed-delivery path
		// returned earlier after handing the transaction to send.
		if (transaction != null)
			transaction.stop(true);
	}

	// called before updating session presence: true when the session
	// changes from unavailable (or no presence) to available
	private boolean isFirstAvailablePresence(StreamEndPoint session, Packet packet)
	{
		// Example: stored presence null and packet type available gives true; stored presence
		// unavailable and packet unavailable gives false; stored presence available gives false
		// for any packet.
		if ((session.getPresence() == null || Presence.UNAVAILABLE.equals(session.getPresence().getType())) && 
				!Presence.UNAVAILABLE.equals(packet.getType()))
		{
			Log.debug("[Presence] first available presence for " + session.getJID());
			return true;
		}
		else
		{
			return false;
		}
	}

	// called before updating session presence: true when the session
	// changes from available to unavailable
	private boolean isFirstUnavailablePresence(StreamEndPoint session, Packet packet)
	{
		// Example: stored presence available and packet unavailable gives true. With no stored
		// presence the result is false, so an unavailable packet from a session that never
		// announced itself triggers no cleanup.
		if ((session.getPresence() != null && !Presence.UNAVAILABLE.equals(session.getPresence().getType())) && 
				Presence.UNAVAILABLE.equals(packet.getType()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Both transition flags are computed before the presence is stored. On the first available
	 * presence, roster contacts are activated as listeners in both directions, remote home servers
	 * get the initial presence, news channels are subscribed and offline packets are flushed. On
	 * the first unavailable presence, those listeners are removed and group chats are left. Any
	 * other update only runs session.updatePresence here.
	 */
	protected void updateLocal(StreamEndPoint session, Packet packet, LocalUser user, ClientPacketDispatcher dispatcher)
	{
		String errorText = null;
		PacketError.Type errorType = null;

		Log.debug("[Presence] received update: " + packet);

		// update validates only directed packets, so broadcast updates are validated here.
		if (!session.validate(packet)) 
		{
			return;
		}

		// A refused user gets a not-allowed error, and the presence is neither stored nor
		// propagated.
		if (!IMPolicyManager.canPublishPresence(user))
		{
			session.sendError(packet, PacketError.CANCEL, "not-allowed", "not authorized to publish presence");
			return;
		}
		
		try 
		{
			// Computed before updatePresence; afterwards the stored presence already equals the
			// packet and both checks would be false.
			boolean firstAvailablePresence = isFirstAvailablePresence(session, packet);
			boolean firstUnavailablePresence = isFirstUnavailablePresence(session, packet);

			session.updatePresence(packet);
			
			if (firstAvailablePresence) 
			{
				// Non-client sessions always count as having requested the roster. The flag
				// controls only whether this session starts listening to contacts with
				// subscription to or both.
				boolean mustSendRoster = true;
				if (session instanceof ClientSession)
				{
					mustSendRoster = ((ClientSession) session).rosterRequested();
					Log.debug("[Presence] mustSendRoster=" + mustSendRoster);
				}

				// Each getRoster here is paired with releaseRoster right after; autoSubscribed
				// pairs it with saveRoster when it changes the roster.
				StreamElement roster = user.getRoster(session, false);
				user.releaseRoster();
				// May be null; both later news calls tolerate that.
				StreamElement newsRoster = rosterHandler.getNewsRoster(session.getUser(), session);

				if (roster != null) 
				{	
					// home servers of remote roster contacts; the initial
					// presence is sent directly to each of them
					
					LinkedList remoteServers = new LinkedList();
					for (Iterator i = roster.listElements().iterator(); i.hasNext();) 
					{
						StreamElement e = (StreamElement) i.next();
						// Items without a subscription attribute are skipped entirely; items whose
						// jid cannot be parsed are logged by the catch below.
						String uid = e.getAttributeValue("jid");
						String subs = e.getAttributeValue("subscription");

						if (subs != null) 
						{
							try 
							{
								JID jid = new JID(uid);

								if (XMPPComponent.get(jid) != null)
								{
									// it is for component, reply is not necessary
									continue;
								}

								BaseUser u = getUser(jid);

								//***********   S2S   ***********
								// we need find out who is u's home server
								if (u instanceof RemoteUser)
								{
									// Home servers are collected before the gateway and null
									// checks, and duplicates are rejected by contains, so each
									// remote server receives the initial presence only once.
									RemoteSession rs = ((RemoteUser)u).getHomeServer();
									if (!remoteServers.contains(rs))
									{
										remoteServers.add(rs);
									}
								}

								if (u != null)
								{
									// skip contacts reached through a gateway
									if (u.getSession() instanceof GatewayedEndPoint)
									{
										continue;
									}

									Log.debug("[Presence] activating roster entry: " + u.getUID());	

									// this session watches the contact's presence
									if (RosterItem.BOTH.equals(subs) || RosterItem.TO.equals(subs)) 
									{
										if (mustSendRoster) 
										{
											u.addListener(session);
										}
									}

									// no broadcasting is required if it is a remote user
									if (RosterItem.FROM.equals(subs) || RosterItem.BOTH.equals(subs)) 
									{
										// Only a local contact's available sessions are
										// registered; remote contacts receive updates through the
										// server link registered in the loop below.
										if (u instanceof LocalUser) 
										{
											for (Iterator iter = u.availableSessionsIterator();  iter.hasNext();) 
											{
												session.getUser().addListener((EndPointListener) iter.next());
											}
										}
									}
								} 
								else 
								{
									Log.debug("[Presence] cannot locate jid: " + uid + "");
								}
							} 
							catch (Exception re) 
							{
								Log.printStackTrace(re);
							}
						}
					}
					
					//*******  S2S  **************
					for (Iterator iter = remoteServers.iterator(); iter.hasNext();)
					{
						// The list holds the home servers returned by getHomeServer, and they are
						// used here as S2SSession links.
						S2SSession s2s = (S2SSession)iter.next();
						// send outward the initial presence packet to each server
						s2s.send(session, packet);
						// add it as the listener of local user so that it gets updates from us
						session.getUser().addListener(s2s);					
					}
				} 
				
				// Runs even when the roster is null, after the contact listeners have been set up.
				user.addListener(session);
				if (newsRoster != null) {
					addRemoveListenerNewsChannel(newsRoster, session, true);
				}
				// Offline packets are flushed only after the listeners are in place, and only on
				// the transition to available.
				user.sendOfflinePackets();

			} 
			else if (firstUnavailablePresence)	//user logout, first unavailable presence is received
			{
				Log.debug("[Presence] first unavailable presence received");
				// On logout, this session is removed as listener from every roster contact that
				// has a subscription attribute, whatever its value.
				StreamElement roster = user.getRoster(session, false);
				user.releaseRoster();
				StreamElement newsRoster = rosterHandler.getNewsRoster(session.getUser(), session);
				if (roster != null) 
				{
					for (Iterator i = roster.listElements().iterator(); i.hasNext();) 
					{
						StreamElement e = (StreamElement) i.next();
						String jid = e.getAttributeValue("jid");
						String subs = e.getAttributeValue("subscription");

						if (subs != null) 
						{	
							try 
							{
								BaseUser u = getUser(new JID(jid));
								if (u != null)
									u.removeListener(session);
							} 
							catch (Exception re) 
							{
								Log.printStackTrace(re);
							}
						}
					}
				}
				user.removeListener(session);
				
				// send unavailable presence to every groupchat room this 
				// user is in so that the user leaves them
				for (Iterator iter = session.clearGroupChats().iterator(); iter.hasNext();)
				{
					GroupChat gc = (GroupChat)iter.next();
					Presence p = (Presence)session.getDataFactory().
						createPacketNode(NAME, Presence.class);
					p.setType(Presence.UNAVAILABLE);
					p.setFrom(session.getJID());
					p.setTo(gc.getInRoomJID(session.getJID()));
					dispatcher.handle(session, p);
				}

				addRemoveListenerNewsChannel(newsRoster, session, false);
			}

		}
		catch (Exception se)
		{
			// Any failure after the policy check is reported as an internal-server-error with type
			// cancel; the presence may already have been stored by then.
			Log.printStackTrace(se);
			errorText = se.toString();
			errorType = PacketError.CANCEL;
		}

		if (errorType != null) 
		{
			session.sendError(packet, errorType, "internal-server-error", errorText);
		}
	}
	
	/**
	 * Sends a subscribe request, from the caller-supplied JID, for each roster item in the given
	 * domain (compared case-insensitively) with subscription both or to. Example: domain d, item
	 * a@d with subscription to gives one subscribe to a@d; subscription from gives none.
	 */
	public void sendInitialSubscriptions(StreamEndPoint session, LocalUser user, String domain, JID from) throws Exception
	{
		StreamDataFactory sdf = session.getDataFactory();
		StreamElement roster = user.getRoster(session, false);
		user.releaseRoster();
		
		if (roster != null) {
			for (Iterator i = roster.listElements().iterator(); i.hasNext();) {
				StreamElement e = (StreamElement) i.next();
				String sJID = e.getAttributeValue("jid");
				JID jid = null;
				// Items without a jid attribute leave jid null and are skipped by the check below.
				if (sJID != null)
					jid = new JID(sJID);
				String subs = e.getAttributeValue("subscription");
				if (jid != null
						&& domain.equalsIgnoreCase(jid.getDomain())
						&& subs != null
						&& (RosterItem.BOTH.equals(subs) || RosterItem.TO
								.equals(subs))) {

					Presence p = (Presence) sdf.createPacketNode(NAME,
							Presence.class);
					p.setType(Presence.SUBSCRIBE);

					p.setTo(jid);
					p.setFrom(from);
					session.send(p);
				}
			}
		}
	}

	/**
	 * Built with the global data factory rather than a session's. No to address is set; the caller
	 * must supply it.
	 */
	static Presence getUnavailable(JID from) throws StreamException {
		Presence p = (Presence) NMS.jso.getDataFactory().createPacketNode(NAME,
				Presence.class);
		p.setFrom(from);
		p.setType(Presence.UNAVAILABLE);
		return p;
	}

	/**
	 * When u has no available sessions, one unavailable presence from u's JID is sent. Otherwise
	 * one presence is sent per available session of u, carrying that session's full JID. Example:
	 * with two available sessions and one blocked by its privacy list, exactly one packet is sent.
	 */
	static void sendPresence(StreamEndPoint session, BaseUser u)
			throws StreamException {
		Iterator sessions = u.availableSessionsIterator();
		StreamDataFactory sdf = session.getDataFactory();
		if (!sessions.hasNext()) {
			Presence newp = (Presence) sdf.createPacketNode(NAME,
					Presence.class);
			newp.setType(Presence.UNAVAILABLE);
			newp.setTo(session.getJID());
			newp.setFrom(u.getJID());

			Log.debug("[Presence] relaying presence from " + u.getJID()
					+ " to " + session.getJID());

			session.send(newp);
			return;
		}
		while (sessions.hasNext()) {
			StreamEndPoint ep = (StreamEndPoint) sessions.next();
			Presence p = ep.getPresence();
			Presence newp;
			if (p != null) {
				// The clone keeps setTo and setFrom from altering the session's stored presence.
				newp = (Presence) ((StreamObject) p).clone();
			} else {
				newp = (Presence) sdf.createPacketNode(NAME,
						Presence.class);
				newp.setType(Presence.UNAVAILABLE);
			}
			newp.setTo(session.getJID());
			newp.setFrom(ep.getJID());
			
			// Privacy lists are checked only for local users; a blocked session is skipped, and
			// the others are still relayed.
			if (u instanceof LocalUser)
			{
				if (!PrivacyHandler.evaluate(newp, (LocalUser)u, ep.getActivePrivacyList(), false))
				{
					Log.debug("[PresenceHandler#updatePresence:" + u.getJID() + " ] privacy enforced" );
					continue;
				}
			}

			Log.debug("[Presence] relaying from " + u.getJID() + " to "
					+ session.getJID());

			session.send(newp);
		}
	}

	/**
	 * For a local subscriber, the roster is loaded for change (true), the contact is added if
	 * absent, and the roster is saved; otherwise it is released. A subscribed presence from the
	 * contact's bare JID is then synthesized and processed exactly as if the contact had approved.
	 */
	protected void autoSubscribed(StreamEndPoint session, JID subscriberJID,
			JID contactJID, BaseUser subscriber, BaseUser contact)
			throws Exception {
		if (subscriber instanceof LocalUser) {
			LocalUser lu = (LocalUser) subscriber;
			lu.getRoster(session, true);
			if (lu.getRosterItem(contact.getUID()) == null) {
				RosterItem item = (RosterItem) session.getDataFactory()
						.createElementNode(RosterHandler.ITEM_NAME,
								RosterItem.class);
				item.setAttributeValue("jid", contact.getUID());
				item.setDisplayName(contact.getDisplayName());
				// The item starts as none, before subscribedInternal calls
				// rosterHandler.updateSubscription for the pair.
				item.setSubscription(RosterItem.NONE);
				((LocalUser) subscriber).addRosterItem(contact.getUID(), item);
				lu.saveRoster();
			} else {
				lu.releaseRoster();
			}
		}

		Presence fake = (Presence) session.getDataFactory().createPacketNode(
				NAME,
				Presence.class);
		fake.setTo(subscriberJID);
		fake.setFrom(getID(contactJID));
		fake.setType(Presence.SUBSCRIBED);

		subscribedInternal(session, contact, subscriber, fake);
	}

	/**
	 * The contact must be a local user. The request is either auto-approved, forwarded to the
	 * contact for a decision when rosterHandler.ask is true (the requester must pass canWatch), or
	 * answered immediately with subscribed when ask is false.
	 */
	protected void subscribe(StreamEndPoint session, Packet packet) 
	{
		Log.debug("[Presence] subscribe received: " + packet);
		
		if (!session.validate(packet)) 
		{
			return;
		}

		MonitorTransaction transaction = null;
		if (subscribeTranFactory != null)
			transaction = subscribeTranFactory.startTransaction();

		String errorText = null;
		String errorCondition = "internal-server-error";
		PacketError.Type errorType = null;

		try 
		{
			session.getDataFactory();

			// The contact is looked up by the bare form of the to address.
			String contactUID = getID(packet.getTo()).toString();

			LocalUser u = RealmManager.getUser(contactUID);
			// Since u is declared LocalUser, this test is false only when no user was found.
			if (u instanceof LocalUser) 
			{
				JID senderJID = getID(session.getJID());
				LocalUser sender = RealmManager.getUser(senderJID.toString());
				
				Log.debug("[PresenceHandler] Sender is " + senderJID.toString());
				
				// Example: setting off, canManageRoster(u) false and the same domain leads to
				// auto-approval; from another domain the request goes through ask instead.
				if ((bAutoSubscribe || !IMPolicyManager.canManageRoster(u)) && session.getJID().getDomain().equalsIgnoreCase(u.getDomainName()))
				{
					autoSubscribed(session, session.getJID(), packet.getTo(), session.getUser(),  u);
				}
				else if (rosterHandler.ask(session, u)) 
				{
					// A sender who is not a local realm user (null) is not subject to the canWatch
					// check.
					if(sender==null || (sender!=null  && IMPolicyManager.canWatch(sender))) 
					{
						// The from is replaced with the bare JID, so the forwarded request names
						// the account rather than a resource.
						packet.setFrom(getID(senderJID));
						
						Log.debug("[Presence] relaying subscription from " + getID(session.getJID()) + " to " + u.getUID());

						if (u instanceof LocalUser)
						{
							// The stored request is deleted later by clearStoredSubscription, when
							// the contact approves or the requester unsubscribes.
							u.addStoredSubscription(session.getUser().getJID(), packet);
						}

						u.broadcast(packet);
					}
					else
					{
						// User is not authorized to access presence of other users 
						errorType = PacketError.AUTH;
						errorCondition = "not-authorized";
						errorText = "You are not authorized to access Presence information of other users";
					}
				}
				else 
				{
					// The incoming packet itself is rewritten into the subscribed reply and sent
					// back to the requesting session.
					packet.setTo(session.getJID());
					packet.setFrom(u.getJID());
					packet.setType(Presence.SUBSCRIBED);
					session.send(packet);

					clearStoredSubscription(u, session.getJID());

					u.addListener(session);
				}
			} 
			else 
			{
				errorType = PacketError.MODIFY;
				errorCondition = "item-not-found";
				errorText = contactUID + " not found";
			}
		}
		catch (RealmException re) 
		{
			errorText = re.getMessage();
			errorType = PacketError.CANCEL;

			errorCondition = "item-not-found";
			Log.printStackTrace(re);
		}
		catch(StreamException se)
		{
			errorText = se.getMessage();
			errorType = PacketError.CANCEL;
			Log.printStackTrace(se);
		}
		catch(Exception e)
		{
			errorText = e.getMessage();
			errorType = PacketError.CANCEL;
			Log.printStackTrace(e);
		}
			

		// Single exit point: any recorded error is sent and the transaction is marked as failed;
		// otherwise it is marked as succeeded.
		if (errorType != null) 
		{
			session.sendError(packet, errorType, errorCondition, errorText);
			if (transaction != null)
				transaction.stop(false);
		}
		else
		{
			if (transaction != null)
				transaction.stop(true);
		}
	}

	/**
	 * Sent by the contact to approve a request. The watcher named in to must be a local user, and
	 * from is replaced with the contact's user JID before delivery.
	 */
	protected void subscribed(StreamEndPoint session, Packet packet) {
		Log.debug("[Presence] subscribed received: " + packet);

		if (!session.validate(packet)) {
			return;
		}

		MonitorTransaction transaction = null;
		if (authorizeTranFactory != null)
			transaction = authorizeTranFactory.startTransaction();

		try {
			String watcherUID = getID(packet.getTo()).toString();
			LocalUser u = RealmManager.getUser(watcherUID);
			if (u != null) {
				packet.setFrom(session.getUser().getJID());

				subscribedInternal(session, session.getUser(), u, packet);

				if (transaction != null) {
					transaction.stop(true);
				}
			} else {
				session.sendError(packet, PacketError.MODIFY,
						"item-not-found", watcherUID + " not found.",
						transaction);
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
			session.sendError(packet, PacketError.MODIFY,
					"internal-server-error", e.toString(), transaction);
		}
	}

	/**
	 * The approved subscriber is resolved on the remote side through rs, from the packet's to
	 * address.
	 */
	protected void subscribedRemote(StreamEndPoint session, Packet packet,
			RemoteSession rs) {
		Log.debug("[Presence] subscribed received: " + packet);

		if (!session.validate(packet)) {
			return;
		}

		MonitorTransaction transaction = null;
		if (authorizeTranFactory != null)
			transaction = authorizeTranFactory.startTransaction();
		try {
			StreamEndPoint ep = rs.getEndPoint(packet.getTo());

			if (ep != null) {
				subscribedInternal(session, session.getUser(), ep.getUser(), packet);
				// the remote subscriber's sessions are on its own server: the link to it watches the contact
				if (rs instanceof EndPointListener)
					session.getUser().addListener((EndPointListener) rs);

				if (transaction != null)
					transaction.stop(true);
			} else {
				session.sendError(packet, PacketError.MODIFY,
						"item-not-found", packet.getTo() + " not found.",
						transaction);
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
			session.sendError(packet, PacketError.MODIFY,
					"internal-server-error", e.toString(), transaction);
		}
	}

	/**
	 * Only local users hold stored subscription requests; for other users this does nothing.
	 */
	private void clearStoredSubscription(BaseUser u, JID from) {
		if (u instanceof com.meltatra.im.server.LocalUser) {
			((LocalUser) u).deleteStoredSubscription(from);
		}
	}
	
	/**
	 * Order: clear the pending request, notify the subscriber, update both rosters using bare
	 * JIDs, then make every session of a local subscriber, not only available ones, a listener of
	 * the contact (a remote subscriber's link watches it instead: subscribedRemote).
	 */
	private void subscribedInternal(StreamEndPoint session, BaseUser contact, BaseUser subscriber, Packet packet) throws Exception 
	{
		// The subscriber's JID is the key under which subscribe stored the request, via the
		// requester's user JID.
		clearStoredSubscription(contact, subscriber.getJID());

		subscriber.broadcast(packet);

		// The subscriber's bare JID (to) comes first and the contact's (from) second; unsubscribe
		// passes from then to, because there the sender is the subscriber.
		rosterHandler.updateSubscription(getID(packet.getTo()), getID(packet.getFrom()), session, true);

		// every session of a local subscriber now watches the contact
		if (subscriber instanceof LocalUser)
		for (Iterator i = subscriber.sessionsIterator(); i.hasNext();) 
		{
			StreamEndPoint ep = (StreamEndPoint) i.next();

			contact.addListener(ep);
		}
	}

	/**
	 * The sender stops watching the contact. The roster is updated first, even when the contact is
	 * not local. A local contact then gets the request, the sender's own sessions get an
	 * unsubscribed echo, the stored request is cleared, and the sender's available sessions stop
	 * listening to the contact.
	 */
	protected void unsubscribe(StreamEndPoint session, Packet packet) 
	{
		if (!session.validate(packet)) 
		{
			return;
		}

		Log.debug("[Presence] unsubscribe received: " + packet);
		
		MonitorTransaction transaction = null;
		if (unsuTranFactory != null)
			transaction = unsuTranFactory.startTransaction();
		
		try 
		{
			StreamDataFactory sdf = session.getDataFactory();

			rosterHandler.updateSubscription(getID(packet.getFrom()), getID(packet.getTo()), session, false);
			
			String uid = getID(packet.getTo()).toString();

			LocalUser u = RealmManager.getUser(uid);
			if (u != null) 
			{
				u.broadcast(packet);


				Presence p = (Presence) sdf.createPacketNode(NAME, Presence.class);
				p.setTo(session.getJID());
				p.setFrom(getID(packet.getTo()));
				p.setType(Presence.UNSUBSCRIBED);
				// Broadcast to every session of the sender's own user, not only the one that sent
				// the request.
				session.getUser().broadcast(p);

				clearStoredSubscription(u, session.getJID());

				for (Iterator iter = session.getUser().availableSessionsIterator(); iter.hasNext();) 
				{
					u.removeListener((StreamEndPoint) iter.next());
				}

			}

			if ( transaction != null)
				transaction.stop(true);
		} 
		catch (Exception e) 
		{
			Log.printStackTrace(e);
			session.sendError(packet, PacketError.CANCEL, "internal-server-error", e.toString());
			if ( transaction != null)
				transaction.stop(false);
		}
	}


	/**
	 * The contact revokes a subscription. The subscriber must be a local realm user; the remote
	 * variant is unsubscribedRemote.
	 */
	protected void unsubscribed(StreamEndPoint session, Packet packet) {
		if (!session.validate(packet)) {
			return;
		}

		MonitorTransaction transaction = null;
		if (authorizeTranFactory != null)
			transaction = authorizeTranFactory.startTransaction();

		Log.debug("[Presence] unsubscribed received: " + packet);

		try {
			String subscriberUID = getID(packet.getTo()).toString();
			BaseUser u = RealmManager.getUser(subscriberUID);
			if (u != null) {
				unsubscribedInternal(session, packet, u);

				if (transaction != null)
					transaction.stop(true);
			} else {
				session.sendError(packet, PacketError.MODIFY,
						"item-not-found", subscriberUID + " not found.",
						transaction);
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
			session.sendError(packet, PacketError.MODIFY,
					"internal-server-error", e.toString(), transaction);
		}
	}

	/**
	 * Mirrors subscribedInternal: the packet is delivered, the subscription flag is cleared, and
	 * all of the subscriber's sessions, not only available ones, stop listening to the contact.
	 */
	protected void unsubscribedInternal(StreamEndPoint session, Packet packet, BaseUser subscriber) throws StreamException,
			SAXException, IOException, ParserConfigurationException,
			Exception {

		session.getDataFactory();

		subscriber.broadcast(packet);

		rosterHandler.updateSubscription(getID(packet.getTo()), 
				getID(packet.getFrom()), session,
				false);

		for (Iterator iter = subscriber.sessionsIterator(); iter.hasNext();) {
			session.getUser().removeListener((EndPointListener) iter.next());
		}
	}

	/**
	 * Like subscribedRemote, the subscriber's session is resolved through rs from the to address.
	 */
	protected void unsubscribedRemote(StreamEndPoint session, Packet packet,
			RemoteSession rs) {
		if (!session.validate(packet)) {
			return;
		}

		Log.debug("[Presence] unsubscribed received: " + packet);

		MonitorTransaction transaction = null;
		if (authorizeTranFactory != null)
			transaction = authorizeTranFactory.startTransaction();
		try {
			StreamEndPoint ep = rs.getEndPoint(packet.getTo());

			if (ep != null) {
				unsubscribedInternal(session, packet, ep.getUser());

				if (transaction != null)
					transaction.stop(true);
			} else {
				session.sendError(packet, PacketError.MODIFY,
						"item-not-found", packet.getTo() + " not found.",
						transaction);
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
			session.sendError(packet, PacketError.MODIFY,
					"internal-server-error", e.toString(), transaction);
		}
	}

	/**
	 * Answers with the stored presence of the addressed resource, or with an unavailable presence
	 * from the bare JID when that session or its presence is missing. The probe's ID is copied so
	 * the reply can be matched to it.
	 */
	protected void probe(StreamEndPoint session, Packet packet) 
	{

		if (!session.validate(packet)) 
		{
			return;
		}
		
		Log.debug("[Presence] probe received: " + packet);
		
		MonitorTransaction transaction = null;
		if ( probeTranFactory != null)
			transaction = probeTranFactory.startTransaction();

		StreamDataFactory sdf = session.getDataFactory();
		
		try 
		{
			String uid = getID(packet.getTo()).toString();

			LocalUser u = RealmManager.getUser(uid);
			if (u == null) 
			{
				session.sendError(packet, PacketError.MODIFY, "item-not-found",
						uid + " not found.");
				return;
			}

			StreamEndPoint ep = u.getSession(packet.getTo().getResource());
			
			Presence p;
			if (ep != null && ep.getPresence() != null) 
			{
				// A copy, so setting id, from and to leaves the stored presence unchanged.
				p = (Presence) ep.getPresence().copy();
				p.setFrom(ep.getJID());
			} 
			else 
			{
				p = (Presence) sdf.createPacketNode(NAME, Presence.class);
				p.setType(Presence.UNAVAILABLE);
				p.setFrom(u.getJID());
			}

			p.setID(packet.getID());
			p.setTo(session.getJID());
			// Privacy is evaluated only when a session was found; a blocked probe gets no reply at
			// all.
			if (ep != null && !PrivacyHandler.evaluate(p, u, ep.getActivePrivacyList(), false))
			{
				Log.debug("[PresenceHandler#updatePresence:" + u.getJID() + " ] privacy enforced" );
				if (transaction != null)
					transaction.stop(false);
				return;
			}

			session.send(p, transaction);
			
		}
		catch (RealmException re) 
		{
			Log.printStackTrace(re);
			if (transaction != null)
				transaction.stop(false);
		}
	}


	/**
	 * Example: a@d/r becomes a@d; a JID without a node, such as d or d/r, is returned unchanged;
	 * null stays null.
	 */
	private JID getID(JID jid) {
		if (jid == null)
			return null;

		if (jid.hasNode())
			return jid.toBareJID();
		else
			return jid;
	}


	/**
	 * Walks the entity elements under affiliations and, for each with subscription subscribed,
	 * maps the node name to a channel id with NewsHandler.encode using the session's domain, then
	 * adds or removes the session as a listener on that channel. Channels that are not loaded are
	 * only logged.
	 */
	private void addRemoveListenerNewsChannel(StreamElement newsRoster, StreamEndPoint session, boolean add) throws Exception
	{
		if (newsRoster == null) 
		{
			return;
		}

		StreamElement affiliationsElem = newsRoster.getFirstElement("affiliations");
		String domain = session.getJID().getDomain();
		for (Iterator i = affiliationsElem.listElements("entity").iterator(); i.hasNext();) {

			StreamElement e = (StreamElement) i.next();
			String nodeName = e.getAttributeValue("node");

			// Entities with any other subscription value are ignored.
			if (e.getAttributeValue("subscription").equals("subscribed")) {

				String nodeId = NewsHandler.encode(nodeName, domain);

				NewsChannel nc = newsHandler.getNewsChannel(session, nodeId);

				if (nc != null) 
				{
					Log.debug("Activating news subscription:[" + session.getJID() + "]" + " to " + nodeId);

					if (add)
						nc.addListener(session);
					else
						nc.removeListener(session);

				} 
				else
				{
					Log.debug("[NewsChannel: " + nodeId	+ "] does not exist or is not loaded during server initialization");
					Log.debug("[NewsChannel: " + nodeId + "] " + session
							.getJID() + " unable to subscribe");
				}
			} 
		}
	} 

}
