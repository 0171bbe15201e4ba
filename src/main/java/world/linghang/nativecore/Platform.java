/*
 * Host services passed to the native engine factories, with one method each to name the default
 * interface, list interfaces, protect a descriptor, open a tun from runtime JSON, sign a Base64
 * challenge and report a network-extension context.
 */
package world.linghang.nativecore;

import java.io.IOException;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import org.json.JSONException;

public interface Platform {
    String defaultInterface();

    String networkInterfaces() throws SocketException, JSONException;

    boolean protect(int fd);

    int openTun(String runtimeMetaJSON);

    /**
     * Implementations may throw keystore, signing and certificate errors while signing.
     */
    String signTransportProof(String challengeBase64) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableEntryException, CertificateException;

    boolean underNetworkExtension();
}
