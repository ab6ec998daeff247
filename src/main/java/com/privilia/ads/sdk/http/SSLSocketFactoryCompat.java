/*
 * Wraps the platform's default HTTPS socket factory so that every socket it creates comes back
 * with all of its supported protocols enabled. This covers new, connected and layered sockets
 * alike. Cipher suite queries go straight to the wrapped factory unchanged, so only the protocol
 * list differs from the default.
 */
package com.privilia.ads.sdk.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands every call on to the platform's default factory and enables every protocol each socket
 * supports, so that TLS 1.1 and 1.2 are offered on old Android versions too.
 */
final class SSLSocketFactoryCompat extends SSLSocketFactory {
    /**
     * Read once from HttpsURLConnection when the instance is built; a default installed later is
     * not seen by an existing instance.
     */
    private final SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();

    /**
     * A plain Socket passes through untouched. On an SSLSocket the enabled list is replaced by the
     * full supported list, so protocols the platform supports but leaves off by default can be
     * used in the handshake.
     */
    private Socket enableProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableProtocols(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableProtocols(factory.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(address, port, localAddress, localPort));
    }
}
