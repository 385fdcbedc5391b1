/*
 * Decides each SSL error by the certificate alone: the request continues only when a verifier has
 * been set and accepts the error's certificate. With no verifier, or a rejection, the handler is
 * cancelled and that load stops.
 */
package com.zallelix.xcahost.webview;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that accepts an SSL error only for a certificate its verifier accepts
 */
public class XCAWebViewClient extends WebViewClient {
    private SslCertificateVerifier verifier;

    public void setVerifier(SslCertificateVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (verifier != null && verifier.verify(error.getCertificate())) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }

    public interface SslCertificateVerifier {

        boolean verify(SslCertificate cert);
    }
}
