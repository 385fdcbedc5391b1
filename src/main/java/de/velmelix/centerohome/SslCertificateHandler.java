/*
 * Accepts a WebView server certificate only when its issued-to common name is present and contains
 * "centero-velmelix"; otherwise returns false.
 */
package de.velmelix.centerohome;

import android.net.http.SslCertificate;

import com.zallelix.xcahost.webview.XCAWebViewClient;

public class SslCertificateHandler implements XCAWebViewClient.SslCertificateVerifier {

    @Override
    public boolean verify(SslCertificate cert) {
        if(cert.getIssuedTo().getCName() == null || !cert.getIssuedTo().getCName().contains("centero-velmelix")) {
            return false;
        }
        return true;
    }
}
