/*
 * Stand-in for the outside network, for the start and the tests. One HTTPS server acts as the
 * JVM's tunnelling proxy (https.proxyHost / https.proxyPort) for the hosts that the code names,
 * with its own certificate that the JVM is made to trust (javax.net.ssl.trustStore); it answers
 * as Gemini (GeminiStandIn, LiveStandIn), the relay (RelayStandIn) and the network clock. A
 * plain HTTP server on 127.0.0.1 is the paired PC (PcStandIn), found by UDP discovery on 8766.
 */
package com.galnorel.smartfriend.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Arrays;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandIns implements AutoCloseable {

    public static final String PAIR_CODE = "SFPC42";
    public static final String PAIR_PIN = "7391";

    public final MockWebServer proxy = new MockWebServer();
    public final MockWebServer pc = new MockWebServer();
    public final GeminiStandIn gemini = new GeminiStandIn();
    public final LiveStandIn live = new LiveStandIn();
    public final PcStandIn pcCommands = new PcStandIn(PAIR_CODE, PAIR_PIN);
    public final RelayStandIn relay = new RelayStandIn(pcCommands);
    private PcStandIn.Discovery discovery;
    private final String oldHost = System.getProperty("https.proxyHost");
    private final String oldPort = System.getProperty("https.proxyPort");
    private final String oldTrust = System.getProperty("javax.net.ssl.trustStore");
    private final String oldTrustPassword = System.getProperty("javax.net.ssl.trustStorePassword");
    private final String oldTrustType = System.getProperty("javax.net.ssl.trustStoreType");

    /**
     * One certificate authority per JVM: the JVM's default TLS context reads the trust store only
     * once, so every StandIns in the same run must present certificates from the same authority.
     */
    private static final HandshakeCertificates SERVER_CERTS;
    private static final File TRUST_FILE;

    static {
        try {
            // Kept in system properties, which every Robolectric sandbox of this JVM shares.
            if (System.getProperty("standin.root.pem") == null) {
                HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in CA").build();
                HeldCertificate server = new HeldCertificate.Builder().signedBy(root).commonName("stand-in")
                        .addSubjectAlternativeName("generativelanguage.googleapis.com")
                        .addSubjectAlternativeName("relay.example")
                        .addSubjectAlternativeName("shop.example")
                        .addSubjectAlternativeName("www.google.com")
                        .addSubjectAlternativeName("localhost")
                        .build();
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("stand-in-ca", root.certificate());
                File trustFile = File.createTempFile("standin-trust", ".p12");
                trustFile.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(trustFile)) { trust.store(out, "standin".toCharArray()); }
                System.setProperty("standin.server.pem", server.certificatePem() + server.privateKeyPkcs8Pem());
                System.setProperty("standin.trust.file", trustFile.getAbsolutePath());
                System.setProperty("standin.root.pem", root.certificatePem() + root.privateKeyPkcs8Pem());
            }
            HeldCertificate root = HeldCertificate.decode(System.getProperty("standin.root.pem"));
            HeldCertificate server = HeldCertificate.decode(System.getProperty("standin.server.pem"));
            SERVER_CERTS = new HandshakeCertificates.Builder().heldCertificate(server, root.certificate()).build();
            TRUST_FILE = new File(System.getProperty("standin.trust.file"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Starts every stand-in and points the JVM at them; with discovery, also the UDP answer. */
    public StandIns(boolean withDiscovery) throws Exception {
        proxy.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        proxy.useHttps(SERVER_CERTS.sslSocketFactory(), true);
        proxy.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try {
                    return "CONNECT".equals(request.getMethod())
                            ? new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END) : route(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody("stand-in error: " + e);
                }
            }
            @Override public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        proxy.start(InetAddress.getByName("127.0.0.1"), 0);
        pc.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try {
                    return pcCommands.handle(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody("stand-in error: " + e);
                }
            }
        });
        pc.start(InetAddress.getByName("127.0.0.1"), 0);
        if (withDiscovery) discovery = new PcStandIn.Discovery(PAIR_CODE, pcUrl());

        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
        System.setProperty("javax.net.ssl.trustStore", TRUST_FILE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The paired PC's base URL, as the app keeps it in remote_lan_url. */
    public String pcUrl() {
        return "http://127.0.0.1:" + pc.getPort();
    }

    private MockResponse route(RecordedRequest request) throws Exception {
        String hostHeader = request.getHeader("Host") == null ? "" : request.getHeader("Host");
        String host = hostHeader.replaceAll(":\\d+$", "");
        String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
        if (host.equals("generativelanguage.googleapis.com")) {
            if (path.startsWith("/ws/")) return live.upgrade(request);
            return gemini.handle(request);
        }
        if (host.equals("www.google.com") && path.equals("/generate_204")) {
            return new MockResponse().setResponseCode(204).setHeader("Date", okhttp3.internal.http.DatesKt.toHttpDateString(new java.util.Date()));
        }
        if (host.equals("relay.example") || host.equals("shop.example")) return relay.handle(request);
        return new MockResponse().setResponseCode(404).setBody("{\"error\":\"unknown host " + host + "\"}");
    }

    @Override
    public void close() throws Exception {
        restore("https.proxyHost", oldHost);
        restore("https.proxyPort", oldPort);
        restore("javax.net.ssl.trustStore", oldTrust);
        restore("javax.net.ssl.trustStorePassword", oldTrustPassword);
        restore("javax.net.ssl.trustStoreType", oldTrustType);
        if (discovery != null) discovery.close();
        proxy.shutdown();
        pc.shutdown();
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }
}
