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
 * bean's button its label and icon. Each bean is made and started (init) once.
 */
public class MBeanManager {

    private static Map _beans = new HashMap();
    private static List _records = new ArrayList();

    /**
     * The beans listed under key, or null when there are none.
     */
    public static synchronized List getBeans(String key) {
        String names = Manager.NetLertProperties.getProperty(key);
        if (names == null || names.trim().length() == 0) {
            return null;
        }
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
            }
        }
    }
}
