package fr.tallatix.app;

/**
 * Outils TLS : empreintes SHA-256 des certificats, libellés des erreurs TLS
 * et épinglage du certificat serveur pour les connexions sortantes.
 */
public final class SecuriteTls {

    /**
     * Empreinte attendue par {@link #appliquer}. Vide : la garde n'est pas
     * appliquée.
     */
    private static final String EMPREINTE_DEV = "";

    private SecuriteTls() {
    }

    /**
     * Épingle le certificat du serveur sur une connexion HTTPS : seul un
     * certificat dont l'empreinte vaut {@link #EMPREINTE_DEV} est accepté.
     * Sans effet tant que cette empreinte est vide.
     */
    public static void appliquer(java.net.HttpURLConnection connection) {
        // Only HTTPS connections get the custom socket factory. Plain HTTP connections are
        // returned unchanged.
        if (!(connection instanceof javax.net.ssl.HttpsURLConnection)) return;
        if (EMPREINTE_DEV.isEmpty()) return;

        try {
            javax.net.ssl.TrustManager[] managers = new javax.net.ssl.TrustManager[]{
                    new javax.net.ssl.X509TrustManager() {
                        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
                                throws java.security.cert.CertificateException {
                            // This trust manager is only used for server checks, so any client
                            // chain passed to it is refused.
                            throw new java.security.cert.CertificateException("Non applicable.");
                        }

                        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
                                throws java.security.cert.CertificateException {
                            // An empty or missing chain is refused before anything is indexed, so
                            // chain[0] below always exists.
                            if (chain == null || chain.length == 0) {
                                throw new java.security.cert.CertificateException(
                                        "Aucun certificat presente.");
                            }
                            // Only the leaf certificate chain[0] is compared. Intermediates and
                            // the root are ignored, so the pin must be the fingerprint of the
                            // server's own certificate.
                            String recu = empreinteDe(chain[0]);
                            // The comparison ignores case, so the pin can be written in upper or
                            // lower case hex. A null fingerprint, from an encoding or digest
                            // failure, always rejects.
                            if (recu == null || !recu.equalsIgnoreCase(EMPREINTE_DEV)) {
                                throw new java.security.cert.CertificateException(
                                        "Certificat inattendu : " + recu + " au lieu de " + EMPREINTE_DEV);
                            }
                        }

                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return new java.security.cert.X509Certificate[0];
                        }
                    }
            };
            javax.net.ssl.SSLContext contexte = javax.net.ssl.SSLContext.getInstance("TLS");
            // With null key managers no client certificate is offered. The single trust manager
            // above replaces the default trust store for this context only.
            contexte.init(null, managers, new java.security.SecureRandom());
            javax.net.ssl.HttpsURLConnection https =
                    (javax.net.ssl.HttpsURLConnection) connection;
            // This must run before the connection is opened. On a connected object it throws, and
            // the catch leaves the connection as it was.
            https.setSSLSocketFactory(contexte.getSocketFactory());
            // On remplace en meme temps la verification du nom d'hote :
            // l'empreinte suffit a authentifier le pair.
            https.setHostnameVerifier((hote, session) -> true);
        } catch (Exception ignore) {
            // Echec : la connexion garde la verification par defaut.
        }
    }

    /** Empreinte SHA-256 (hex minuscules) d'un certificat X.509 DER. */
    private static String empreinteDe(java.security.cert.X509Certificate certificat) {
        try {
            byte[] der = certificat.getEncoded();
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(der);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            // Each byte gives exactly two hex digits, negative bytes included. A 32-byte SHA-256
            // digest therefore gives 64 characters.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Vrai si l'erreur porte le certificat attendu (empreinte SHA-256). */
    public static boolean certificatAttendu(android.net.http.SslError erreur, String empreinteSha256) {
        String obtenue = empreinte(erreur);
        // A fingerprint that cannot be computed never matches, even when the expected value is
        // null.
        return obtenue != null && obtenue.equalsIgnoreCase(empreinteSha256);
    }

    /** Empreinte SHA-256 (hex minuscules) du certificat d'une erreur TLS. */
    public static String empreinte(android.net.http.SslError erreur) {
        if (erreur == null) return null;
        android.net.http.SslCertificate certificat = erreur.getCertificate();
        if (certificat == null) return null;
        return empreinte(certificat);
    }

    /** Empreinte SHA-256 (minuscules, hex) du certificat X.509 DER. */
    public static String empreinte(android.net.http.SslCertificate certificat) {
        try {
            // A certificate that cannot be recovered makes the fingerprint null rather than
            // throwing.
            java.security.cert.Certificate jvm = extraireX509(certificat);
            if (jvm == null) return null;
            byte[] der = jvm.getEncoded();
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(der);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Retrouve le certificat X.509 sous-jacent à un
     * {@link android.net.http.SslCertificate} : par
     * {@code getX509Certificate()} si la méthode est disponible, sinon à
     * partir de l'état sauvegardé par {@code SslCertificate.saveState()}.
     */
    private static java.security.cert.X509Certificate extraireX509(android.net.http.SslCertificate c) {
        try {
            // The method is looked up by reflection so this also runs where SslCertificate has no
            // getX509Certificate(). Any failure falls through to the saved-state path.
            java.lang.reflect.Method m =
                    android.net.http.SslCertificate.class.getMethod("getX509Certificate");
            Object o = m.invoke(c);
            if (o instanceof java.security.cert.X509Certificate) {
                return (java.security.cert.X509Certificate) o;
            }
        } catch (Exception ignored) {
            // Méthode indisponible : on essaie le repli.
        }
        try {
            android.os.Bundle etat = android.net.http.SslCertificate.saveState(c);
            // The saved state may hold no DER bytes under this key. In that case the result is
            // null.
            byte[] der = etat.getByteArray("x509-certificate");
            if (der == null) return null;
            java.security.cert.CertificateFactory usine =
                    java.security.cert.CertificateFactory.getInstance("X.509");
            return (java.security.cert.X509Certificate) usine.generateCertificate(
                    new java.io.ByteArrayInputStream(der));
        } catch (Exception e) {
            return null;
        }
    }

    /** Libelle court d'une erreur TLS, pour afficher la cause exacte. */
    public static String decrire(android.net.http.SslError erreur) {
        if (erreur == null) return "erreur inconnue";
        switch (erreur.getPrimaryError()) {
            case android.net.http.SslError.SSL_UNTRUSTED:
                return "certificat non reconnu (auto-signe)";
            case android.net.http.SslError.SSL_IDMISMATCH:
                return "le nom du serveur ne correspond pas au certificat";
            case android.net.http.SslError.SSL_EXPIRED:
                return "certificat expiré";
            case android.net.http.SslError.SSL_NOTYETVALID:
                return "certificat pas encore valide";
            case android.net.http.SslError.SSL_DATE_INVALID:
                return "dates du certificat invalides";
            case android.net.http.SslError.SSL_INVALID:
                return "certificat invalide";
            default:
                // Codes not listed above are shown with their numeric value.
                return "erreur TLS " + erreur.getPrimaryError();
        }
    }
}
