package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/** The details of a signing certificate, as the properties of an SDK event. */
class CertificateEvent extends HashMap<String, String> {
    CertificateEvent(X509Certificate cert) {
        put("subject", cert.getSubjectX500Principal().getName());
        put("issuer", cert.getIssuerX500Principal().getName());
        put("serial", cert.getSerialNumber().toString(16));
        put("notBefore", String.valueOf(cert.getNotBefore().getTime()));
        put("notAfter", String.valueOf(cert.getNotAfter().getTime()));
    }
}
