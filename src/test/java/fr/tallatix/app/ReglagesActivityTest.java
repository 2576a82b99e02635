/*
 * Tests the settings screen, plus the address and certificate rules it shares with MainActivity
 * and SecuriteTls. The address field stays hidden until the version label gets a long click.
 * Saving checks and trims the address before storing it. essayer presses the test button and polls
 * the result text until it no longer shows the in-progress string, because the probe answers off
 * the main thread. The last test covers stored-address fallback, which hosts count as the site,
 * and how TLS errors are matched and described.
 */
package fr.tallatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class ReglagesActivityTest extends Banc {

    private ReglagesActivity reglages;

    private void ouvrir() {
        // setup takes the activity through create, start and resume, so its views exist before any
        // lookup.
        reglages = Robolectric.buildActivity(ReglagesActivity.class).setup().get();
    }

    private View vue(int id) {
        return reglages.findViewById(id);
    }

    private void enregistrer(String adresse) {
        ((EditText) vue(R.id.champ_url)).setText(adresse);
        vue(R.id.btn_enregistrer).performClick();
    }

    private String essayer(String adresse) throws Exception {
        ((EditText) vue(R.id.champ_url)).setText(adresse);
        vue(R.id.btn_essayer).performClick();
        TextView resultat = (TextView) vue(R.id.resultat_essai);
        String attente = reglages.getString(R.string.essai_en_cours);
        // At most 400 polls of 25 ms, about 10 s, before reading whatever text is shown.
        for (int i = 0; i < 400 && attente.contentEquals(resultat.getText()); i++) {
            Thread.sleep(25);
            attendre();
        }
        return resultat.getText().toString();
    }

    @Test
    public void adresseCacheeEnregistreeOuRefusee() {
        ouvrir();
        assertEquals("Version 1.6.1 (13)", ((TextView) vue(R.id.version_app)).getText().toString());
        assertEquals(View.GONE, vue(R.id.champ_url).getVisibility());
        vue(R.id.version_app).performLongClick();
        assertEquals(View.VISIBLE, vue(R.id.champ_url).getVisibility());
        assertEquals(View.GONE, vue(R.id.adresse_masquee).getVisibility());

        // An empty address and a non-http scheme are each refused with the same toast, and nothing
        // is stored.
        for (String mauvaise : new String[]{"", "ftp://portail.example/"}) {
            enregistrer(mauvaise);
            assertEquals(reglages.getString(R.string.url_invalide), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(prefs().contains(MainActivity.CLE_URL));
        vue(R.id.btn_defaut).performClick();
        assertEquals("https://portail.example/accueil.php", ((EditText) vue(R.id.champ_url)).getText().toString());
        enregistrer(" http://serveur.local/accueil.php ");
        // Surrounding spaces are trimmed, and plain http is accepted for a local server.
        assertEquals("http://serveur.local/accueil.php", prefs().getString(MainActivity.CLE_URL, null));
        assertTrue(prefs().getBoolean("url_modifiee", false));
        assertEquals(reglages.getString(R.string.url_enregistree), ShadowToast.getTextOfLatestToast());
        // A successful save closes the screen.
        assertTrue(reglages.isFinishing());
    }

    @Test
    public void essaiDUneAdresse() throws Exception {
        ouvrir();
        String http = essayer(servir("/", "") + "/accueil.php");
        assertTrue(http, http.startsWith(reglages.getString(R.string.essai_reponse, 200)));
        // A plain-http answer ends with the notice that the connection is not encrypted over TLS.
        assertTrue(http.endsWith(reglages.getString(R.string.essai_http_simple)));

        KeyStore magasin = magasin();
        String https = essayer(servirTls(magasin, "/", "") + "/");
        String empreinte = sha256(magasin.getCertificate("gex"));
        assertTrue(https, https.contains(reglages.getString(R.string.essai_empreinte, empreinte)));
        // The test certificate from magasin is shown with its SHA-256 fingerprint and reported as
        // differing from the one expected.
        assertTrue(https.endsWith(reglages.getString(R.string.essai_certificat_different)));

        String ferme = "http://127.0.0.1:" + serveur.getAddress().getPort() + "/";
        arreterServeur();
        // The address is captured before the server stops. essai_echec formatted with an empty
        // argument and trimmed gives its fixed prefix, which the failure text must start with.
        assertTrue(essayer(ferme).startsWith(reglages.getString(R.string.essai_echec, "").trim()));
    }

    @Test
    public void reglesDAdresseEtDeCertificat() throws Exception {
        lancer();
        for (String ancienne : new String[]{"http://10.0.0.4/accueil.php", "https://NASWEB.local/"}) {
            prefs().edit().putString(MainActivity.CLE_URL, ancienne).apply();
            // Each of these older stored addresses is rejected on read: urlServeur returns the
            // default and removes the key.
            assertEquals("https://portail.example/accueil.php", activite.urlServeur());
            assertFalse(prefs().contains(MainActivity.CLE_URL));
        }
        assertTrue(MainActivity.surLeSite(Uri.parse("https://Portail.EXAMPLE/Carte.php")));
        // surLeSite compares the host regardless of case, but requires https and the default port,
        // and gives false for null.
        assertFalse(MainActivity.surLeSite(Uri.parse("https://portail.example:8443/")));
        assertFalse(MainActivity.surLeSite(Uri.parse("http://portail.example/")));
        assertFalse(MainActivity.surLeSite(null));

        X509Certificate certificat = (X509Certificate) magasin().getCertificate("gex");
        SslError erreur = new SslError(SslError.SSL_EXPIRED, new SslCertificate(certificat), "https://x/");
        // The fingerprint comparison ignores case, since an upper-case copy still matches, while
        // an empty expected fingerprint never does.
        assertTrue(SecuriteTls.certificatAttendu(erreur, sha256(certificat).toUpperCase()));
        assertFalse(SecuriteTls.certificatAttendu(erreur, ""));
        assertFalse(SecuriteTls.certificatAttendu(null, null));
        assertNull(SecuriteTls.empreinte((SslError) null));
        assertEquals("certificat expiré", SecuriteTls.decrire(erreur));
        assertEquals("le nom du serveur ne correspond pas au certificat",
                SecuriteTls.decrire(new SslError(SslError.SSL_IDMISMATCH, new SslCertificate(certificat), "https://x/")));
        assertEquals("erreur inconnue", SecuriteTls.decrire(null));
    }
}
