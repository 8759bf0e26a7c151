/*
 * Handles jabber:iq:register requests for a client session. A get returns one of three things: the
 * logged-in user's account state, an out-of-band registration URL, or the list of fields a new
 * account may fill. A set removes the logged-in user, changes their password, or creates a new
 * account in the realm. Settings read once in the static initializer decide whether in-band
 * registration is on, which URL is advertised and which directory attributes receive the submitted
 * values. The set branches only record an error type, condition and text, and a single step at the
 * end sends either an empty result or that error.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.service.util.StringUtility;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.x.core.RegisterQuery;
import org.jabberstudio.jso.x.info.OutOfBandExtension;

public class RegisterHandler extends AbstractHandler {

    //---------------------------------
    // nodes
    //---------------------------------
    private static NSI NSI_USERNAME = new NSI("username", null);
    /**
     * Element names with no namespace. The get reply builds the empty field elements it offers a
     * new account from these and NSI_USERNAME.
     */
    private static NSI NSI_EMAIL = new NSI("email", null);
    private static NSI NSI_FIRST = new NSI("first", null);
    private static NSI NSI_LAST = new NSI("last", null);
    private static NSI NSI_NAME = new NSI("name", null);
    private static NSI NSI_PASSWORD = new NSI("password", null);
    private static NSI NSI_REGISTERED = new NSI("registered", null);

    /**
     * Setting keys whose values name the directory attribute each registration field is stored
     * under.
     */
    private static final String nameAttrName = "iim_ldap.userdisplay";

    private static final String usernameAttrName = "iim_ldap.useruidattr";

    private static final String emailAttrName = "iim_ldap.usermailattr";

    private static final String passwordAttrName = "iim_ldap.userpasswordattr";

    private static final String firstAttrName = "iim_ldap.firstnameattr";

    private static final String lastAttrName = "iim_ldap.lastnameattr";

    /**
     * The resolved attribute names, trimmed. Being final, they are assigned exactly once, in the
     * static block below.
     */
    private static final String nameAttr;

    private static final String usernameAttr;

    private static final String emailAttr;

    private static final String passwordAttr;

    private static final String firstAttr;

    private static final String lastAttr;

    /**
     * Keys for the advertised out-of-band registration address and for the switch that turns
     * in-band registration on.
     */
    private static final String registerURLName = "iim.register.url";

    private static final String enableName = "iim.register.enable";

    /**
     * Stays null when the setting is absent or malformed, which makes an anonymous get fall
     * through to listing the form fields.
     */
    private static URL registerURL;

    /**
     * Off by default: unless the setting reads as true, every register packet is refused with
     * not-allowed.
     */
    private static boolean enabled = false;

    /**
     * Maps each register field name to its configured attribute, e.g. password to userpassword
     * when no setting overrides it.
     */
    private static HashMap _attributeNames = new HashMap();
    static {
        // Settings are read once, when the class loads; later changes to them are not seen here.
        ServerConfig sc = ServerConfig.getServerConfig();
        enabled = StringUtility.getBoolean(sc.getSetting(enableName, "false")
                .trim());
        try {
            String sRegisterURL = sc.getSetting(registerURLName, null);
            if (sRegisterURL != null) {
                // The value is trimmed so that surrounding whitespace in the setting does not make
                // the URL malformed.
                registerURL = new URL(sRegisterURL.trim());
            }
        } catch (MalformedURLException mue) {
            // A bad URL is only logged; with registerURL null, anonymous gets get the in-band form
            // instead.
            Log.warning("Malformed registration url.");
            registerURL = null;
        }
        // Each lookup has a default (cn, uid, mail, userpassword, givenname, sn), so an unset key
        // still yields an attribute name.
        nameAttr = sc.getSetting(nameAttrName, "cn").trim();
        usernameAttr = sc.getSetting(usernameAttrName, "uid").trim();
        emailAttr = sc.getSetting(emailAttrName, "mail").trim();
        passwordAttr = sc.getSetting(passwordAttrName, "userpassword").trim();
        firstAttr = sc.getSetting(firstAttrName, "givenname").trim();
        lastAttr = sc.getSetting(lastAttrName, "sn").trim();
        // The map keys match the element names of the register query.
        _attributeNames.put("name", nameAttr);
        _attributeNames.put("username", usernameAttr);
        _attributeNames.put("email", emailAttr);
        _attributeNames.put("password", passwordAttr);
        _attributeNames.put("first", firstAttr);
        _attributeNames.put("last", lastAttr);
    }

    //---------------------------------
    //      XPath
    //---------------------------------
    public static NSI NAME = new NSI("query", "jabber:iq:register");

    /** Creates a new instance of RegisterHandler */
    public RegisterHandler() {
    }

    /**
     * Every path sends exactly one reply: an error when registration is disabled or the type is
     * unknown, a result for get, and for set either a result or the error chosen by errorType.
     */
    public void process(StreamEndPoint sep, Packet packet) {
        // An endpoint that is not a ClientSession makes this cast throw ClassCastException.
        ClientSession session = (ClientSession) sep;
        // These stay null unless a set branch fails; errorType still null at the end means
        // success.
        String errorText = null;
        String errorCondition = null;
        PacketError.Type errorType = null;

        Log.debug("[Register] new search packet received.");

        StreamDataFactory sdf =  session.getDataFactory();
        List queryNodes = (List) packet.listElements(NAME);
        // Only the first register query child is used; a packet with none makes get(0) throw.
        RegisterQuery query = (RegisterQuery) queryNodes.get(0);//XXX do we allow multiple locator nodes??

        // The reply payload, which only the get branch fills and sends; set replies do not carry
        // it.
        RegisterQuery responseQuery = (RegisterQuery) sdf.createElementNode(
            RegisterQuery.NAME, RegisterQuery.class);

        // Checked before the packet type, so a disabled server answers gets and unknown types
        // alike with not-allowed.
        if(!enabled) {
            session.sendError(packet, PacketError.CANCEL, "not-allowed", "In-band registration not enabled");
            return;
        } else if(packet.getType().equals(InfoQuery.GET)) {
            // A logged-in session gets back its own username with registered set, and the password
            // is left out of the reply.
            if(session.getUser()!=null) {
                responseQuery.setUsername(session.getJID().getNode());
                responseQuery.setRegistered(true);
                responseQuery.setPassword(null);
            } else if(registerURL !=null) {
                OutOfBandExtension x = (OutOfBandExtension) sdf.createElementNode(
                    OutOfBandExtension.X_NAME,
                    OutOfBandExtension.class);
                x.setURL(registerURL);
                responseQuery.add(x);
            } else {
                Log.debug("[Register] get searchable attributes");
                //Returning supported attributes : username is always required!
                responseQuery.add(sdf.createElementNode(NSI_USERNAME,null));
                // The empty elements list the fields a set may carry; the set branch reads all
                // six.
                responseQuery.add(sdf.createElementNode(NSI_PASSWORD,null));
                responseQuery.add(sdf.createElementNode(NSI_NAME,null));
                responseQuery.add(sdf.createElementNode(NSI_FIRST,null));
                responseQuery.add(sdf.createElementNode(NSI_LAST,null));
                responseQuery.add(sdf.createElementNode(NSI_EMAIL,null));
            }
            session.sendResult(packet,responseQuery);
        } else if(packet.getType().equals(InfoQuery.SET)) {
            String pattern = null;
            boolean byUid = false;
            // Read for every set, but used only on the new-account path.
            String uid = query.getUsername();
            
            if(session.getUser()!=null) { //update or remove account
                // Removes the account of the session's own user, not any username named in the
                // query.
                if(query.isRemove()) { //remove!
                    try {
                        RealmManager.removeUser(session.getUser().getUID()); 
                    } catch(RealmException re) {
                        errorType = PacketError.CANCEL;
                        errorCondition = "internal-server-error";
                        errorText = re.getMessage();
                        Log.printStackTrace(re);
                    }
                } else { //update -- only supports password for now
                    // Only the password is changed, and any other fields in the query are ignored.
                    // A false return becomes not-allowed, while an exception becomes
                    // internal-server-error.
                    String password = query.getPassword();
                    try {
                        if(!RealmManager.changeUserPassword(session.getUser().getUID(), password)) {
                            errorType = PacketError.CANCEL;
                            errorCondition = "not-allowed";
                            errorText = "Password change could not be performed";                            
                        }
                    } catch(RealmException re) {
                        errorType = PacketError.CANCEL;
                        errorCondition = "internal-server-error";
                        errorText = re.getMessage();
                        Log.printStackTrace(re);
                    }
                }                
            } else { //must be a new account
                // Unregistering needs an authenticated session, hence the auth-type
                // registration-required error.
                if(query.isRemove()) {
                    errorType = PacketError.AUTH;
                    errorCondition = "registration-required";
                    errorText = "User should be authenticated first inorder to unregister";
                } else if((uid != null) && (uid.trim().length() > 0)) {
                    uid = uid.trim();
                    // The existence check uses the uid joined to the server's domain by
                    // appendDomainToAddress, whereas createUser below receives the bare uid.
                    String fqid = StringUtility.appendDomainToAddress(uid, NMS.getName());
                    try {                        
                        LocalUser u = RealmManager.getUser(fqid);
                        if(u!=null) {
                            errorType = PacketError.CANCEL;
                            // An existing account for that id yields a cancel-type conflict.
                            errorCondition = "conflict";
                            errorText = "username already taken";
                        } else {
                            HashMap attributes = new HashMap();
                            String password = query.getPassword();
                            String name = query.getFullName();
                            if(name != null) {
                                attributes.put(nameAttr, name);
                            } else {
                                // Display name and last name fall back to the uid, so both
                                // attributes are always stored. For example, a set carrying only
                                // username and password stores the uid under both nameAttr and
                                // lastAttr.
                                attributes.put(nameAttr, uid); //set it to uid
                            }
                            String first = query.getFirstName();
                            if(first != null) {
                                attributes.put(firstAttr, first);
                            }
                            String last = query.getLastName();
                            if(last != null) {
                                attributes.put(lastAttr, last);
                            } else {
                                attributes.put(lastAttr, uid); //set it to uid
                            }
                            String email = query.getEMail();
                            if(email != null) {
                                attributes.put(emailAttr, email);
                            }
                            // A null return means the realm refused the account, reported as a
                            // modify-type not-allowed error with no text.
                            u = RealmManager.createUser(uid, password, attributes);
                            if(u == null) {
                                errorType = PacketError.MODIFY;                                
                                errorCondition = "not-allowed";                                
                            }
                        }
                    } catch(RealmException re) {
                        errorType = PacketError.CANCEL;
                        errorCondition = "internal-server-error";
                        errorText = re.getMessage();
                        Log.printStackTrace(re);
                    }                    
                } else {
                    errorType = PacketError.CANCEL;                    
                    errorCondition = "bad-request";
                    errorText = "missing or more than one username element";
                }
            }
                        
            // A single reply covers every set path: an empty result on success, otherwise the
            // recorded error sent along with the received query.
            if(errorType == null) { //no error
                session.sendResult(packet);
            } else { //send error
                session.sendError(packet, errorType, errorCondition, errorText, null, null, query);                               
            }
        } else { //wrong type - send bad request
            // Only get and set reach the branches above; any other type is a bad request.
            session.sendError(packet, PacketError.CANCEL, "bad-request","IQ request types are set or get, period.");
        }
    }
}
