/*
 * Stand-in part: the TLS identity of the loopback stand-ins for the video server and the cloud
 * (VideoServerStandIn, CloudStandIn). Both real services speak HTTPS; the app trusts any
 * certificate that is within its validity period, so a self-signed one made here at run time
 * serves. Only JDK classes are used: an RSA key pair, an X.509 certificate for 127.0.0.1 and
 * localhost encoded by hand in DER and signed with SHA256withRSA, and an in-memory key store.
 */
package dssl.client.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class SelfSignedTls {

    private static final byte[] SHA256_WITH_RSA = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B};
    private static final byte[] COMMON_NAME = {0x06, 0x03, 0x55, 0x04, 0x03};
    private static final byte[] SUBJECT_ALT_NAME = {0x06, 0x03, 0x55, 0x1D, 0x11};
    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    private static SelfSignedTls shared;

    final X509Certificate certificate;
    final SSLContext context;

    private SelfSignedTls(String host) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();

        byte[] algorithm = der(0x30, SHA256_WITH_RSA, new byte[]{0x05, 0x00});
        byte[] name = der(0x30, der(0x31, der(0x30, COMMON_NAME, der(0x0C, host.getBytes("UTF-8")))));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, utcTime(now - DAY_MILLIS), utcTime(now + 365 * DAY_MILLIS));
        byte[] serial = der(0x02, BigInteger.valueOf(now).toByteArray());
        byte[] version = der(0xA0, der(0x02, new byte[]{2}));
        byte[] altNames = der(0x30, der(0x87, new byte[]{127, 0, 0, 1}), der(0x82, "localhost".getBytes("US-ASCII")));
        byte[] extensions = der(0xA3, der(0x30, der(0x30, SUBJECT_ALT_NAME, der(0x04, altNames))));
        byte[] tbs = der(0x30, version, serial, algorithm, name, validity, name, keys.getPublic().getEncoded(), extensions);

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] encoded = der(0x30, tbs, algorithm, der(0x03, bits));

        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));

        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("standin", keys.getPrivate(), password, new java.security.cert.Certificate[]{certificate});
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, password);
        context = jdkTls();
        context.init(managers.getKeyManagers(), null, new SecureRandom());
    }

    /**
     * One identity per process: making a key pair takes a while, and both stand-ins may share it.
     */
    static synchronized SelfSignedTls get() {
        if (shared == null) {
            try {
                shared = new SelfSignedTls("127.0.0.1");
            } catch (Exception e) {
                throw new IllegalStateException("Cannot make the stand-in certificate", e);
            }
        }
        return shared;
    }

    /**
     * SHA-1 of the certificate as upper-case hex pairs split by spaces, the form the app pins
     * trails with when it verifies a server it reaches by its trail address.
     */
    String fingerprint() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
            StringBuilder b = new StringBuilder();
            for (byte d : digest) {
                if (b.length() > 0) b.append(' ');
                b.append(String.format("%02X", d));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SSLContext jdkTls() throws Exception {
        // The JDK's own provider is asked first: a test runtime may put another provider in front.
        try {
            return SSLContext.getInstance("TLS", "SunJSSE");
        } catch (Exception e) {
            return SSLContext.getInstance("TLS");
        }
    }

    private static byte[] utcTime(long millis) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, format.format(new Date(millis)).getBytes("US-ASCII"));
    }

    private static byte[] der(int tag, byte[]... parts) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) content.write(part);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.size();
        if (length < 0x80) {
            out.write(length);
        } else {
            byte[] l = BigInteger.valueOf(length).toByteArray();
            int start = l[0] == 0 ? 1 : 0;
            out.write(0x80 | (l.length - start));
            out.write(l, start, l.length - start);
        }
        content.writeTo(out);
        return out.toByteArray();
    }
}
