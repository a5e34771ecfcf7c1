/*
 * Test helper for the stand-ins (not part of the app): finds the files stubs/sandbox.sh makes under
 * target/stubs/ (self-signed CA, server key store, trust store) and builds the TLS contexts of the
 * web-service stand-in (server) and the board stand-in (MQTT client).
 */
package ir.obrimex.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The directory is the system property "stubs.dir", else the environment variable STUBS_DIR, else
 * target/stubs. Key and trust stores are PKCS12 with the password "changeit".
 * <p>
 * Robolectric puts Conscrypt first among the security providers, and the JDK's own TLS engine
 * fails its handshakes then (X25519 key shares made by Conscrypt). So the contexts use Conscrypt
 * whenever it is installed or on the class path, and the JDK's SunJSSE otherwise.
 */
public class StubsTls {
    public static final char[] PASSWORD = "changeit".toCharArray();

    public static File dir() {
        String dir = System.getProperty("stubs.dir");
        if (dir == null || dir.isEmpty())
            dir = System.getenv("STUBS_DIR");
        if (dir == null || dir.isEmpty())
            dir = "target/stubs";
        return new File(dir);
    }

    /** The TLS provider the stand-ins use (see the class comment). */
    public static synchronized Provider provider() {
        Provider p = Security.getProvider("Conscrypt");
        if (p != null)
            return p;
        try {
            Class<?> c = Class.forName("org.conscrypt.Conscrypt");
            return (Provider) c.getMethod("newProvider").invoke(null);
        } catch (Throwable ignored) {
        }
        return Security.getProvider("SunJSSE");
    }

    private static KeyStore load(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir(), name))) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    /** Server side: the certificate for all the stand-ins' host names (server.p12). */
    public static SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(load("server.p12"), PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS", provider());
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Client side: trusts the stand-ins' CA (truststore.p12). */
    public static SSLContext clientContext() throws Exception {
        Provider p = provider();
        TrustManagerFactory tmf;
        try {
            tmf = TrustManagerFactory.getInstance("PKIX", p);
        } catch (Exception e) {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        }
        tmf.init(load("truststore.p12"));
        SSLContext ctx = SSLContext.getInstance("TLS", p);
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }
}
