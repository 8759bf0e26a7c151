package com.meltatra.im.client.manager;

import com.meltatra.im.client.swing.SwingImageManager;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerConferenceContainer;
import com.sun.im.desktop.MessengerEventListener;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;

/**
 * The plug-in beans: the launch parameters mbean.chat and mbean.conference name their classes
 * (separated by commas) for chat and conference windows; CLASS.label and CLASS.icon give a
 * bean's button its label and icon. The client's own beans (CLIENT_BEANS: the calendar
 * reminders) are always loaded. Each bean is made and started (init) once, when the messenger
 * starts (init).
 */
public class MBeanManager {

    public static final String CLIENT_BEANS = "com.meltatra.im.client.swing.calendar.CalendarBean";

    private static Map _beans = new HashMap();
    private static List _records = new ArrayList();

    /**
     * Makes and starts the client's own beans and those of both lists; the messenger (its
     * MessengerAppContext) runs.
     */
    public static void init() {
        load(CLIENT_BEANS);
        getBeans("mbean.chat");
        getBeans("mbean.conference");
    }

    /**
     * The beans listed under key, or null when there are none.
     */
    public static List getBeans(String key) {
        String names = Manager.NetLertProperties.getProperty(key);
        if (names == null || names.trim().length() == 0) {
            return null;
        }
        return load(names);
    }

    /**
     * The beans of the classes named (separated by commas), made and started the first time.
     */
    private static synchronized List load(String names) {
        List l = new ArrayList();
        String[] n = names.split(",");
        for (int i = 0; i < n.length; i++) {
            String name = n[i].trim();
            MessengerBeanFactory bean = (MessengerBeanFactory) _beans.get(name);
            if (bean == null) {
                try {
                    bean = (MessengerBeanFactory) Class.forName(name).getDeclaredConstructor().newInstance();
                    bean.init();
                    _beans.put(name, bean);
                } catch (ReflectiveOperationException | ClassCastException e) {
                    Manager.Out("No plug-in bean " + name + ": " + e, true);
                    continue;
                }
            }
            l.add(bean);
        }
        return l;
    }

    /**
     * Gives the bean's listener in the window the button; the button stays disabled until
     * startActionListeners.
     */
    public static synchronized MBeanRecord addComponent(MessengerConferenceContainer container, MessengerBeanFactory bean,
            AbstractButton button) {
        MessengerEventListener l = bean.getEventListener(container);
        if (l instanceof ActionListener) {
            button.addActionListener((ActionListener) l);
        }
        if (l instanceof ItemListener) {
            button.addItemListener((ItemListener) l);
        }
        String name = bean.getClass().getName();
        String icon = Manager.NetLertProperties.getProperty(name + ".icon");
        MBeanRecord r = new MBeanRecord(container, bean, button, Manager.NetLertProperties.getProperty(name + ".label"),
                (icon == null) ? null : SwingImageManager.getIcon(icon, container.getComponent()));
        button.setEnabled(false);
        _records.add(r);
        return r;
    }

    /**
     * Enables the beans' buttons of the window, once it is ready.
     */
    public static synchronized void startActionListeners(MessengerConferenceContainer container) {
        for (Iterator i = _records.iterator(); i.hasNext();) {
            MBeanRecord r = (MBeanRecord) i.next();
            if (r.container == container) {
                r.button.setEnabled(true);
                i.remove();
            }
        }
    }
}
