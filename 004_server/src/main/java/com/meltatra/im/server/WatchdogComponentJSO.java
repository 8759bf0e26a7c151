/*
 * Adds a protocol-level liveness test to the base process check. The component counts as
 * operational only if a client stream can be connected to the configured host and port and opened
 * within 15 seconds. With SSL on, it first connects a socket channel, wraps it in a TLS socket
 * whose certificate callback returns true for every chain, and finishes the handshake before
 * handing the socket to the stream. The constructors differ only in whether SSL and a window size
 * are given; the defaults are no SSL and the base window.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.CertificateVerify;
import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.JavaxX509TrustManager;
import com.sun.im.service.util.StreamChannelSocketAdaptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.io.StreamSource;
import org.jabberstudio.jso.io.src.ChannelStreamSource;
import org.jabberstudio.jso.io.src.SocketStreamSource;

class WatchdogComponentJSO extends WatchdogComponent{
    private JSOImplementation _jso;
    private HostPort _hostPort;
    private boolean _usessl = false;

    /**
     * The JSO implementation instance is fetched once and reused for every check.
     */
    WatchdogComponentJSO(boolean useSSL, String configFile, String pidFileName, String module, HostPort hp, Integer numberOfCycles){
        super(configFile, pidFileName, module, numberOfCycles);
        _hostPort=hp;
        _jso = JSOImplementation.getInstance();
        _usessl = useSSL;
    }

    WatchdogComponentJSO(boolean useSSL, String configFile, String pidFileName, String module, HostPort hp){
        this(useSSL, configFile, pidFileName, module, hp, null); // null number of cycles
    }

    WatchdogComponentJSO( String configFile, String pidFileName, String module, HostPort hp){
        this( false, configFile, pidFileName, module, hp, null); // null number of cycles
    }

    WatchdogComponentJSO( String configFile, String pidFileName, String module, HostPort hp, Integer numberOfCycles){
        this( false, configFile, pidFileName, module, hp, numberOfCycles);
    }

    /**
     * Overrides the base hook, so check also requires a working stream. Any exception, including a
     * failed connect, leaves _operational false.
     */
    protected boolean checkOperational(){
         _operational = false;
         try{
             Stream connection = _jso.createStream("jabber:client");
             StreamSource o = null;
             
             if(_usessl){
                 JavaxX509TrustManager trustManager = new JavaxX509TrustManager(new CertificateVerify() {
                         public boolean doYouTrustCertificate(X509Certificate[] chain){
                             return true;
                         }});
                 // Creating the socket
                 Socket _baseSocket  = SocketChannel.open(
                    new InetSocketAddress( _hostPort.getHostName(),_hostPort.getPort())
                 ).socket();
                 // Turning the socket into a channel
                 StreamChannelSocketAdaptor adapter = new StreamChannelSocketAdaptor(_baseSocket);
                 
                 // Creating the socket factory and socket 
                 SSLSocketFactory factory = trustManager.getSocketFactory();
                 // The final true makes closing the SSL socket also close the underlying adapter
                 // socket.
                 SSLSocket _sslSocket = (SSLSocket)factory.createSocket(adapter, _hostPort.getHostName(),_hostPort.getPort(), true /* autoclose */);
                 try
                 {
                     _sslSocket.startHandshake();
                     o = new SocketStreamSource(_sslSocket);
                     // The channel is made non-blocking only after the blocking handshake has
                     // finished.
                     _baseSocket.getChannel().configureBlocking(false);
                 }
                 catch (IOException e) {
                     // A failed handshake leaves o null, so no stream is attempted and the check
                     // fails.
                     Log.printStackTrace(e);
                     _baseSocket.close();
                     _sslSocket.close();
                 }
             }
             else{
                 // Using a Non SSLsocket
                 o = ChannelStreamSource.createSocket( _hostPort.getHostName(),_hostPort.getPort());
                 ((SocketChannel)((ChannelStreamSource)o).getChannel()).configureBlocking( false);
             }
             
             if ( o != null){
                 try {
                     connection.connect( (StreamSource)o);
                     // Waits up to 15000 ms for the stream to open; only success here sets
                     // _operational.
                     connection.open(15000L); //open the stream
                     _operational = true;
                 } finally {
                     try {
                         connection.close(); 
                     } finally {
                         connection.disconnect();
                     }
                 }
             }
         }
         catch (Exception e){
             Log.printStackTrace(e);
         }
         return _operational;
    }

}
