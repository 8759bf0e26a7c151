/*
 * Contract for a component the disco handler answers for: it fills disco info and items replies
 * and the legacy browse and agents elements, and it supplies its identity and feature namespaces.
 * Each fill or update method returns null on success, or the PacketError type the handler sends
 * back as an error.
 */
package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;

public interface Discoverable {


  public PacketError.Type fillInfo(DiscoInfoQuery query, JID jid, String node, StreamEndPoint session);
  public PacketError.Type fillItems(DiscoItemsQuery query, JID jid, String node, StreamEndPoint session);
  public PacketError.Type updateItems(DiscoItemsQuery query, JID jid, StreamEndPoint session);

  public String getName();
  public String getCategory();
  public String getType();
  public String[] getNamespaces();

  public PacketError.Type fillAgentInfo(StreamElement agentElement, StreamEndPoint session);

  public PacketError.Type fillBrowseInfo(JID jid, StreamElement query, StreamEndPoint session);

}
