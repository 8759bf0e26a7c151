package com.meltatra.im.client.util;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.util.Locale;

/**
 * The component orientation of the default locale (right to left for Arabic, Hebrew, ...).
 */
public final class Orientation {

    private Orientation() {
    }

    public static ComponentOrientation get() {
        return ComponentOrientation.getOrientation(Locale.getDefault());
    }

    public static boolean isLeftToRight() {
        return get().isLeftToRight();
    }

    /**
     * Applies the orientation to c and everything it contains.
     */
    public static void apply(Component c) {
        c.applyComponentOrientation(get());
    }
}
