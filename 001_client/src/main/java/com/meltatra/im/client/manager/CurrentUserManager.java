package com.meltatra.im.client.manager;

import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.util.StringUtility;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The <code>CurrentUserManager</code> class acts as a manager for current user's information.
 * It also reads the policies from the user's profile and populates them to <code>Manager</code>
 * class.
 */
public final class CurrentUserManager
    extends Manager
    implements PropertyChangeListener
{
	static SafeResourceBundle currentUserManagerBundle = new SafeResourceBundle("com.meltatra.im.client.manager.manager");

    
    /**
     * Each call registers another listener, so each change of user properties reloads them once
     * per call made.
     */
    public static void init()
    {
        UserPropsManager.addPropertyChangeListener(new CurrentUserManager());
    }    
    
    
    /**
     * Initialize the user policies table.
     * @param thePolicyPairs array of policies with each entry being a pair: policy name and 
     * the name of the profile attribute holding its value.
     */
    public static void initPolicyAttributes(String thePolicyPairs[][]) 
    {
	// Column 0 is the policy name and column 1 the profile attribute; a repeated policy name keeps
	// the last row. Each row needs two entries, and Hashtable throws NullPointerException on a
	// null name or attribute.
	for (int i = 0; i < thePolicyPairs.length; i++) {
	    policyAttributes.put(thePolicyPairs[i][0], thePolicyPairs[i][1]);
	}
    }
    
    /**
     * Carries one policy name into aValueHasBeenAssignedTo and the parsed boolean back out.
     */
    private static final class attributeAndValueAssigned
    {
	String attribute;
    boolean valueAssigned=false;
	
	void setAttribute(String ma)
	{
	    attribute=ma;
	}

	String getAttribute()
	{
	    return(attribute);
	}
	
	attributeAndValueAssigned(){}
	
	void setValue(boolean value)
	{
	    valueAssigned=value;
	}

	boolean getValue()
	{
	    return(valueAssigned);
	}
    }

    // See if there exists an associated value in the type of request specified
    // in "thePair" argument. Return with thePair value be assigned properly 
    // according to the value returned.
    static final boolean aValueHasBeenAssignedTo(attributeAndValueAssigned thePair)
    {
        // Returns true only when the policy is mapped, the profile holds a value, and
        // StringUtility.getBoolean parses it without throwing. A parse failure is swallowed and
        // counts as no value.
        boolean validAssignment=false;
        boolean theValueAssigned=false;

	String attr = (String)policyAttributes.get(thePair.getAttribute());
	if (attr != null) {
	    String val = getAttribute(attr);
	    if (val !=null )
	    {
		try
		{
		    Manager.Out(attr+"="+val);
		    theValueAssigned=StringUtility.getBoolean(val);
		    validAssignment=true;
		}
		catch(Exception e)	
		{}
	    }
	    else
		Manager.Out("config.me.getAttribute("+attr+") returned null");
	}
	else 
	    Manager.Out("policyAttributes.get("+thePair.getAttribute()+") returned null");
	// Always written, and false when nothing valid was found, so the value from the previous
	// policy never carries into this one.
	thePair.setValue(theValueAssigned);
        return(validAssignment);
    }

    protected static void readPolicy()
    {
	// One holder is reused for every policy below. Each step assigns its Manager flag only when a
	// valid value was found; otherwise the flag keeps the value it already had.
	attributeAndValueAssigned thePair = new attributeAndValueAssigned();
	// must be able to deal with a policy to show alert only.
	thePair.setAttribute("allow_alert_only.bool");
        if(aValueHasBeenAssignedTo(thePair))
	    	Manager.ALLOW_ALERT_ONLY = (thePair.getValue());

        // must be able to deal with a policy to forbid file transfer
	    thePair.setAttribute("allow_file_transfer.bool");
        if(aValueHasBeenAssignedTo(thePair))
		{
			// With &=, this policy can only turn attachments off. A false already in
			// ALLOW_ATTACHMENTS stays false even when the profile says true.
			Manager.ALLOW_ATTACHMENTS &= (thePair.getValue());
		}
	    
        // read policy of moderated feature
        thePair.setAttribute("enable_moderator.bool");
        if(aValueHasBeenAssignedTo(thePair))
		{
			Manager.MODERATED_FEATURE = (thePair.getValue());
		}

        //read policy of presence publish
        thePair.setAttribute("allow_presence_publish.bool");
        if(aValueHasBeenAssignedTo(thePair))
        {
            Manager.ALLOW_PRESENCE_PUBLISH = (thePair.getValue());
        }
        Manager.Out("ALLOW_PRESENCE_PUBLISH: "+ALLOW_PRESENCE_PUBLISH);
        
        //read policy of presence access
        thePair.setAttribute("allow_presence_access.bool");
        if(aValueHasBeenAssignedTo(thePair))
        {
            Manager.ALLOW_PRESENCE_ACCESS = (thePair.getValue());
        }
        Out("ALLOW_PRESENCE_ACCESS: "+ALLOW_PRESENCE_ACCESS);
        
        // must be able to deal with a policy to forbid settings changes.
        thePair.setAttribute("allow_settings_changes.bool");
        if(aValueHasBeenAssignedTo(thePair))
            Manager.ALLOW_SETTINGS_CHANGES = (thePair.getValue());
        
	    // must be able to dealwith a policy to forbid chat.
	    thePair.setAttribute("allow_chat.bool");
	    if(aValueHasBeenAssignedTo(thePair))
	    	Manager.ALLOW_CHAT = (thePair.getValue());
	    Out("ALLOW_CHAT: "+ALLOW_CHAT);
	    
	    // must be able to deal with a policy to forbid invite.
	    thePair.setAttribute("allow_invite_others.bool");
        if(aValueHasBeenAssignedTo(thePair))
		{
            Manager.ALLOW_INVITE_OTHERS = (thePair.getValue());
		}

        // must be able to deal with a policy to forbid room access.
		// If ALLOW_SETTINGS_CHANGES is off, it will also be off.
        thePair.setAttribute("allow_room_access.bool");
        if(aValueHasBeenAssignedTo(thePair))
		{
	
			// Relies on ALLOW_SETTINGS_CHANGES being read above, so that policy must stay earlier.
			// The override applies only when a room access value is present; without one,
			// ALLOW_ROOM_ACCESS keeps its previous value.
			if (!Manager.ALLOW_SETTINGS_CHANGES)
				Manager.ALLOW_ROOM_ACCESS = false;
			else
            	Manager.ALLOW_ROOM_ACCESS = (thePair.getValue());
		}
		Out("ALLOW_ROOM_ACCESS: "+ALLOW_ROOM_ACCESS);
		
		// must be able to deal with a policy to forbid room management
		// If ALLOW_SETTINGS_CHANGES is off, it will also be off.
        thePair.setAttribute("allow_room_management.bool");
        if(aValueHasBeenAssignedTo(thePair))
		{
			// Same rule as room access: it depends on ALLOW_SETTINGS_CHANGES read above and
			// applies only when this policy has a value.
			if (!Manager.ALLOW_SETTINGS_CHANGES)
				Manager.ALLOW_ROOM_MANAGEMENT = false;
			else
            	Manager.ALLOW_ROOM_MANAGEMENT = (thePair.getValue());
		}
        Out("ALLOW_ROOM_MANAGEMENT: "+ALLOW_ROOM_MANAGEMENT);
         
        // must be able to deal with a policy to forbid moderator.
        thePair.setAttribute("allow_moderate.bool");
        if(aValueHasBeenAssignedTo(thePair))
            Manager.ALLOW_MODERATE = (thePair.getValue());


        // must be able to deal with a policy to forbid recieving polls from anyone
        thePair.setAttribute("allow_receive_polls.bool");
        if(aValueHasBeenAssignedTo(thePair))
            Manager.ALLOW_RECEIVE_POLLS = (thePair.getValue());


        // must be able to deal with a policy to forbid sending alerts.
	    thePair.setAttribute("allow_send_alerts.bool");
        if(aValueHasBeenAssignedTo(thePair))
		{
		    Manager.ALLOW_SEND_ALERTS = (thePair.getValue());
		}

        // must be able to deal with a policy to forbid recieving alerts.
	    thePair.setAttribute("allow_receive_alerts.bool");
        if(aValueHasBeenAssignedTo(thePair))
	    	Manager.ALLOW_RECEIVE_ALERTS = (thePair.getValue());
	    

        // must be able to deal with a policy to forbid news access.
	    thePair.setAttribute("allow_news_access.bool");
        if(aValueHasBeenAssignedTo(thePair))
            Manager.ALLOW_NEWS_ACCESS = (thePair.getValue());
             
        // must be able to deal with a policy to forbid news mgt.
	    thePair.setAttribute("allow_news_management.bool");
        if(aValueHasBeenAssignedTo(thePair))
		{
	      	Manager.ALLOW_NEWS_MANAGEMENT = (thePair.getValue());

		}
		Out("ALLOW_NEWS_MANAGEMENT: "+ALLOW_NEWS_MANAGEMENT);
	    
        // must be able to deal with a policy to forbid polls.
	    thePair.setAttribute("allow_polls.bool");
        if(aValueHasBeenAssignedTo(thePair))
            Manager.ALLOW_POLLS = (thePair.getValue());
	    
        // must be able to deal with a policy to forbid contact mgt.
	    thePair.setAttribute("allow_contact_management.bool");
        if(aValueHasBeenAssignedTo(thePair))
            Manager.ALLOW_CONTACT_MANAGEMENT = (thePair.getValue());

		// must be able to deal with a policy to forbid presence changes.
	    thePair.setAttribute("allow_presence_changes.bool");

        if(aValueHasBeenAssignedTo(thePair))         
			Manager.ALLOW_PRESENCE_CHANGES = (thePair.getValue());

		// getting whether the server's archive is enabled
		thePair.setAttribute("enable_archive.bool");
		if(aValueHasBeenAssignedTo(thePair))
	    	Manager.SERVER_ARCHIVE_ENABLED = (thePair.getValue());
			
	// getting whether the server's email archive is enabled
		thePair.setAttribute("enable_email_archive.bool");
		if(aValueHasBeenAssignedTo(thePair))
	    	Manager.SERVER_EMAIL_ARCHIVE_ENABLED = (thePair.getValue());
			
        // read in the flavor policy value
        String attr = (String)policyAttributes.get("flavor.token");
		// The flavor value is passed to initFlavor as read, not parsed as a boolean; an unmapped
		// or absent flavor leaves the flavor untouched.
		if (attr != null) 
		{
		    String val = getAttribute(attr);
		    if (val !=null )
		    {
    			Manager.Out("flavor policy read: "+attr+"="+val);
    			Manager.initFlavor(val);
		    }
		}
        // Do a secondary scan for logical interdependanacies
        // If the translation from logical to physical is not valid,
        // the physical value is disabled.
        
        // these policies are dependent on ALLOW_PRESENCE access
        if ( !Manager.ALLOW_PRESENCE_ACCESS )
        {
	        // This pass must run after chat, alerts and polls are read, since it overrides
	        // whatever those policies set.
	        Manager.ALLOW_CHAT = false;
	        Manager.ALLOW_SEND_ALERTS = false;
	        Manager.ALLOW_POLLS = false;
        }
    }
         
    /**
     * Retrieve the current user's (currently logged in user) IM preferences which include information
     * about the user's IM preferences set up in Client Configuration. 
     * @return properties which store user's IM preferences.
     */
    public static final java.util.Properties getCurrentUserProperties ()
    {
        // Returns the stored Properties object itself, so changes made by the caller affect the
        // shared settings.
        return userSettings; 
    }
    
    
    /**
     * Set the user's IM preferences.
     * @param p properties which store the user's IM preferences.
     */
    public static final void setCurrentUserProperties ( Properties p )
    {
        // Stores the reference given; propertyChange replaces it on each user property change.
        userSettings = p; 
    }
    
    
    /**
     * Retrieve current user's (currently logged in user) server.
     * @return domain name of the current user's server. 
     */
    public static final String getCurrentUserServer ()
    {
        if ( _session == null )
            return null; 
        
        try
        {
            return _session.getPrincipal().getDomainName(); 
        }
        catch ( CollaborationException e )
        {
            Out("Exception: "+e);
        }
        
        return null;
    }


    /** 
     * Retrieves the current principal's contact entry from the personal store. The
     * returned entry can be used to interogate the user's friendly name, contact entries, 
     * etc.
     * @return current principal's contact entry.
     */
    public static final PersonalContact getCurrentUser ()
    {
        if ( _session == null )
            return null; 
        
        try
        {
            // The contact entry is looked up under the type "contact" by the current user ID.
            return (PersonalContact)_personalStoreSession.getEntry ( "contact", getCurrentUserID() ); 
        }
        catch ( CollaborationException e )
        {
            Out("Exception: "+e );
            e.printStackTrace();
        }
            
        return null;
    }
    
    
    /**
     * Retrieves the session's principal for current user -- the user principal used to log in to
     * the session service. 
     * @return currently logged on user's session principal.
     */    
    public static final CollaborationPrincipal getCurrentPrincipal ()
    {
        if ( _session == null )
            return null; 
        
        try
        {
            return _session.getPrincipal();
        }
        catch ( CollaborationException e )
        {
            Out("Exception: "+e );
        }
        
        return null;
    }
    
    
    /**
     * Retrieves the personal store profile for current session's principal. 
     * @return the logged on user's profile.
     */    
    public static final PersonalProfile getCurrentProfile ()
    {
        if ( _session == null )
            return null; 

        try
        {
            return _personalStoreSession.getProfile();
        }
        catch ( CollaborationException e )
        {
            Out("Exception: "+e );
        }
    
        return null;
    }
    
    
    /**
     * Retrieve the information in the user's profile about this particular attribute("firstname", etc).
     * @param name the name of the Personal Profile attribute.
     * @return first attribute corresponding to that attr 
     */    
    public static final String getAttribute ( String name )
    {
        
        PersonalProfile p = getCurrentProfile();
        
        if ( p == null )
            return null; 

        // Only the first value of a multi-valued attribute is returned; no session or no profile
        // gives null.
        return StringUtility.getFirstAttr(p.getProperty(name));
    }


    /**
     * Retrieve the user ID of the user who is logged into this IM client session.
     * @return uid of currently logged on user.
     */    
    public static final String getCurrentUserID ()
    {
        if ( _session == null )
            return null;
            
        return getCurrentPrincipal().getUID();
    }
    
    
    /**
     * Retrieve the Display Name of the user who is logged into this IM client session.
     * @return current user's display name.
     */    
    public static final String getCurrentUserDisplayName ()
    {
        if ( _session == null )
            return null; 
        
        return getCurrentPrincipal().getDisplayName();
    }

    
    /**
     * Compare a user ID with the user ID of the currently logged-in user.
     * @param s user ID to compare.
     * @return true if both are the same identities.
     */    
    public static final boolean isCurrentUserID ( String s )
    {
        // The comparison ignores case, and a null argument gives false.
        String id = getCurrentUserID();
        return id != null && id.equalsIgnoreCase(s);
    }
    
    
    /**
     * Get the current user's UID followed by "/" and the configured net resource.
     */
    public static final String getCurrUsrUIDWithResource()
    {
        // get the current user's UID first
        String strUsrUIDWithResouce = 
            getCurrentUserID() +
            "/" + 
            Manager.NetLertProperties.get ( "net.resource" );
        
        // For example, UID "alice" and net.resource "desk" give "alice/desk"; string concatenation
        // turns a missing resource into "alice/null".
        return strUsrUIDWithResouce;
    }
    
    public void propertyChange ( PropertyChangeEvent evt )
    {
        // The event contents are ignored; any change reloads the whole property set for the
        // current user.
        setCurrentUserProperties(UserPropsManager.loadUserProperties(getCurrentUserID()));
    }

    /**
     * Filled by initPolicyAttributes and read by readPolicy; a policy with no entry here is never
     * applied.
     */
    private static Hashtable policyAttributes = new Hashtable(); // policy name -> profile attribute name
}
