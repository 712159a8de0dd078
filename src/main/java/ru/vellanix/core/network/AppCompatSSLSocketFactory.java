/*
 * Wraps another SSLSocketFactory so that each socket it creates has every protocol the socket
 * supports enabled, not only the ones enabled by default. Each createSocket overload forwards to
 * the delegate and passes the result through setEnabledSupportedProtocols. Cipher suite queries go
 * straight to the delegate. getInstance builds that delegate from a TLS SSLContext started with
 * the platform's default key managers, trust managers and random source.
 */
package ru.vellanix.core.network;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class AppCompatSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory mDelegate;

    /**
     * The delegate does the actual socket creation and connecting; this class only changes the
     * enabled protocols afterwards.
     */
    AppCompatSSLSocketFactory(final SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        return setEnabledSupportedProtocols(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return setEnabledSupportedProtocols(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
            throws IOException {
        return setEnabledSupportedProtocols(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return setEnabledSupportedProtocols(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort)
            throws IOException {
        return setEnabledSupportedProtocols(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * The unconnected socket is adjusted as well, so its protocols are already set before a later
     * connect and handshake.
     */
    @Override
    public Socket createSocket() throws IOException {
        return setEnabledSupportedProtocols(mDelegate.createSocket());
    }

    /**
     * Only SSLSocket instances are changed; any other Socket comes back untouched. Copying the
     * supported list into the enabled list turns on any supported protocol version that was off by
     * default.
     */
    private static Socket setEnabledSupportedProtocols(final Socket s) {
        if (s instanceof SSLSocket) {
            final SSLSocket sslSocket = (SSLSocket)s;
            sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
        }
        return s;
    }

    @NonNull
    static SSLSocketFactory getInstance() throws NoSuchAlgorithmException, KeyManagementException {
        // A new context and factory are built on every call; nothing is cached.
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);
        return new AppCompatSSLSocketFactory(sslContext.getSocketFactory());
    }
}
