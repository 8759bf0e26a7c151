// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.util;

public abstract class ByteCodec {
    public abstract String encode(byte[] data, int offset, int length);

    public String encode(byte[] data) { return encode(data, 0, data.length); }

    public static class HexCodec extends ByteCodec {
        public String encode(byte[] data, int offset, int length) {
            StringBuilder sb = new StringBuilder(length * 2);
            for (int i = offset; i < offset + length; i++) sb.append(Character.forDigit((data[i] >> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
            return sb.toString();
        }
    }

    public static class Base64Codec extends ByteCodec {
        public String encode(byte[] data, int offset, int length) {
            return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(data, offset, offset + length));
        }
    }
}
