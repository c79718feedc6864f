/*
 * Checks whether a server at a given address and port presents a certificate whose SHA-1
 * fingerprint matches an expected one. verify builds a one-off Retrofit client on an OkHttp client
 * whose trust manager pins that fingerprint. It then requests the version endpoint and reports
 * success as true and any failure as false.
 */
package dssl.client.network;

import io.reactivex.Single;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

final public class TrassirVerificationApi {
  /**
   * Builds an OkHttp client whose TLS handshake succeeds only for a server certificate with the
   * given fingerprint. Any setup failure is rethrown unchecked, so it escapes verify directly
   * instead of becoming false.
   */
  private static OkHttpClient getFingerprintTrustClient(final String fingerprint) {
    try {
      final X509TrustManager trustManager = new X509TrustManager() {

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
          // Client-side checks always throw, so this trust manager never accepts a presented
          // client certificate.
          throw new CertificateException("invalid connection");
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
          // Every failure inside, including the chain-length and mismatch errors, is rethrown as
          // CertificateException, which aborts the handshake.
          try {
            // Only a single certificate is accepted, so a chain that includes an intermediate
            // fails even if the leaf matches.
            if (chain.length != 1)
              throw new RuntimeException("wrong number of certificates in chain");

            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            final byte[] raw = sha1.digest(chain[0].getEncoded());

            // Formats the digest as uppercase hex pairs separated by single spaces: bytes 0x0A and
            // 0xFF give "0A FF". The 20 SHA-1 bytes need 20*3-1 = 59 chars, which is the builder's
            // capacity. The expected fingerprint must use exactly this format, because the
            // comparison is case- and spacing-sensitive.
            final StringBuilder sha1String = new StringBuilder(raw.length * 3 - 1);
            sha1String.append(String.format("%02X", raw[0]));
            for (int i = 1; i < raw.length; ++i)
              sha1String.append(String.format(" %02X", raw[i]));

            if (!fingerprint.equals(sha1String.toString()))
              throw new RuntimeException("fingerprints not equal");
          } catch (Exception e) {
            throw new CertificateException("invalid ssl fingerprint", e);
          }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          // Advertises no issuers, so acceptance rests entirely on the fingerprint comparison.
          return new X509Certificate[0];
        }
      };

      final SSLContext sslContext = SSLContext.getInstance("TLS");
      // Null key managers and a null random source keep the provider defaults; only the trust
      // manager is replaced.
      sslContext.init(null, new TrustManager[] { trustManager }, null);

      // Socket factory that only accepts the certificate with the expected SHA-1 fingerprint
      final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

      return new OkHttpClient.Builder()
          .sslSocketFactory(sslSocketFactory, trustManager)
          .hostnameVerifier((s, sslSession) -> true)
          .build();

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static public Single<Boolean> verify(final String address, final int port, final String fingerprint) {
    // The response body is ignored. Any successful version reply maps to true, while a handshake
    // rejection, an HTTP error or a network error all become false.
    return new Retrofit.Builder()
        .baseUrl("https://" + address + ":" + port + "/")
        .client(getFingerprintTrustClient(fingerprint))
        .addConverterFactory(ScalarsConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build().create(TrassirSdkService.class).getVersion()
        .map(v -> true)
        .onErrorReturnItem(false);
  }
}
