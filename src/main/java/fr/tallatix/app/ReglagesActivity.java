/*
 * Lets the user check, save or reset the server address that MainActivity reads from the shared
 * preferences, and test an address off the main thread. The test sends a HEAD request on one
 * background thread, hashes the server's leaf certificate with SHA-256, then posts a text report
 * back to the main looper for display. The address field and its two buttons stay hidden until a
 * long press on the version line reveals them. Saving closes the screen, and destroying it stops
 * the background thread.
 */
package fr.tallatix.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Écran de réglages : permet de tester une adresse de serveur et d'afficher
 * l'empreinte (SHA-256) du certificat présenté, pour comparaison avec celle
 * attendue.
 *
 * L'adresse du serveur est cachée par défaut, derrière la version. Un appui
 * long affiche le champ de modification et ses boutons « Enregistrer » et
 * « Rétablir le défaut ».
 */
public class ReglagesActivity extends AppCompatActivity {

    private EditText champUrl;
    private TextView resultat;
    /**
     * A single thread, so tests from repeated clicks run one after another in click order, never
     * in parallel.
     */
    private final ExecutorService fil = Executors.newSingleThreadExecutor();
    private final Handler principal = new Handler(Looper.getMainLooper());

    /** Empreinte SHA-256 attendue du certificat du serveur (vide : aucune). */
    private static final String EMPREINTE_ATTENDUE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reglages);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Both views must be looked up before masquerAdresse and the listeners below use them.
        champUrl = findViewById(R.id.champ_url);
        resultat = findViewById(R.id.resultat_essai);

        // Falls back to the built-in default address when nothing has been saved under CLE_URL
        // yet.
        SharedPreferences preferences = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE);
        champUrl.setText(preferences.getString(MainActivity.CLE_URL, "https://portail.example/accueil.php"));

        // L'adresse est cachée par défaut. On l'affiche par appui long sur le
        // numéro de version.
        masquerAdresse(true);
        // Revealing is one-way: after onCreate, no code here calls masquerAdresse(true) again.
        findViewById(R.id.version_app).setOnLongClickListener(v -> {
            masquerAdresse(false);
            Toast.makeText(this, R.string.adresse_modifiable, Toast.LENGTH_SHORT).show();
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });

        ((TextView) findViewById(R.id.empreinte_attendue))
                .setText(getString(R.string.empreinte_attendue, EMPREINTE_ATTENDUE));
        ((TextView) findViewById(R.id.version_app))
                .setText(getString(R.string.version_installee,
                        BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        findViewById(R.id.btn_essayer).setOnClickListener(v -> essayer());
        findViewById(R.id.btn_enregistrer).setOnClickListener(v -> enregistrer());
        // Only refills the field; the default is stored only if the user then presses Save.
        findViewById(R.id.btn_defaut).setOnClickListener(v ->
                champUrl.setText("https://portail.example/accueil.php"));
    }

    /** Affiche ou masque le champ d'adresse et ses boutons d'action. */
    private void masquerAdresse(boolean masquer) {
        int visibilite = masquer ? View.GONE : View.VISIBLE;
        champUrl.setVisibility(visibilite);
        findViewById(R.id.btn_enregistrer).setVisibility(visibilite);
        findViewById(R.id.btn_defaut).setVisibility(visibilite);
        // The placeholder line is visible exactly when the field is hidden, so one of the two
        // always shows.
        findViewById(R.id.adresse_masquee).setVisibility(masquer ? View.VISIBLE : View.GONE);
    }

    private void enregistrer() {
        String url = champUrl.getText().toString().trim();
        if (TextUtils.isEmpty(url) || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            Toast.makeText(this, R.string.url_invalide, Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences.Editor edition = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).edit();
        // The extra flag records that the address was set by hand; apply() writes in the
        // background, so finish() does not wait for the disk.
        edition.putString(MainActivity.CLE_URL, url).putBoolean("url_modifiee", true);
        edition.apply();
        Toast.makeText(this, R.string.url_enregistree, Toast.LENGTH_SHORT).show();
        finish();
    }

    /** Contacte l'adresse saisie et affiche le code de réponse et l'empreinte du certificat. */
    private void essayer() {
        // The text is read here on the main thread, because the view must not be touched from the
        // executor.
        String url = champUrl.getText().toString().trim();
        resultat.setText(R.string.essai_en_cours);

        fil.execute(() -> {
            StringBuilder rapport = new StringBuilder();
            try {
                HttpURLConnection connexion = (HttpURLConnection) new URL(url).openConnection();
                connexion.setConnectTimeout(8000);
                connexion.setReadTimeout(8000);
                // HEAD asks only for headers, which is enough for the status code and the TLS
                // handshake without downloading a body.
                connexion.setRequestMethod("HEAD");
                connexion.setInstanceFollowRedirects(true);

                if (connexion instanceof HttpsURLConnection) {
                    HttpsURLConnection tls = (HttpsURLConnection) connexion;
                    // For HTTPS, any certificate chain and any host name are accepted, so the
                    // handshake completes and the presented certificate can be read even when it
                    // would not validate normally.
                    tls.setSSLSocketFactory(fabriquePermissive());
                    tls.setHostnameVerifier((hote, session) -> true);
                }

                // Le certificat se lit une fois connecté, avant la réponse : une réponse à HEAD
                // peut déjà rendre la connexion.
                connexion.connect();
                // Plain HTTP connections carry no certificates, so chaine stays null for them.
                Certificate[] chaine = connexion instanceof HttpsURLConnection
                        ? ((HttpsURLConnection) connexion).getServerCertificates() : null;
                int code = connexion.getResponseCode();
                rapport.append(getString(R.string.essai_reponse, code)).append('\n');

                if (connexion instanceof HttpsURLConnection) {
                    if (chaine != null && chaine.length > 0) {
                        // Index 0 is the server's own certificate; its DER encoding is what gets
                        // hashed.
                        String empreinte = empreinte(chaine[0].getEncoded());
                        rapport.append('\n').append(getString(R.string.essai_empreinte, empreinte)).append('\n');
                        // Case-insensitive because empreinte() produces lowercase hex, while the
                        // expected value may be written in uppercase.
                        rapport.append(empreinte.equalsIgnoreCase(EMPREINTE_ATTENDUE)
                                ? getString(R.string.essai_certificat_ok)
                                : getString(R.string.essai_certificat_different));
                    }
                } else {
                    rapport.append('\n').append(getString(R.string.essai_http_simple));
                }
                connexion.disconnect();
            } catch (Exception e) {
                // Any failure, such as a malformed address, an 8-second timeout or a handshake
                // error, appends the exception class and message after whatever the report already
                // held.
                rapport.append(getString(R.string.essai_echec,
                        e.getClass().getSimpleName() + " : " + e.getMessage()));
            }
            String texte = rapport.toString();
            // The finished text goes to the main looper, the only thread allowed to update
            // resultat.
            principal.post(() -> resultat.setText(texte));
        });
    }

    private static String empreinte(byte[] certificat) throws Exception {
        byte[] condense = MessageDigest.getInstance("SHA-256").digest(certificat);
        StringBuilder hex = new StringBuilder(condense.length * 2);
        for (byte b : condense) {
            // %02x pads to two digits and treats a negative byte as unsigned: -1 becomes "ff" and
            // 10 becomes "0a", so 32 digest bytes give 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Accepte tous les certificats, uniquement pour ce test de diagnostic. */
    private static SSLSocketFactory fabriquePermissive() throws Exception {
        // Both check methods return without throwing, which is how every chain gets accepted.
        TrustManager[] acceptTout = new TrustManager[]{
                new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] certificat, String type) { }
                    public void checkServerTrusted(X509Certificate[] certificat, String type) { }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }
        };
        SSLContext contexte = SSLContext.getInstance("TLS");
        // The null key managers mean no client certificate is offered.
        contexte.init(null, acceptTout, new SecureRandom());
        return contexte.getSocketFactory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar just closes this screen.
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running test and drops any test still queued.
        fil.shutdownNow();
        super.onDestroy();
    }
}
