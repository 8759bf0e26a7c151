package com.sun.im.gateway.http;

/**
* Interface for generating SID that have to be used by
* <code>HTTPBindManager</code>.
*/
public interface SIDGenerator {

    /**
    * Generates a SID value. A typical XCP handler like to use
    * a SID value, that ties an authentication session with
    * a SID, in this case the generated SID must be non null.
    */
    public String generateSID();

}
