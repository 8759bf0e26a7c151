// Stand-in for the outside XMPP stream library.
package net.outer_planes.jso;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jabberstudio.jso.ElementFactory;
import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.sasl.SASLAuthPacket;
import org.jabberstudio.jso.sasl.SASLFailurePacket;
import org.jabberstudio.jso.sasl.SASLMechanismsFeature;
import org.jabberstudio.jso.sasl.SASLPacket;
import org.jabberstudio.jso.x.core.AuthQuery;
import org.jabberstudio.jso.x.core.AuthStreamFeature;
import org.jabberstudio.jso.x.core.BindQuery;
import org.jabberstudio.jso.x.core.PrivacyItem;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.core.PrivacyQuery;
import org.jabberstudio.jso.x.core.RegisterQuery;
import org.jabberstudio.jso.x.core.RosterItem;
import org.jabberstudio.jso.x.core.RosterQuery;
import org.jabberstudio.jso.x.core.SessionQuery;
import org.jabberstudio.jso.x.disco.DiscoIdentity;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;
import org.jabberstudio.jso.x.info.OutOfBandExtension;
import org.jabberstudio.jso.x.info.VersionQuery;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;

/** The built-in typed elements: core stanzas, stream features and errors, SASL, x.core, disco, info, x:data. */
public class Nodes implements ElementFactory {
    public Map<NSI, Class<?>> getElementClasses() {
        Map<NSI, Class<?>> m = new LinkedHashMap<>();
        m.put(new NSI("message", null), MessageNode.class);
        m.put(new NSI("presence", null), PresenceNode.class);
        m.put(new NSI("iq", null), InfoQueryNode.class);
        m.put(new NSI("error", null), PacketErrorNode.class);
        m.put(StreamFeatureset.NAME, FeaturesNode.class);
        m.put(new NSI("error", DataFactoryImpl.STREAMS), StreamErrorNode.class);
        String sasl = SASLPacket.NAMESPACE;
        for (String n : new String[] {"success", "challenge", "response", "abort"}) m.put(new NSI(n, sasl), SASLNode.class);
        m.put(new NSI("auth", sasl), SASLAuthNode.class);
        m.put(SASLPacket.NAME_FAILURE, SASLFailureNode.class);
        m.put(SASLMechanismsFeature.NAME, MechanismsNode.class);
        m.put(BindQuery.NAME, BindNode.class);
        m.put(SessionQuery.NAME, SessionNode.class);
        m.put(new NSI("query", "jabber:iq:roster"), RosterQueryNode.class);
        m.put(new NSI("item", "jabber:iq:roster"), RosterItemNode.class);
        m.put(new NSI("query", "jabber:iq:privacy"), PrivacyQueryNode.class);
        m.put(new NSI("list", "jabber:iq:privacy"), PrivacyListNode.class);
        m.put(new NSI("item", "jabber:iq:privacy"), PrivacyItemNode.class);
        m.put(RegisterQuery.NAME, RegisterNode.class);
        m.put(new NSI("query", "jabber:iq:auth"), AuthQueryNode.class);
        m.put(AuthStreamFeature.NAME, AuthFeatureNode.class);
        m.put(DiscoInfoQuery.NAME, DiscoInfoNode.class);
        m.put(new NSI("identity", DiscoInfoQuery.NAME.getNamespaceURI()), DiscoIdentityNode.class);
        m.put(DiscoItemsQuery.NAME, DiscoItemsNode.class);
        m.put(VersionQuery.NAME, VersionNode.class);
        m.put(OutOfBandExtension.X_NAME, OutOfBandNode.class);
        m.put(XDataForm.NAME, XDataFormNode.class);
        m.put(new NSI("field", XDataForm.NAME.getNamespaceURI()), XDataFieldNode.class);
        return m;
    }

    // core

    public static class MessageNode extends PacketNode implements Message {}
    public static class PresenceNode extends PacketNode implements Presence {}
    public static class InfoQueryNode extends PacketNode implements InfoQuery {}
    public static class StreamErrorNode extends PacketNode implements StreamError {}

    public static class PacketErrorNode extends ElementNode implements PacketError {
        public void setText(String text) {
            clearElements("text");
            if (text != null) {
                ElementNode t = new ElementNode();
                t.init("text", DataFactoryImpl.STANZA_ERRORS, null);
                t.addText(text);
                add(t);
            }
        }
    }

    public static class FeaturesNode extends PacketNode implements StreamFeatureset {
        public void addElement(NSI name) { add(JSOImplementation.getInstance().getDataFactory().createElementNode(name)); }
        public void addElement(String localName) { addChild(new ElementNode(), localName); }
        public StreamElement getFeature(String uri) { return getFirstElement(null, uri); }
    }

    // SASL

