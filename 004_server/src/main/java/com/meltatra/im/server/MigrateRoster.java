package com.meltatra.im.server;

import java.util.Iterator;
import java.util.Properties;

/**
 * Moves rooms and news channels from the file store to LDAP when the LDAP container is first
 * made. storage.properties in the database directory names them: each key is the id of a room
 * (muc) or channel (pubsub) whose affiliations and configuration are then copied from
 * <db>/muc or <db>/pubsub.
 */
public class MigrateRoster {

    static void migrateMuc(LDAPGroupChatStorage to, Properties ids) {
        migrate(new FileGroupChatStorage("muc"), to, ids);
    }

    static void migratePubsub(LDAPGroupChatStorage to, Properties ids) {
        migrate(new FileGroupChatStorage("pubsub"), to, ids);
    }

    private static void migrate(FileGroupChatStorage from, LDAPGroupChatStorage to, Properties ids) {
        for (Iterator i = ids.keySet().iterator(); i.hasNext();) {
            String id = (String) i.next();
            try {
                if (!from.exists(id) || to.exists(id)) continue;
                to.create(id);
                String xml = from.loadAffiliations(id);
                if (xml != null) to.saveAffiliations(id, xml);
                xml = from.loadConfiguration(id);
                if (xml != null) to.saveConfiguration(id, xml);
                Log.info("[MigrateRoster] migrated " + id);
            } catch (Exception e) {
                Log.error("[MigrateRoster] cannot migrate " + id + ": " + e);
            }
        }
    }
}
