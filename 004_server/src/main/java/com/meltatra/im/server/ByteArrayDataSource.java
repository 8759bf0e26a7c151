package com.meltatra.im.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.activation.DataSource;

/**
 * A mail part's content held in memory.
 */
public class ByteArrayDataSource implements DataSource {

    private byte[] _data;
    private String _type;

    public ByteArrayDataSource(byte[] data, String type) {
        _data = data;
        _type = type;
    }

    /**
     * Text is kept as UTF-8, which the type then names unless it names a charset itself.
     */
    public ByteArrayDataSource(String text, String type) {
        _data = text.getBytes(StandardCharsets.UTF_8);
        _type = (type.toLowerCase().indexOf("charset=") < 0) ? type + "; charset=utf-8" : type;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(_data);
    }

    public OutputStream getOutputStream() throws IOException {
        throw new IOException("read-only data source");
    }

    public String getContentType() {
        return _type;
    }

    public String getName() {
        return "";
    }
}
