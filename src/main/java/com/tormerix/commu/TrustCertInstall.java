/*
 * Builds an in-memory trust store holding one X.509 certificate read from the stream given to the
 * constructor. The constructor prepares an empty key store, and install parses the certificate
 * into it once, then returns the cached store on later calls.
 */
package com.tormerix.commu;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class TrustCertInstall {
    private KeyStore keystore = null;
    private List<String> listAliase = new ArrayList<>();
    /**
     * Set only after a successful install; while false, each install call reads the stream again.
     */
    private boolean hasLoad;
    private InputStream mcertInfo;
    public TrustCertInstall(InputStream certIS){
        this.mcertInfo = certIS;
        init();
    }

    private void init() {
        if(!hasLoad){
            try {
                keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream creates an empty key store, which must happen before
                // setEntry can be called.
                keystore.load(null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public KeyStore install() {
        if(hasLoad){
            return keystore;
        }
        InputStream caIS = null;
        try {
            caIS = mcertInfo;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(caIS);
            // A trusted-certificate entry needs no password, so the protection parameter is null.
            keystore.setEntry("FinanceCA", new KeyStore.TrustedCertificateEntry(certificate), null);
            listAliase.add("FinanceCA");
        }catch (CertificateException ce){
            ce.printStackTrace();
            // Failures return null and leave hasLoad false.
            return null;
        }catch (KeyStoreException e){
            e.printStackTrace();
            return null;
        }
        finally {
            // The finally block closes the stream on both the success and failure paths.
            try {
                caIS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // on success the stream is closed a second time
        try {
            caIS.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        hasLoad = true;
        return keystore;
    }
}
