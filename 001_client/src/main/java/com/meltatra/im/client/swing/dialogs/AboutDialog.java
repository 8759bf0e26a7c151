/*
 * Builds a non-resizable About dialog with two tabs. The first tab shows an icon, a bold version
 * label, a fixed HTML legal notice and a footer icon. The second holds a read-only table of
 * connection and environment details. initComponents collects each detail as a name and value
 * through addDetails into the shared _details list, so the table rows appear in the order they
 * were added; customConvertToArray then turns that list into the String[][] that backs
 * InfoTableModel. ToolTipRenderer is registered for the String column class, so a cell too narrow
 * for its text shows the full text as a tooltip.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.net.URI;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public
class  AboutDialog extends com.meltatra.im.client.util.AutoOrientationJDialog  {

    /**
     * Shared by all instances; every label, tab title and detail name in the dialog is looked up
     * here by key.
     */
    static SafeResourceBundle aboutBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");


 /** Creates new form AboutDialog */
 public AboutDialog(java.awt.Frame parent) {
  super(parent);
  initComponents();
  // Runs after initComponents so the window is sized to the finished layout; since initComponents
  // also makes the dialog non-resizable, this size is the final one.
  pack();
 }


 private void initComponents() {
  JTabbedPane tabs = new JTabbedPane();

  JLabel lblFooterimage = new JLabel();
  JLabel lblVersion = new JLabel();
  JLabel lblImage = new JLabel();

  JPanel aboutPanel = new JPanel();
  JPanel infoPanel = new JPanel();

  JEditorPane editor = new JEditorPane();
  editor.setContentType("text/html");
  editor.setEditable(false);

  getContentPane().setLayout(new java.awt.GridBagLayout());

  // Must exist before the first addDetails call below; each call appends one row, so the table
  // shows rows in call order.
  _details = new java.util.ArrayList();
  final String[] columnNames = {aboutBundle.getString("about_info"), aboutBundle.getString("about_details")};
  addDetails(aboutBundle.getString("about_currentuid"), com.sun.im.service.util.StringUtility.getLocalPartFromAddress (CurrentUserManager.getCurrentUserID()));
  addDetails(aboutBundle.getString("about_session"), Manager.NetLertProperties.getProperty("net.resource"));
  addDetails(aboutBundle.getString("about_priority"), Manager.getSessionPriority()+"");

  String server = Manager.NetLertProperties.getProperty("net.nms");


   // Set only when the server URI uses https; it later counts toward the SSL status row along with
   // the manager's SSL and TLS flags.
   boolean secureGateway = false;

  boolean gatewayConnection = false;
  if (null !=server) {
      try{
          // A server string that fails to parse is caught below and ignored, which leaves
          // gatewayConnection false so the value falls through to the host and port split.
          URI uri = new URI(server);
          if("https".equalsIgnoreCase(uri.getScheme()) ) {
             secureGateway = true;
          }

          if ( "https".equalsIgnoreCase(uri.getScheme()) ||
               "http".equalsIgnoreCase(uri.getScheme()) ) {

              String cwuri = null;
              cwuri = new StringBuffer().append(uri.getScheme()).append("://").
                  append(uri.getHost()).append(uri.getPort() == -1 ? "" : ":" + uri.getPort()).
                  append(uri.getPath()).toString();

            addDetails(aboutBundle.getString("about_gateway"), cwuri);
            gatewayConnection = true;
          }
      }catch(Exception e) {

      }
  }




  // Reached for any server value whose scheme is not http or https, and for one that did not parse
  // as a URI.
  if (! gatewayConnection && server != null) {
      if (Manager.useProxySettings) {
          try {
              // With proxy settings on, the real target may sit in the query as service=value; the
              // first such pair replaces server, so a=1&service=h:5223 gives h:5223, and with no
              // match server is unchanged.
              String query = new URI(server).getQuery();
              if (query != null) {
                  StringTokenizer st = new StringTokenizer(query, "&");
                  String avp = null;
                  while (st.hasMoreTokens()) {
                      avp = st.nextToken();
                      if (avp.startsWith("service=")) {
                          server = avp.substring(avp.indexOf("=") + 1);
                          break;
                      }
                  }
              }
          } catch (java.net.URISyntaxException urie) {
              urie.printStackTrace();
          }
      }

      String server_host = null;
      String server_port = null;

      // Splits on the last colon: h:5223 gives host h and port 5223, while plain h gives host h
      // and the default 5222. A colon at index 0 also takes the else branch, so the whole string
      // becomes the host.
      int colonIndex = server.lastIndexOf(":");

      if (colonIndex > 0) {
          server_host = server.substring(0, colonIndex);
          server_port = server.substring(colonIndex + 1);
      } else {
          server_host = server;
          server_port = "5222";
      }

      addDetails(aboutBundle.getString("about_serverhost"),
                 server_host);
      addDetails(aboutBundle.getString("about_serverport"),
                 server_port);
  }

  String ssl=null;


  // The SSL row reads as in use when any one of the three flags is set.
  if(!Manager._use_ssl && !Manager.usingTLS && !secureGateway) {
	  ssl = aboutBundle.getString("about_notssl");
  }else {
	  ssl = aboutBundle.getString("about_usessl");
  }


  String []logFiles = Manager.getLogFiles();
  // Joins the log file names with commas and trims the trailing comma below, so [a, b] gives a,b
  // and an empty array leaves an empty string.
  String logs="";
  for(int x=0; x<logFiles.length; x++){
	logs+=logFiles[x];
        logs+=",";
  }

  int len=logs.length();
  if(len>0){
        logs = logs.substring(0,len-1);
  }

  addDetails(aboutBundle.getString("about_sslstatus"), ssl);
  if(Manager.useProxySettings){
      	addDetails(aboutBundle.getString("about_proxystatus"),
                   aboutBundle.getString("about_useproxy"));
	addDetails(aboutBundle.getString("about_proxyserver"), Manager.NetLertProperties.getProperty("net.proxy.host"));
	addDetails(aboutBundle.getString("about_proxyport"), Manager.NetLertProperties.getProperty("net.proxy.port"));
  	addDetails(aboutBundle.getString("about_proxytype"), Manager.NetLertProperties.getProperty("net.proxy.type"));
  }else{
  	addDetails(aboutBundle.getString("about_proxystatus"),
                   aboutBundle.getString("about_noproxy"));
  }

  addDetails(aboutBundle.getString("about_jvm"), com.sun.im.service.util.PlatformUtil.getVMVersion());
  addDetails(aboutBundle.getString("about_os"), com.sun.im.service.util.PlatformUtil.getOSName());
  addDetails(aboutBundle.getString("about_osv"), com.sun.im.service.util.PlatformUtil.getOSVersion());

  addDetails(aboutBundle.getString("about_softwarev"),
             aboutBundle.getString("about_javaim"));
  addDetails(aboutBundle.getString("about_debug"), Manager.debugEnabled()?
                                                   aboutBundle.getString("about_enabled"):
                                                   aboutBundle.getString("about_disabled"));

  addDetails(aboutBundle.getString("about_logfiles"), logs);

  InfoTableModel infoModel = new InfoTableModel(customConvertToArray(_details), columnNames);
  javax.swing.JTable infoTable = new javax.swing.JTable(infoModel);

  // Loads the String class once and caches it in the static field; InfoTableModel.getColumnClass
  // reports String for these columns, so this renderer draws every cell.
  infoTable.setDefaultRenderer(stringClass == null ?
                               (stringClass = loadClass("java.lang.String")) :
                               stringClass, new ToolTipRenderer());

  JScrollPane infoScrollPane = new JScrollPane(infoTable);
  infoTable.getTableHeader().setReorderingAllowed(false);

  // The tabs are added before setTitleAt so that indexes 0 and 1 exist; the titles depend on this
  // add order.
  tabs.add(aboutPanel);
  tabs.add(infoPanel);
  // A tiny preferred size keeps the details table from enlarging the packed dialog, so the about
  // panel sets the size of the tab area.
  infoPanel.setPreferredSize(new java.awt.Dimension(10, 10));
  tabs.setTitleAt(0, aboutBundle.getString("About"));
  tabs.setTitleAt(1, aboutBundle.getString("about_details"));

  Font font = lblVersion.getFont().deriveFont(Font.BOLD);

  lblVersion.setFont(font);

  aboutPanel.setLayout(new GridBagLayout());
  infoPanel.setLayout(new GridLayout());

  infoPanel.add(infoScrollPane);

  ImageIcon ico=SwingImageManager.getIcon("/com/sun/im/desktop/brand/logo_sun.png","/com/sun/im/desktop/default/brand/logo_sun.png",this);
  lblImage.setIcon(ico);

  setTitle(aboutBundle.getString("About"));

  lblVersion.setText(aboutBundle.getString("about_version"));
  lblFooterimage.setIcon(
        SwingImageManager.getIcon("/com/sun/im/desktop/default/brand/logo_login_footer.png",this)
  );
  // Matching the dialog background lets the read-only HTML pane blend in like plain text.
  editor.setBackground(getBackground());
  editor.setText(getLabelText());
  // One constraints object is reused for all four rows. GridBagLayout copies constraints when a
  // component is added, so later changes to gridy, weighty and insets affect only the components
  // added after them.
  GridBagConstraints gridBagConstraints = new GridBagConstraints();
  gridBagConstraints.weightx = 1.0;
  gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
  gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
  aboutPanel.add(lblImage, gridBagConstraints);
  aboutPanel.setBorder(javax.swing.BorderFactory.createRaisedBevelBorder());

  gridBagConstraints.gridy = 1;
  gridBagConstraints.insets = new java.awt.Insets(12,12,0,0);
  aboutPanel.add(lblVersion, gridBagConstraints);

  gridBagConstraints.gridy = 2;
  // Only the notice row gets vertical weight, so any extra height goes to it; weighty is reset to
  // 0 before the footer is added.
  gridBagConstraints.weighty = 1.0;
  gridBagConstraints.insets = new java.awt.Insets(0,10,0,0);
  aboutPanel.add(editor, gridBagConstraints);

  gridBagConstraints.gridy = 3;
  gridBagConstraints.weighty = 0.0;
  gridBagConstraints.insets = new java.awt.Insets(12,12,12,0);
  aboutPanel.add(lblFooterimage, gridBagConstraints);

  getContentPane().add(tabs, new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));



  setResizable( false );

 }

 /**
  * Returns a fixed HTML legal notice, in English and then in French, whose manual line breaks and
  * non-breaking spaces control how it wraps and spaces in the editor pane.
  */
 private final String getLabelText(){
  StringBuffer s = new StringBuffer();
  s.append( "<html><font size=3>" )
   .append( "Copyright &#169; 2005 Example Corp.All rights reserved. U.S. Govern-<br>")
   .append( "ment Rights - Commercial software.&nbsp;&nbsp;Government users are subject to the<br>" )
   .append( "Example Corp. standard license agreement and applicable provisions<br>" )
   .append( "of the FAR distribution and its supplements. Use is subject to license terms.<br>" )
   .append( "This&nbsp;&nbsp;may&nbsp;&nbsp;include&nbsp;&nbsp;materials&nbsp;&nbsp;developed by third parties.&nbsp;&nbsp;Example, Example<br>" )
   .append( "Corp., the Example logo,&nbsp;&nbsp;Java and Example Java<font size=1><sup>TM</sup></font> Studio Creator are trademarks<br>" )
   .append( "or&nbsp;&nbsp;registered&nbsp;&nbsp;trademarks of&nbsp;&nbsp;Example Corp. in the U.S and&nbsp;&nbsp;other<br>" )
   .append( "countries.<br><br>" )
   .append( "Copyright &#169; 2005 Example Corp. Tous droits r&#233;s&#233;rves.L'utilisation<br>" )
   .append( "est&nbsp;&nbsp;soumise&nbsp;&nbsp;aux&nbsp;&nbsp;termes du contrat de licence.&nbsp;&nbsp;Cette distribution peut<br>" )
   .append( "comprendre des composants d&#233;velopp&#233;s par des tierces parties.&nbsp;&nbsp;Example, Example<br>" )
   .append( "Corp.,&nbsp;&nbsp;le logo Example Java, et Example Java<font size=1><sup>TM</sup></font> Studio Creator sont&nbsp;&nbsp;des<br>" )
   .append( "marques de fabrique ou des marques d&#233;pos&#233;es de Example Corp.<br>" )
   .append( "aux Etats-Unis et dans d'autres pays." )
   .append( "</font></html>" );
  return s.toString();
 }

    /**
     * Copies each list element into the next row of a new array, keeping list order; each element
     * must be a String[] or the cast fails. When asserts are enabled, they check that the iterator
     * yields exactly size elements.
     */
    public
    String[][] customConvertToArray(java.util.List list) {
        int size = list.size();
        int count = 0;
        String retval[][] = new String[size][];
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            assert count < size;
            retval[count] = (String[]) iter.next();
            count++;
        }
        assert count == size;
        return retval;
    }

 /**
  * Appends one two-element row of label then value to _details, which must already exist.
  */
 private void addDetails(String name, String desc)
 {

  String detail[] = new String[2];
  detail[0] = name;
  detail[1] = desc;

  _details.add(detail);
 }
 /**
  * Table rows in display order, created anew in initComponents.
  */
 private java.util.List _details ;


    /**
     * Renderer that sets a tooltip with the cell's full text only when that text is wider than its
     * column.
     */
    class ToolTipRenderer extends DefaultTableCellRenderer
    {
        public ToolTipRenderer()
        {
        }


        public
        Component getTableCellRendererComponent(JTable table,
                                           Object value,
                                           boolean isSelected,
                                           boolean hasFocus,
                                           int row,
                                           int column) {
            JLabel label =(JLabel) super.getTableCellRendererComponent(table,
                        value, isSelected, hasFocus, row, column);
            if(value instanceof String) {
                String text = (String)value;
                FontMetrics metrics = label.getFontMetrics(label.getFont());

                // Pixel width of the whole string in the label's font; a column 120 pixels wide
                // holding 150 pixels of text gets the tooltip.
                int width = metrics.charsWidth(text.toCharArray(),0,text.length());

                if(width > table.getColumnModel().getColumn(column).getWidth())
                {
                   label.setToolTipText(text);
                } else {
                   // The same renderer component draws every cell, so the tooltip must be cleared
                   // for cells that fit, or the tooltip from an earlier cell would remain.
                   label.setToolTipText(null);
                }
            }

            return label;
        }

    }

    /**
     * Read-only table model over the row array and column names passed in at construction.
     */
    class InfoTableModel extends AbstractTableModel
    {

        private InfoTableModel(String data[][], String columnnames[])
        {
            this.columnNames = null;
            this.data = (String[][])null;
            this.data = data;
            columnNames = columnnames;
        }

        public int getColumnCount()
        {
            return columnNames.length;
        }

        public int getRowCount()
        {
            return data.length;
        }

        public String getColumnName(int col)
        {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col)
        {
            return data[row][col];
        }

        public Class getColumnClass(int c)
        {
            // Returns the class of row 0's value in that column, which is String for these rows,
            // so the String renderer registered in initComponents applies.
            return getValueAt(0, c).getClass();
        }

        public boolean isCellEditable(int row, int col)
        {
            // No cell can be edited, so the details stay as built.
            return false;
        }


        private String columnNames[];
        private String data[][];


    }

     /**
      * Loads the class with the given name; a missing class is reported
      * as a NoClassDefFoundError.
      */
     static Class loadClass(String className) {
       try {
         return Class.forName(className);
       }
       catch (ClassNotFoundException e) {
         // initCause keeps the ClassNotFoundException as the cause of the NoClassDefFoundError
         // that is thrown.
         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
       }
     }


 /**
  * Cached String class, set the first time initComponents runs.
  */
 static Class stringClass;

 static Class aboutDialogClass;



}
