package com.sun.im.service.util;

/**
 * Helpers for HTML text.
 */
public final class HtmlUtility {

    private HtmlUtility() {
    }

    /**
     * Escapes the characters HTML gives a meaning to, so s shows as written.
     */
    public static String escape(String s) {
        if (s == null) return null;
        StringBuffer b = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * The content of the body element of an HTML document, trimmed; a text without a body
     * element is returned whole.
     */
    public static String getBody(String html) {
        if (html == null) return null;
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body");
        if (start < 0) return html.trim();
        start = lower.indexOf('>', start);
        if (start < 0) return html.trim();
        int end = lower.lastIndexOf("</body>");
        if (end < start) end = html.length();
        return html.substring(start + 1, end).trim();
    }
}
