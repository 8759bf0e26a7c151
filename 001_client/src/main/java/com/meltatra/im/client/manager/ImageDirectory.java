/*
 * Holds every image path the client uses as string constants, each made by appending a file name
 * to one of seven private root prefixes. Images under iplanetImageRoot mostly have a single path.
 * Those under the desktop, presence-icon and brand roots mostly come in pairs: a plain constant
 * and a _Default twin naming the same file under the matching default/ subtree. The class has no
 * methods or state, so choosing which member of a pair to load is up to its callers. Every value
 * is a constant expression, so Java inlines it into each class that references it, and editing a
 * path means recompiling those classes too.
 */
package com.meltatra.im.client.manager;

/**
 * This class is a master directory of all images. It contains the path to the
 * sub dir of images and also the definition of each image.
 */
public class ImageDirectory {

    /**
     * Root for images that are not split into plain and default copies; ID_iconEmoSmiley_Default
     * is the only _Default constant built on it.
     */
    private static final String iplanetImageRoot = "/com/meltatra/im/client/images/";

    /**
     * In this class only ID_iconEmo is built on this root. The presence-icon and brand roots spell
     * out the same prefix as their own literals, so moving this root does not move them.
     */
    private static final String sunImageRoot = "/com/sun/im/desktop/";

    /**
     * Written out in full rather than built from sunImageRoot, so the two paths must be changed
     * together.
     */
    private static final String sunPresenceIconRoot = "/com/sun/im/desktop/presenceicons/";

    /**
     * Brand folder, also the base of sunBrandBgstylesRoot.
     */
    private static final String sunBrandRoot = "/com/sun/im/desktop/brand/";

    /**
     * Each default root inserts default/ right after /com/sun/im/desktop/. For example,
     * /com/sun/im/desktop/brand/ becomes /com/sun/im/desktop/default/brand/.
     */
    private static final String sunImageRootDefault = "/com/sun/im/desktop/default/";

    private static final String sunPresenceIconRootDefault = "/com/sun/im/desktop/default/presenceicons/";

    private static final String sunBrandRootDefault = "/com/sun/im/desktop/default/brand/";

    /* =============== PATH TO SUN IMAGES OR CUSTOM IMAGES =============== */
    public static final String sunBrandBgstylesRoot = sunBrandRoot + "bgstyles/";

    /**
     * A folder prefix rather than a file, so a file name must be appended before it names an
     * image.
     */
    public static final String sunBrandBgstylesRootDefault = sunBrandRootDefault + "bgstyles/";

    /* =============== NOTIFICATIONS =============== */
    public static final String ID_iconWarning = iplanetImageRoot + "warning.png";

    public static final String ID_iconInformation = iplanetImageRoot + "information.gif";

    public static final String ID_iconNull = iplanetImageRoot + "cp_blank.gif";

    /**
     * The question icon reuses the auth_pending.png file.
     */
    public static final String ID_iconQuestion = iplanetImageRoot + "auth_pending.png";

    /* =============== SPLITTER SECTION =============== */
    public static final String ID_iconMore = iplanetImageRoot + "tb_more.png";

    public static final String ID_iconLess = iplanetImageRoot + "tb_less.png";

    /* =============== APPLICATION =============== */
    public static final String ID_iconTaskBar = sunBrandRoot + "tray_icon.ico";

    /**
     * Worked pair: ID_iconTaskBar resolves to /com/sun/im/desktop/brand/tray_icon.ico and this
     * twin to /com/sun/im/desktop/default/brand/tray_icon.ico.
     */
    public static final String ID_iconTaskBar_Default = sunBrandRootDefault + "tray_icon.ico";

    /**
     * Has no file extension and no _Default twin; it resolves to the bare name
     * /com/sun/im/desktop/brand/sunIM_mac.
     */
    public static final String ID_ICON_MACOS = sunBrandRoot + "sunIM_mac";

    public static final String ID_iconBullet = iplanetImageRoot + "bullet.gif";

    /* =============== LOGON SCREEN =============== */
    public static final String ID_iconSunLogo = sunBrandRoot + "logo_login_footer.png";

    public static final String ID_iconSunLogo_Default = sunBrandRootDefault + "logo_login_footer.png";

    public static final String ID_ICON = sunBrandRoot + "im_app_icon_16.png";

