/*
 * Wraps the platform's default TLS socket factory. Every createSocket overload delegates, then
 * passes the socket through enableTls, which limits its protocols to TLSv1.1 and TLSv1.2.
 * SecureRequestTask installs it only below API 21.
 */
package com.synenex.imonexem3;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// Wraps the default TLS socket factory and enables TLS 1.1 and 1.2 on every socket
public class TlsSocketFactory extends SSLSocketFactory
{
    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
    {
        // default key managers, trust managers and random source
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);

        delegate = sslContext.getSocketFactory();
    }

    private Socket enableTls(Socket socket)
    {
        // Null or non-SSL sockets are returned unchanged.
        if ((socket != null) && (socket instanceof SSLSocket))
        {
            ((SSLSocket)socket).setEnabledProtocols( new String[]{"TLSv1.1","TLSv1.2" } );
        }
        return socket;
    }

    @Override
    public Socket createSocket( ) throws IOException
    {
        // The socket is unconnected and is configured before the caller connects it.
        return enableTls( delegate.createSocket() );
    }

    @Override
    public Socket createSocket( String host, int port ) throws IOException
    {
        return enableTls( delegate.createSocket(host, port) );
    }

    @Override
    public Socket createSocket( String host, int port, InetAddress localAddr, int localPort ) throws IOException
    {
        return enableTls( delegate.createSocket(host, port, localAddr, localPort) );
    }

    @Override
    public Socket createSocket( InetAddress addr, int port ) throws IOException
    {
        return enableTls( delegate.createSocket(addr, port) );
    }

    @Override
    public Socket createSocket( InetAddress addr, int port, InetAddress localAddr, int localPort ) throws IOException
    {
        return enableTls( delegate.createSocket(addr, port, localAddr, localPort) );
    }

    @Override
    public Socket createSocket( Socket s, String host, int port, boolean autoClose ) throws IOException
    {
        // Layers TLS over an existing connected socket; autoClose decides whether closing the TLS
        // socket also closes that socket.
        return enableTls( delegate.createSocket(s, host, port, autoClose) );
    }

    // Calls to these cascade to the delegate
    @Override
    public String[] getDefaultCipherSuites()
    {
        // Cipher suites are passed through unchanged; only the protocol list differs from the
        // delegate.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }
}
