// Stand-in for the portal search server's SOIF SDK: writes SOIF objects in their text form.
package com.sun.portal.search.soif;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SOIFOutputStream extends FilterOutputStream {

    public SOIFOutputStream(OutputStream out) {
        super(out);
    }

    public void write(SOIF soif) throws IOException {
        out.write(soif.toByteArray());
    }
}
