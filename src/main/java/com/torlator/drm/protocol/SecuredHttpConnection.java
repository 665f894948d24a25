/*
 * Sets up HTTPS for the inherited httpClient. The constructor opens a BKS keystore from an Android
 * raw resource, createFactory loads it and wraps it in an SSLSocketFactory, and the result is
 * registered as the "https" scheme on port 443 in the client's scheme registry. The resource
 * stream is closed in a finally block whatever happens, and a failed close is only logged.
 * Failures to read the store or build the factory surface as DeviceConfigurationException, so a
 * constructor that returns normally has registered the scheme.
 */
package com.torlator.drm.protocol;

import android.content.Context;

import com.torlator.api.DeviceConfigurationException;
import com.torlator.drm.Loggers;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class SecuredHttpConnection extends HttpConnection {

    /**
     * Shared by every instance; applies the library's browser-compatible host name matching to
     * each connection made through the factory.
     */
    private static final X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

    public SecuredHttpConnection(Context context, int storeId) throws DeviceConfigurationException {
        final InputStream in = context.getResources().openRawResource(storeId);
        if (in == null) {
            throw new DeviceConfigurationException("Cannot open application's keystore");
        }
        try {
            final SSLSocketFactory sf = createFactory(in);
            final Scheme scheme = new Scheme("https", sf, 443);
            final SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
            // Registering under "https" replaces any scheme of that name already in the registry,
            // so https requests from this client go through the keystore-backed factory.
            registry.register(scheme);
        } finally {
            tryClose(in);
        }
    }

    private void tryClose(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            Loggers.logEatedException(e);
        }
    }

    private SSLSocketFactory createFactory(InputStream in) throws DeviceConfigurationException {
        final KeyStore trusted;
        try {
            // A missing BKS keystore type is handled differently from the errors below: it is
            // logged and becomes an unchecked IllegalStateException.
            trusted = KeyStore.getInstance("BKS");
        } catch (KeyStoreException e1) {
            Loggers.logUnexpectedException(e1);
            throw new IllegalStateException();
        }
        try {
            // Loading reads and checks the stream with the given password; a wrong password,
            // corrupt data or an unreadable stream all end in the same
            // DeviceConfigurationException.
            trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
        } catch (NoSuchAlgorithmException e) {
            throw new DeviceConfigurationException("Cannot open certificate", e);
        } catch (CertificateException e) {
            throw new DeviceConfigurationException("Cannot open certificate", e);
        } catch (IOException e) {
            throw new DeviceConfigurationException("Cannot open certificate", e);
        }
        try {
            // This constructor takes the store as its truststore, so server certificates are
            // checked against the entries loaded above.
            final SSLSocketFactory sf = new SSLSocketFactory(trusted);
            sf.setHostnameVerifier(hostnameVerifier);
            return sf;
        } catch (KeyManagementException e1) {
            throw new DeviceConfigurationException("Cannot crate SSL factory", e1);
        } catch (NoSuchAlgorithmException e1) {
            throw new DeviceConfigurationException("Cannot crate SSL factory", e1);
        } catch (KeyStoreException e1) {
            throw new DeviceConfigurationException("Cannot crate SSL factory", e1);
        } catch (UnrecoverableKeyException e1) {
            throw new DeviceConfigurationException("Cannot crate SSL factory", e1);
        }
    }
}