    /**
     * The plain and default application icons use different file names (im_app_icon_16.png versus
     * sunIM.png), so renaming one file does not affect the other constant.
     */
    public static final String ID_ICON_Default = sunBrandRootDefault + "sunIM.png";

    public static final String ID_iconAbout = sunBrandRoot + "logo_sun.png"; 

    public static final String ID_iconAbout_Default = sunBrandRootDefault + "logo_sun.png"; 

    /**
     * An alias, not a separate file: the splash uses the same logo_sun.png as the About image, so
     * changing ID_iconAbout changes both.
     */
    public static final String ID_iconLogonSplash = ID_iconAbout;

    public static final String ID_iconLogonSplash_Default = ID_iconAbout_Default;

    public static final String ID_iconRegister = sunBrandRoot + "logo_register.png";

    public static final String ID_iconRegister_Default = sunBrandRootDefault + "logo_register.png";

    /* =============== CONTACT LIST =============== */
    public static final String ID_iconUser = iplanetImageRoot + "sr_inactive.gif";

    public static final String ID_iconActiveUser = iplanetImageRoot + "sr_active.gif";

    public static final String ID_iconGroup = iplanetImageRoot + "groups15.png";

    public static final String ID_iconChatting = iplanetImageRoot + "cp_active.png";

    public static final String ID_iconTyping = iplanetImageRoot + "cp_typing.png";

    public static final String ID_iconBlank = iplanetImageRoot + "blankicon.gif";

    public static final String ID_iconClose = iplanetImageRoot + "chat_tabclose.gif";

    public static final String ID_iconMsgAlert = iplanetImageRoot + "chat_msgrcvd.jpg";

    public static final String ID_iconDArrow = iplanetImageRoot + "d_arrow.gif";

    /* =============== CHAT TOOLBAR =============== */
    public static final String ID_iconInsertImage = iplanetImageRoot + "img15.png";

    public static final String ID_iconBold = iplanetImageRoot + "tb_bold.png"; 

    public static final String ID_iconItalic = iplanetImageRoot + "tb_italic.png";  

    public static final String ID_iconUnderline = iplanetImageRoot + "tb_underline.png"; 

    public static final String ID_iconLink = iplanetImageRoot + "tb_addwebref.png";

    public static final String ID_iconAttach = iplanetImageRoot + "tb_attach.png";

    public static final String ID_iconAttached = iplanetImageRoot + "tb_attached.png";

    public static final String ID_iconRemoveAttach = iplanetImageRoot + "tb_removeattach.gif";

    public static final String ID_iconinvite = iplanetImageRoot + "tb_invite.png"; 

    public static final String ID_iconleave = iplanetImageRoot + "tb_leavechat.png"; 

    public static final String ID_iconDelete = iplanetImageRoot + "delete.gif";

    /**
     * The On/Off names pair crosswise with the files: pause-on names tb_play.png and pause-off
     * names tb_pause.png.
     */
    public static final String ID_iconPauseOn = iplanetImageRoot + "tb_play.png";

    public static final String ID_iconPauseOff = iplanetImageRoot + "tb_pause.png";

    public static final String ID_iconleft = iplanetImageRoot + "tb_previous.png"; 

    public static final String ID_iconright = iplanetImageRoot + "tb_next.png"; 

    /* =============== TOOLBAR =============== */
    public static final String ID_iconChat = sunBrandRoot + "tb_chat.png";

    public static final String ID_iconChat_Default = sunBrandRootDefault + "tb_chat.png";

    public static final String ID_iconAlert = sunBrandRoot + "tb_alert.png"; 

    public static final String ID_iconAlert_Default = sunBrandRootDefault + "tb_alert.png"; 

    public static final String ID_iconConference = sunBrandRoot + "tb_conf.png"; 

    public static final String ID_iconConference_Default = sunBrandRootDefault + "tb_conf.png"; 

    public static final String ID_iconAddUser = sunBrandRoot + "tb_addcontacts.png";

    public static final String ID_iconAddUser_Default = sunBrandRootDefault + "tb_addcontacts.png";

    public static final String ID_iconStatusOff = sunPresenceIconRoot + "sb_offline.png";

    public static final String ID_iconStatusOff_Default = sunPresenceIconRootDefault + "sb_offline.png";

    public static final String ID_iconStatusAway = sunPresenceIconRoot + "sb_away.png";

    public static final String ID_iconStatusAway_Default = sunPresenceIconRootDefault + "sb_away.png";

