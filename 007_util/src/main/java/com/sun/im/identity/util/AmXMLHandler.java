package com.sun.im.identity.util;

import com.meltatra.am.util.Resource;

import org.xml.sax.helpers.DefaultHandler;

public class AmXMLHandler extends DefaultHandler {
   public org.xml.sax.InputSource resolveEntity (String publicId, String systemId)
   {
      org.xml.sax.InputSource isource = null;
      systemId = systemId.trim();
      if (systemId.toLowerCase().startsWith("jar://")) {
         String xml = Resource.read(systemId.substring(5)).trim();
         isource = new org.xml.sax.InputSource (new java.io.StringReader(xml)); 
      } 
      // null lets the parser resolve other system ids itself.
      return isource;
   }
}
