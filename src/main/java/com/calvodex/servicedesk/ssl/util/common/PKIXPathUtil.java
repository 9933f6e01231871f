package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * The custom trust stores of the modules that reach servers with certificates the JVM does not
 * trust (a module such as "aplusInteg"): the certificates an administrator accepted, in
 * conf/truststore/<module>.p12 under the server home. A trust store holds only public
 * certificates, so it is kept without a password.
 */
public class PKIXPathUtil {
    private static final Logger LOGGER = Logger.getLogger(PKIXPathUtil.class.getName());
    private static final PKIXPathUtil INSTANCE = new PKIXPathUtil();
    private static final char[] NO_PASSWORD = new char[0];

    private PKIXPathUtil() {
    }

    public static PKIXPathUtil getInstance() {
        return INSTANCE;
    }

    private File getTrustStoreFile(String module) {
        return new File(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "truststore" + File.separator + module + ".p12");
    }

    public boolean isCustomTrustStoreConfigured(String module) {
        return getTrustStoreFile(module).exists();
    }

    /** Adds the certificate to the module's trust store, made when missing; the audit (ip_address, user_agent, user_id) says who did. */
    public synchronized void addCertificate(String module, X509Certificate certificate, JSONObject audit) throws Exception {
        File file = getTrustStoreFile(module);
        KeyStore store;
        if (file.exists()) {
            store = KeyStore.getInstance(file, NO_PASSWORD);
        } else {
            store = KeyStore.getInstance("PKCS12");
            store.load(null, NO_PASSWORD);
            file.getParentFile().mkdirs();
        }
        store.setCertificateEntry(certificate.getSubjectX500Principal().getName(), certificate);
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, NO_PASSWORD);
        }
        LOGGER.info("The certificate of " + certificate.getSubjectX500Principal().getName() + " was added to the trust store of " + module + " by " + audit);
    }

    /** Deletes the module's trust store; the audit (ip_address, user_agent, user_id) says who did. */
    public synchronized void removeCustomTrustStore(String module, JSONObject audit) {
        if (getTrustStoreFile(module).delete()) {
            LOGGER.info("The trust store of " + module + " was removed by " + audit);
        }
    }

    /** Sockets that trust the servers the JVM trusts and, when the module has a trust store, those its certificates vouch for. */
    public SSLSocketFactory getSSLSocketFactory(String module) throws Exception {
        X509TrustManager defaults = getTrustManager(null);
        X509TrustManager custom = isCustomTrustStoreConfigured(module) ? getTrustManager(KeyStore.getInstance(getTrustStoreFile(module), NO_PASSWORD)) : null;
        X509TrustManager trustManager = new X509TrustManager() {
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    defaults.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    if (custom == null) {
                        throw e;
                    }
                    custom.checkServerTrusted(chain, authType);
                }
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                defaults.checkClientTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return defaults.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {trustManager}, null);
        return context.getSocketFactory();
    }

    /** The trust manager of the store; of the JVM's trusted certificates for null. */
    private static X509TrustManager getTrustManager(KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }
}
