/*
 * Reads client preferences from a Properties object under the keys declared here. Each setting
 * falls back to a fixed default when the key is unset, when the Properties object is null, or, for
 * font size and colour, when the stored value cannot be parsed. Boolean settings pass their
 * default as a string through get and then through getBoolean.
 */
package com.meltatra.im.client.util;

import java.awt.Color;
import java.util.Properties;

/**
 * Reads the user's client preferences from the user's properties, each with its default when
 * it is not set.
 */
public final class iIMPropsUtil {

    public static final String SHOW_TRAY_ICON = "tray.icon";
    public static final String CHAT_TAB = "chat.tab";
    public static final String CALENDAR_REMINDER = "calendar.reminder";
    public static final String CHAT_ENTER_SEND = "chat.entersend";
    public static final String PARTICIPANT_LIST = "chat.participantlist";
    public static final String TOOLBAR_VISIBLE = "chat.toolbar";
    public static final String TIMESTAMP_VISIBLE = "chat.timestamp";
    public static final String CHAT_FONT_SIZE = "chat.fontsize";
    public static final String CHAT_FONT_COLOR = "chat.fontcolor";

    private iIMPropsUtil() {
    }

    public static boolean getShowTrayIcon(Properties p) {
        return getBoolean(p, SHOW_TRAY_ICON, true);
    }

    public static boolean getChatTab(Properties p) {
        return getBoolean(p, CHAT_TAB, true);
    }

    public static boolean getCalendarReminder(Properties p) {
        return getBoolean(p, CALENDAR_REMINDER, true);
    }

    public static boolean getChatEnterSend(Properties p) {
        return getBoolean(p, CHAT_ENTER_SEND, true);
    }

    public static boolean getParticipantList(Properties p) {
        return getBoolean(p, PARTICIPANT_LIST, true);
    }

    public static boolean getToolBarVisible(Properties p) {
        return getBoolean(p, TOOLBAR_VISIBLE, true);
    }

    /**
     * Unlike the other switches, timestamps default to hidden.
     */
    public static boolean getTimeStampVisible(Properties p) {
        return getBoolean(p, TIMESTAMP_VISIBLE, false);
    }

    public static int getChatFontSize(Properties p) {
        try {
            // A value that is set but not numeric, such as "big", gives 12 instead of an
            // exception.
            return Integer.parseInt(get(p, CHAT_FONT_SIZE, "12"));
        } catch (NumberFormatException e) {
            return 12;
        }
    }

    /**
     * The colour is kept as #rrggbb.
     */
    public static Color getChatFontColor(Properties p) {
        try {
            // Color.decode also accepts other integer forms such as 0x-prefixed or decimal values.
            // Text it cannot parse gives black.
            return Color.decode(get(p, CHAT_FONT_COLOR, "#000000"));
        } catch (NumberFormatException e) {
            return Color.black;
        }
    }

    private static String get(Properties p, String name, String defaultValue) {
        // A null Properties object is treated as holding nothing, so every getter answers its
        // default.
        return (p == null) ? defaultValue : p.getProperty(name, defaultValue);
    }

    private static boolean getBoolean(Properties p, String name, boolean defaultValue) {
        // Boolean.valueOf is true only for "true" in any letter case. A stored "yes" or "1"
        // therefore reads as false, even for settings whose default is true.
        return Boolean.valueOf(get(p, name, String.valueOf(defaultValue))).booleanValue();
    }
}