    public static final String ID_iconStatusBusy = sunPresenceIconRoot + "sb_dnd.png";

    public static final String ID_iconStatusBusy_Default = sunPresenceIconRootDefault + "sb_dnd.png";

    /**
     * ID_iconStatusChat and ID_iconStatusOn both resolve to sb_online.png, as do their default
     * twins, so these two states share one image.
     */
    public static final String ID_iconStatusChat = sunPresenceIconRoot + "sb_online.png";

    public static final String ID_iconStatusChat_Default = sunPresenceIconRootDefault + "sb_online.png";

    public static final String ID_iconStatusOn = sunPresenceIconRoot + "sb_online.png";

    public static final String ID_iconStatusOn_Default = sunPresenceIconRootDefault + "sb_online.png";

    public static final String ID_iconStatusIdle = sunPresenceIconRoot + "sb_idle.png";

    public static final String ID_iconStatusIdle_Default = sunPresenceIconRootDefault + "sb_idle.png";

    public static final String ID_iconBuddyListIdle = sunPresenceIconRoot + "cl_idle.png";

    public static final String ID_iconBuddyListIdle_Default = sunPresenceIconRootDefault + "cl_idle.png";

    public static final String ID_iconBuddyListAway = sunPresenceIconRoot + "cl_away.png";

    public static final String ID_iconBuddyListAway_Default = sunPresenceIconRootDefault + "cl_away.png";

    public static final String ID_iconBuddyListPending = sunPresenceIconRoot + "cl_pending.png";

    public static final String ID_iconBuddyListPending_Default = sunPresenceIconRootDefault + "cl_pending.png";

    public static final String ID_iconBuddyListBusy = sunPresenceIconRoot + "cl_dnd.png";

    public static final String ID_iconBuddyListBusy_Default = sunPresenceIconRootDefault + "cl_dnd.png";

    public static final String ID_iconBuddyListOnline = sunPresenceIconRoot + "cl_online.png";

    public static final String ID_iconBuddyListOnline_Default = sunPresenceIconRootDefault + "cl_online.png";

    public static final String ID_iconBuddyListOffline = sunPresenceIconRoot + "cl_offline.png";

    public static final String ID_iconBuddyListOffline_Default = sunPresenceIconRootDefault + "cl_offline.png";

    public static final String ID_iconActiveConference = sunPresenceIconRoot + "cl_activeconf.png";

    public static final String ID_iconActiveConference_Default = sunPresenceIconRootDefault + "cl_activeconf.png";

    public static final String ID_iconInactiveConference = sunPresenceIconRoot + "cl_inactiveconf.png";

    public static final String ID_iconInactiveConference_Default = sunPresenceIconRootDefault + "cl_inactiveconf.png";

    /**
     * Both folder icons live in the brand folder, not the presence-icon folder, even though they
     * are listed in this section.
     */
    public static final String ID_iconFolder_Col = sunBrandRoot + "cl_folder_closed.png";

    public static final String ID_iconFolder_Col_Default = sunBrandRootDefault + "cl_folder_closed.png";

    public static final String ID_iconFolder_Exp = sunBrandRoot + "cl_folder_open.png";

    public static final String ID_iconFolder_Exp_Default = sunBrandRootDefault + "cl_folder_open.png";

    /**
     * ID_iconServerGroup and ID_iconBuddyListGroup name the same sr_group.png file.
     */
    public static final String ID_iconServerGroup = iplanetImageRoot + "sr_group.png";

    public static final String ID_iconBuddyListGroup = iplanetImageRoot + "sr_group.png";

    public static final String ID_iconLock = iplanetImageRoot + "sb_secure.png";

    public static final String ID_iconArchive = iplanetImageRoot + "sb_archive.png";

    /**
     * A folder prefix ending in a slash, so an emoticon file name must be appended to it. Its twin
     * follows the same default/ rule.
     */
    public static final String ID_iconEmo = sunImageRoot + "emoticons/";

	public static final String ID_iconEmo_Default = sunImageRootDefault+"emoticons/";

    public static final String ID_iconEmoSmiley = iplanetImageRoot + "tb_smiley.png";

	/**
	 * There is no separate default copy here: both smiley constants resolve to the same
	 * iplanetImageRoot file.
	 */
	public static final String ID_iconEmoSmiley_Default = iplanetImageRoot+"tb_smiley.png";

}
