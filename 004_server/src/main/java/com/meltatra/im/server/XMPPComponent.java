/*
 * Keeps a static registry of XMPPComponentSession objects for external components, filled from
 * ServerConfig when the class is first initialized. The static block first picks the SSL or the
 * plain client port. If agents are enabled, it loads each comma-separated name in
 * iim_server.components unless that name is disabled. Otherwise it registers one default calendar
 * agent, but only when jms.providers is set. Sessions are stored under their JID string, and the
 * startup paths also store them under their basename or prefix. get resolves a JID by trying the
 * full JID, then the bare JID, then the domain.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.StringUtility;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JIDFormatException;

public class XMPPComponent
{
  protected static final String PASSWORD_OPTION = ".password";
  protected static final String JID_OPTION = ".jid";
  protected static final String NAME_OPTION = ".name";
  protected static final String CATEGORY_OPTION = ".category";
  protected static final String TYPE_OPTION = ".type";
  protected static final String NAMESPACE_OPTION = ".namespaces";
  protected static final String AUTOSUBSCRIBE_OPTION = ".autosubscribe";
  protected static final String COMPONENT_PASSWORD_OPTION = "iim_server.components.password";
  protected static final String COMPONENTS = "iim_server.components";
  public static final String DEFAULT_CALAGENT = "agent-calendar.";
  private static final String PARAM_PROVIDERS = "jms.providers";
  /**
   * Assigned in the static block before any component loads, because both the fallback JID and the
   * default agent JID end in its host name.
   */
  private static HostPort serverHostPort;

  protected static final String PREFIX_AGENT_NAME = "iim_agent.";
  protected static final String SUFFIX_ENABLE = "enable";
  protected static final String AGENT_ENABLE = "iim_agent.enable";
  static ServerConfig sc = ServerConfig.getServerConfig();
  public static final String GATEWAY = "gateway";
  
  public static XMPPComponentSession loadComponent(String basename) throws Exception
  {
    XMPPComponentSession s = null;
    // The global component password, or "" if it is missing, is the default that a per-component
    // basename.password setting overrides.
    String password = sc.getSetting(COMPONENT_PASSWORD_OPTION, "");
    
    password = sc.getSetting(basename + PASSWORD_OPTION, password);
    
    String sJID = sc.getSetting(basename+JID_OPTION, null);
    JID jid = null;
    // With no basename.jid setting, jid stays null, so nothing is registered and null is returned.
    if (sJID != null)
      try {
        jid = new JID(sJID);
      } catch(JIDFormatException jfe) {
        Log.debug("[XMPPComponent]: compJID is not in a valid jid format: " + sJID);
        // An unparsable JID falls back to the default calendar agent, so for a host name h the
        // component becomes agent-calendar.h.
        sJID = DEFAULT_CALAGENT+serverHostPort.getHostName();
        jid = new JID(sJID);
        Log.debug(
            "[XMPPComponent]: Falling back to default compJID: " + jid);
      }

    if (jid != null)
    {
      String name = sc.getSetting(basename+NAME_OPTION, "");
      String type = sc.getSetting(basename+TYPE_OPTION, null);
      String category = sc.getSetting(basename+CATEGORY_OPTION, null);
      // false is passed as the fallback for a missing autosubscribe setting.
      boolean autoSubscribe = StringUtility.getBoolean(sc.getSetting(basename+AUTOSUBSCRIBE_OPTION), false);
      s = new XMPPComponentSession(jid, password, name, type, category, autoSubscribe);
      // Stored under the JID string here; the static block also stores the same session under its
      // basename, so one session can sit under two keys.
      _components.put(jid.toString(), s);
      Log.info("[XMPPComponent:"+jid+"] loaded component "+basename);
    }
    return s;
  }

  public static XMPPComponentSession loadComponent(JID jid, String password)
  {
    XMPPComponentSession s = null;
    if (jid != null) {
      // An implied component has no name, type or category, and auto-subscribe is off.
      s = new XMPPComponentSession(jid, password, null, null, null, false);
      _components.put(jid.toString(), s);
      Log.info("[XMPPComponent:"+jid+"] loaded implied component");
    }
    return s;
  }
  
  /**
   * Must come before the static block: static initializers run in textual order, and the block's
   * loadComponent calls put into this table.
   */
  private static Hashtable _components = new Hashtable();
  static {
    
    // Boolean.valueOf is true only for "true" in any letter case, so any other value selects the
    // plain port.
    if (Boolean.valueOf(sc.getSetting("iim_server.usesslport", "false"))) {
      serverHostPort = new HostPort(sc.getSetting("iim_server.sslport"), NMS.DEFAULT_SSL_PORT);
    } else {
      serverHostPort = new HostPort(sc.getSetting("iim_server.port"), NMS.DEFAULT_NORMAL_PORT);
    }
    // The "false" default means that a missing setting takes the default-calendar-agent path.
    boolean agentEnabled = StringUtility.getBoolean(sc.getSetting(AGENT_ENABLE,"false").trim(), false) ;
    if (agentEnabled) { 
        String s = sc.getSetting(COMPONENTS);
        if (s != null)
        {
        StringTokenizer st = new StringTokenizer(s, ",");
        while (st.hasMoreTokens())
          {
            boolean componentEnabled = true ;
            String basename = st.nextToken().trim();
            // The per-component switch defaults to true, so a listed name such as cal is loaded
            // unless iim_agent.cal.enable is set to false.
            componentEnabled = StringUtility.getBoolean(sc.getSetting(PREFIX_AGENT_NAME + basename + "." + SUFFIX_ENABLE, "true").trim(), true) ;
            if (componentEnabled) {
                try
	               {
	                 Log.debug("Component baseName " + basename + "");
	                 XMPPComponentSession session = XMPPComponent.loadComponent(basename);
	                 if (session != null)
	                   {
	                     _components.put(basename, session);
	                   }
                 	}
                catch(Exception e)
	                {
	                  // A failure in one component is logged, and the loop moves on to the next
	                  // name.
	                  Log.printStackTrace(e);
	                }
                }
            }
        }
    } else  {
         initDefaultAgentCalendar(sc);
    }
    
    
  }
  private static void initDefaultAgentCalendar(ServerConfig sc)  {
      Log.debug("Initialize default agent_calendar");
      JID jid = null;
      String s = sc.getSetting(PARAM_PROVIDERS);
      // Only whether jms.providers is present matters; its value is not used.
      if(s != null) {
    	   Log.debug("[XMPPComponent#intiDefaultAgentCalendar] Found " + PARAM_PROVIDERS);
       	   jid = new JID(DEFAULT_CALAGENT+serverHostPort.getHostName());
	       Log.debug("[XMPPComponent#initDefaultAGentCalendar] Default agent_handler uid " + jid.toString() +"");
		   XMPPComponentSession session = XMPPComponent.loadComponent(jid, "");
		   if (session != null) {
		       // Also stored under the bare prefix agent-calendar., next to the JID key that
		       // loadComponent added.
		       _components.put(DEFAULT_CALAGENT, session);
		   }  
       } else {
    	    Log.debug("[XMPPComponent#initDefaultAgentCalendar] Not found " + PARAM_PROVIDERS + "");
       }  
 

  }
    
  public static XMPPComponentSession get(JID jid)
  {
    if (jid == null) return null;
    // For a@c/r the keys tried are "a@c/r", then "a@c", then "c", so a component registered under
    // its domain JID also catches packets for users at that domain.
    XMPPComponentSession s = (XMPPComponentSession)_components.get(jid.toString());
    if (s == null)
      s = (XMPPComponentSession)_components.get(jid.toBareJID().toString());
    if (s == null)
      s = (XMPPComponentSession)_components.get(jid.getDomain());
    return s;
  }

  /**
   * The server's client port, whose host name the default calendar agent's JID ends in.
   */
  static HostPort getServerHostPort()
  {
    return serverHostPort;
  }

}