    public static class SASLNode extends PacketNode implements SASLPacket {
        public Action getAction() {
            return pick(local.equals("auth") ? "authenticate" : local, AUTHENTICATE, CHALLENGE, RESPONSE, SUCCESS, FAILURE, ABORT);
        }

        public byte[] getData() {
            String s = normalizeTrimText();
            try {
                return s.equals("=") ? new byte[0] : Base64.getMimeDecoder().decode(s);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    public static class SASLAuthNode extends SASLNode implements SASLAuthPacket {
        public String getMechanismName() { return getAttributeValue("mechanism"); }
    }

    public static class SASLFailureNode extends SASLNode implements SASLFailurePacket {
        public void setCondition(String condition) {
            clearElements();
            addChild(new ElementNode(), condition);
        }
    }

    public static class MechanismsNode extends ElementNode implements SASLMechanismsFeature {
        public void addMechanismName(String mechanism) { addChild(new ElementNode(), "mechanism").addText(mechanism); }
    }

    // x.core

    public static class BindNode extends ElementNode implements BindQuery {
        public String getResource() { return childText("resource"); }
    }

    public static class SessionNode extends ElementNode implements SessionQuery {}

    public static class AuthFeatureNode extends ElementNode implements AuthStreamFeature {}

    public static class RosterQueryNode extends ElementNode implements RosterQuery {
        public RosterItem createItem(JID jid) {
            RosterItemNode i = addChild(new RosterItemNode(), "item");
            i.setAttributeValue("jid", jid.toString());
            return i;
        }
    }

    public static class RosterItemNode extends ElementNode implements RosterItem {
        public JID getJID() { return jidAttribute("jid"); }
        public String getDisplayName() { return getAttributeValue("name"); }
        public void setDisplayName(String name) { setAttributeValue("name", name); }
        /** NONE when the attribute is absent or unknown. */
        public SubscriptionType getSubscription() {
            SubscriptionType t = pick(getAttributeValue("subscription"), NONE, TO, FROM, BOTH, REMOVE);
            return t == null ? NONE : t;
        }
        public void setSubscription(SubscriptionType t) { setAttributeValue("subscription", t == null ? null : t.toString()); }
    }

    public static class PrivacyQueryNode extends ElementNode implements PrivacyQuery {
        private String name(String child) {
            StreamElement e = getFirstElement(child);
            return e == null ? null : e.getAttributeValue("name");
        }

        private void set(String child, String name) {
            clearElements(child);
            addChild(new ElementNode(), child).setAttributeValue("name", name);
        }

        public boolean hasActive() { return getFirstElement("active") != null; }
        public String getActive() { return name("active"); }
        public void setActive(String name) { set("active", name); }
        public boolean hasDefault() { return getFirstElement("default") != null; }
        /** The name of the default list, "" when there is none. */
        public String getDefault() {
            String n = name("default");
            return n == null ? "" : n;
        }
        public void setDefault(String name) { set("default", name); }
        public void removeDefault() { clearElements("default"); }
        public List listPrivacyLists() { return listElements("list"); }

        public PrivacyList getPrivacyList(String name) {
            for (Object o : listElements("list")) if (name != null && name.equals(((PrivacyList) o).getName())) return (PrivacyList) o;
            return null;
        }

        public PrivacyList addPrivacyList(String name) {
            PrivacyListNode l = addChild(new PrivacyListNode(), "list");
            l.setAttributeValue("name", name);
            return l;
        }
    }

    public static class PrivacyListNode extends ElementNode implements PrivacyList {
        public String getName() { return getAttributeValue("name"); }
        public List listItems() { return listElements("item"); }

        public PrivacyItem addItem(PrivacyItem.Action action) {
            PrivacyItemNode i = addChild(new PrivacyItemNode(), "item");
            i.setAttributeValue("action", action.toString());
            return i;
        }
    }

    public static class PrivacyItemNode extends ElementNode implements PrivacyItem {
        public Type getType() { return pick(getAttributeValue("type"), JID, GROUP, SUBSCRIPTION); }
        public void setType(Type type) { setAttributeValue("type", type == null ? null : type.toString()); }
        public Action getAction() { return pick(getAttributeValue("action"), ALLOW, DENY); }
        public String getValue() { return getAttributeValue("value"); }
        public void setValue(String value) { setAttributeValue("value", value); }

        public int getOrder() {
            try {
                return Integer.parseInt(getAttributeValue("order"));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public void setOrder(int order) { setAttributeValue("order", Integer.toString(order)); }
        public org.jabberstudio.jso.JID getJIDValue() { return jidAttribute("value"); }
        public String getGroupValue() { return getValue(); }
        public RosterItem.SubscriptionType getSubscriptionValue() {
            return pick(getValue(), RosterItem.NONE, RosterItem.TO, RosterItem.FROM, RosterItem.BOTH, RosterItem.REMOVE);
        }
        public boolean isAppliedToMessage() { return getFirstElement("message") != null; }
        public void setAppliedToMessage(boolean on) { setFlag("message", on); }
        public boolean isAppliedToIQ() { return getFirstElement("iq") != null; }
        public void setAppliedToIQ(boolean on) { setFlag("iq", on); }
        public boolean isAppliedToPresenceIn() { return getFirstElement("presence-in") != null; }
        public void setAppliedToPresenceIn(boolean on) { setFlag("presence-in", on); }
        public boolean isAppliedToPresenceOut() { return getFirstElement("presence-out") != null; }
        public void setAppliedToPresenceOut(boolean on) { setFlag("presence-out", on); }
    }

    public static class RegisterNode extends ElementNode implements RegisterQuery {
        public String getUsername() { return childText("username"); }
        public void setUsername(String username) { setChildText("username", username); }
        public String getPassword() { return childText("password"); }
        public void setPassword(String password) { setChildText("password", password); }
        public String getFullName() { return childText("name"); }
        public String getFirstName() { return childText("first"); }
        public String getLastName() { return childText("last"); }
        public String getEMail() { return childText("email"); }
        public boolean isRemove() { return getFirstElement("remove") != null; }
        public void setRegistered(boolean registered) { setFlag("registered", registered); }
    }

    public static class AuthQueryNode extends ElementNode implements AuthQuery {
        public String getUsername() { return childText("username"); }
        public void setPassword(String password) { setChildText("password", password); }
        public String getResource() { return childText("resource"); }
        public void setResource(String resource) { setChildText("resource", resource); }
        public String getField(String name) { return childText(name); }
    }

    // disco, info

    public static class DiscoInfoNode extends ElementNode implements DiscoInfoQuery {
        public String getNode() { return getAttributeValue("node"); }
        public void setNode(String node) { setAttributeValue("node", node); }

        public DiscoIdentity addIdentity(String category, String type, String name) {
            DiscoIdentityNode i = addChild(new DiscoIdentityNode(), "identity");
            i.setAttributeValue("category", category);
            i.setAttributeValue("type", type);
            i.setAttributeValue("name", name);
            return i;
        }

        public void addFeature(String var) { addChild(new ElementNode(), "feature").setAttributeValue("var", var); }
        public List listIdentities() { return listElements("identity"); }

        public Set getFeatures() {
            Set<String> s = new LinkedHashSet<>();
            for (Object o : listElements("feature")) s.add(((StreamElement) o).getAttributeValue("var"));
            return s;
        }
    }

    public static class DiscoIdentityNode extends ElementNode implements DiscoIdentity {
        public String getCategory() { return getAttributeValue("category"); }
        public String getType() { return getAttributeValue("type"); }
        public String getName() { return getAttributeValue("name"); }
    }

    public static class DiscoItemsNode extends ElementNode implements DiscoItemsQuery {
        public String getNode() { return getAttributeValue("node"); }

        public StreamElement addItem(JID jid, String node, String name) {
            ElementNode i = addChild(new ElementNode(), "item");
            i.setAttributeValue("jid", jid.toString());
            i.setAttributeValue("node", node);
            i.setAttributeValue("name", name);
            return i;
        }
    }

    public static class VersionNode extends ElementNode implements VersionQuery {
        public void setName(String name) { setChildText("name", name); }
        public void setVersion(String version) { setChildText("version", version); }
        public void setOS(String os) { setChildText("os", os); }
    }

    public static class OutOfBandNode extends ElementNode implements OutOfBandExtension {
        public void setURL(java.net.URL url) { setChildText("url", url == null ? null : url.toString()); }
    }

    // x:data

    public static class XDataFormNode extends ElementNode implements XDataForm {
        public Type getType() { return pick(getAttributeValue("type"), FORM); }
        public void setType(Type type) { setAttributeValue("type", type == null ? null : type.toString()); }

        public XDataField addField(String var, XDataField.Type type) {
            XDataFieldNode f = addChild(new XDataFieldNode(), "field");
            f.setAttributeValue("var", var);
            f.setAttributeValue("type", type == null ? null : type.toString());
            return f;
        }

        public String getFieldValue(String var) {
            for (Object o : listElements("field"))
                if (var.equals(((ElementNode) o).getAttributeValue("var"))) return ((ElementNode) o).childText("value");
            return null;
        }
    }

    public static class XDataFieldNode extends ElementNode implements XDataField {
        public void setLabel(String label) { setAttributeValue("label", label); }
        public void addValue(String value) { addChild(new ElementNode(), "value").addText(value); }
        public void addOption(String value) { addChild(new ElementNode(), "option").addChild(new ElementNode(), "value").addText(value); }

        public void setBooleanValue(boolean value) {
            clearElements("value");
            addValue(value ? "1" : "0");
        }
    }

    @SafeVarargs
    private static <T extends Token> T pick(String s, T... all) { return Token.pick(s, all); }
}
