package fr.tallatix.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

/**
 * Écran unique : une WebView plein écran sur le site du serveur.
 *
 * <p>Principe : l'application ne refait pas le site en natif. On charge la page
 * du serveur, tout son JavaScript continue de fonctionner, et on ouvre ailleurs
 * tout ce qui sort du domaine du serveur.
 *
 * <p>On branche les capacités système que la page attend : localisation (la
 * WebView ne demande pas la permission toute seule), micro, choix de fichier
 * et téléchargements.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request codes must stay distinct, because permission and activity results are routed by
     * their value alone.
     */
    private static final int DEMANDE_LOCALISATION = 1001;
    private static final int DEMANDE_FICHIER = 1002;
    private static final int DEMANDE_MICRO = 1003;
    /**
     * Public, so other classes can ask for notifications. Its result is ignored here.
     */
    public static final int DEMANDE_NOTIFICATIONS = 1004;
    public static final String PREFS = "tallatix";
    public static final String CLE_URL = "url_serveur";

    private WebView vue;
    private SwipeRefreshLayout rafraichissement;
    private View ecranErreur;
    private MiseAJourApp miseAJour;
    private boolean erreurAffichee = false;
    private ValueCallback<Uri[]> rappelFichier;
    private GeolocationPermissions.Callback rappelGeoloc;
    private String origineEnAttente;
    /** La demande de micro de la page, en attente de la permission du système. */
    private PermissionRequest requeteMicro;
    /** Le pont voix, fermé avec l'écran. */
    private PontVoix pontVoix;
    /** Le pont de position, joignable depuis l'activité. */
    private PontPosition pontPosition;
    private PontVeille pontVeille;
    private PontAchat pontAchat;
    /** Faux quand la page réserve le geste de glisser vers le bas. */
    private volatile boolean rafraichissementAutorise = true;
    /** Vrai si la WebView prend en charge l'authentification web (clés d'accès). */
    private volatile boolean cleAccesActive = false;

    @Override
    protected void onCreate(Bundle etatSauve) {
        // Set before super.onCreate so the theme applies to the window being created.
        setTheme(R.style.Theme_Gexplorer);
        super.onCreate(etatSauve);
        setContentView(R.layout.activity_main);

        vue = findViewById(R.id.vue_web);
        rafraichissement = findViewById(R.id.rafraichissement);
        ecranErreur = findViewById(R.id.ecran_erreur);

        configurerVue();
        brancherRetour();

        findViewById(R.id.btn_reessayer).setOnClickListener(v -> recharger());
        findViewById(R.id.btn_reglages_erreur).setOnClickListener(
                v -> startActivity(new Intent(this, ReglagesActivity.class)));

        // Le tirer-pour-rafraîchir ne part que du haut de la page, et seulement
        // si la page l'autorise.
        rafraichissement.setColorSchemeColors(0xFF1F6F5C, 0xFFE0A458);
        rafraichissement.setOnRefreshListener(this::recharger);
        // Returning true means the child can still scroll up, which blocks the gesture: a pull
        // only starts when the page allows it and the WebView is scrolled to the very top.
        rafraichissement.setOnChildScrollUpCallback(
                (parent, enfant) -> !rafraichissementAutorise || vue.getScrollY() > 0);

        // Vérifie s'il existe une nouvelle version de l'appli.
        miseAJour = new MiseAJourApp(this);
        miseAJour.verifier(false);

        // Location is asked for at launch, not only when the page needs it.
        if (!positionAutorisee()) demanderPosition();

        if (etatSauve != null) {
            // Restores the WebView history and page instead of loading the start address again.
            vue.restoreState(etatSauve);
        } else {
            // Une notification ou un lien peut ouvrir une page précise.
            vue.loadUrl(urlDepart());
        }
    }

    /** La page à charger au lancement, selon l'intention reçue. */
    private String urlDepart() {
        Intent intent = getIntent();
        String page = ModulePush.pageDeNotification(intent);
        if (page != null) {
            // On colle le chemin reçu à l'adresse du serveur telle qu'elle est
            // réglée.
            return dossierServeur() + page;
        }
        // Un lien vers le site ouvre directement la bonne page.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && surLeSite(intent.getData())) {
            return intent.getData().toString();
        }
        return urlServeur();
    }

    /**
     * Vrai si le lien pointe vers le site lui-même, donc s'il doit s'ouvrir dans
     * l'appli plutôt qu'ailleurs. On compare l'hôte, pas la chaîne entière : un
     * chemin en majuscules ne doit pas nous faire sortir du site.
     */
    static boolean surLeSite(Uri uri) {
        if (uri == null) return false;
        Uri serveur = Uri.parse("https://portail.example");
        return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getPort() == -1
                && serveur.getHost() != null
                && serveur.getHost().equalsIgnoreCase(uri.getHost());
    }

    /** L'adresse du serveur telle qu'elle est réglée. */
    public String urlServeur() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String parDefaut = "https://portail.example/accueil.php";
        String url = prefs.getString(CLE_URL, parDefaut);

        // Les anciennes adresses locales ne sont plus valables : on les efface
        // et on revient à l'adresse par défaut.
        boolean refusee = url != null
                && (url.contains("203.0.113.10")
                || url.contains("10.0.0.")
                || url.toLowerCase().contains("nasweb"));
        // The refused address is removed from the preferences, so later reads fall back to the
        // default directly.
        if (refusee) {
            prefs.edit().remove(CLE_URL).apply();
            url = parDefaut;
        }
        return url;
    }

    /**
     * L'adresse du serveur sans son dernier segment (accueil.php), réduite à
     * « / » quand elle n'a que l'hôte.
     */
    public String dossierServeur() {
        return urlServeur().replaceFirst("(?<!/)(/[^/]*)?$", "/");
    }

    /**
     * L'activité existe déjà quand une notification arrive : Android renvoie
     * l'intent ici au lieu d'en recréer une.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later calls to getIntent see it rather than the one that
        // created the activity.
        setIntent(intent);
        String page = ModulePush.pageDeNotification(intent);
        if (page != null) {
            // Un identifiant de Point ouvre aussi sa fiche par ce chemin.
            vue.loadUrl(dossierServeur() + page);
            return;
        }
        // Lien vers le site reçu d'une autre application.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && surLeSite(intent.getData())) {
            vue.loadUrl(intent.getData().toString());
        }
    }

    /** Vrai si le service de veille tourne. */
    public boolean veilleEnCours() {
        return ServiceVeille.enMarche();
    }

    /** Le service vient de démarrer ou de s'arrêter : on retient l'état. */
    public void noterVeille(boolean active) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean("veille_active", active).apply();
    }

    private void configurerVue() {
        WebSettings s = vue.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);

        s.setGeolocationEnabled(true);
        // La lecture de médias ne doit pas exiger un geste.
        s.setMediaPlaybackRequiresUserGesture(false);

        // The page cannot read local files or content providers.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // An https page never loads http resources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // On se nomme dans le user-agent : le serveur sait alors que la requête
        // vient de l'appli.
        s.setUserAgentString(s.getUserAgentString() + " Gexplorer/" + BuildConfig.VERSION_NAME + " (web)");

        // Cookies acceptés, sauf ceux des tiers.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(vue, false);
        // Placed before any loadUrl so the first request already carries the cookie.
        poserCookieDistribution();

        // Authentification web (clés d'accès) dans la WebView, si prise en charge.
        if (WebViewFeature.isFeatureSupported(
                WebViewFeature.WEB_AUTHENTICATION)) {
            WebSettingsCompat.setWebAuthenticationSupport(s,
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
            // Read by the page through cleAccesDisponible, so it stays false where the feature is
            // missing.
            cleAccesActive = true;
        }

        // Ponts vers le système, exposés à la page.
        pontPosition = new PontPosition(this, vue);
        pontVeille = new PontVeille(this);
        pontAchat = new PontAchat(this, vue);

        // These names are the global objects the page's JavaScript calls.
        vue.addJavascriptInterface(new PontNatif(), "GexNatif");
        vue.addJavascriptInterface(pontPosition, "GexPosition");
        vue.addJavascriptInterface(pontVeille, "GexVeille");
        // L'écoute vocale.
        pontVoix = new PontVoix(this, vue);
        vue.addJavascriptInterface(pontVoix, "GexVoix");
        // Paiement : le pont se branche lui-même sur la page.
        pontAchat.brancher();
        // Notifications.
        ModulePush.brancher(this, vue);

        vue.setWebViewClient(new ClientWeb());
        vue.setWebChromeClient(new ClientChrome());
        vue.setDownloadListener(new EcouteurTelechargement());
    }

    /**
     * On dit au serveur de quelle distribution vient l'appli dès la première
     * page, par un cookie posé à la main.
     */
    private void poserCookieDistribution() {
        try {
            String url = urlServeur();
            CookieManager gestionnaire = CookieManager.getInstance();
            // Max-Age 31536000 seconds is 365 days.
            gestionnaire.setCookie(url, "gex_distribution=web; Path=/; Max-Age=31536000; SameSite=Lax");
            gestionnaire.flush();
        } catch (Exception ignore) {
            // Échec ignoré : le cookie n'est pas indispensable.
        }
    }

    /** Fonctions natives exposées à la page sous GexNatif. */
    private class PontNatif {
        @JavascriptInterface
        public void autoriserRafraichissement(boolean autorise) {
            // Appelé par la page pour réserver ou rendre le geste de glisser.
            rafraichissementAutorise = autorise;
            // JavaScript interface methods run on a WebView background thread, not the main
            // thread. Any view or window change must be posted here, and the flag above is
            // volatile because that thread writes it.
            runOnUiThread(() -> {
                // Stops a spinner already running when the page takes the gesture for itself.
                if (!autorise) rafraichissement.setRefreshing(false);
            });
        }

        @JavascriptInterface
        public void garderEcranAllume(boolean allume) {
            // Garde l'écran allumé à la demande de la page.
            runOnUiThread(() -> {
                if (allume) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }

        @JavascriptInterface
        public void partager(String texte, String url) {
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, texte + "\n" + url);
                startActivity(Intent.createChooser(intent, getString(R.string.partager)));
            });
        }

        @JavascriptInterface
        public String version() { return BuildConfig.VERSION_NAME; }

        @JavascriptInterface
        public String distribution() { return "web"; }

        /** Vrai si la WebView prend en charge les clés d'accès. */
        @JavascriptInterface
        public boolean cleAccesDisponible() { return cleAccesActive; }
    }

    /**
     * Confie les téléchargements de la page au DownloadManager du téléphone,
     * vers le dossier Téléchargements.
     */
    private class EcouteurTelechargement implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String disposition,
                                    String mimeType, long taille) {
            try {
                DownloadManager.Request requete = new DownloadManager.Request(Uri.parse(url));
                requete.setMimeType(mimeType);
                // On transmet les cookies : certains fichiers ne sont servis
                // qu'à l'internaute connecté.
                requete.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                requete.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                String nom = URLUtil.guessFileName(url, disposition, mimeType);
                requete.setTitle(nom);
                requete.setDescription(getString(R.string.telechargement_en_cours));
                // Android can refuse this destination by throwing, which the catch below turns
                // into a message.
                requete.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nom);

                DownloadManager gestionnaire = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Without the service, nothing is queued and nothing is shown.
                if (gestionnaire != null) {
                    gestionnaire.enqueue(requete);
                    Toast.makeText(MainActivity.this,
                            getString(R.string.telechargement_lance, nom),
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Une destination refusée par Android ne doit pas fermer l'appli.
                Toast.makeText(MainActivity.this, R.string.telechargement_impossible,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Reste dans l'appli pour le site, ouvre le reste ailleurs. */
    private class ClientWeb extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView vue, WebResourceRequest requete) {
            Uri adresse = requete.getUrl();
            String schema = adresse.getScheme() == null ? "" : adresse.getScheme();

            // mailto:, tel:, intent: : on laisse le système choisir l'application.
            if (!schema.equals("http") && !schema.equals("https")) {
                // Returning true stops the WebView from loading the address itself, even when no
                // application could open it.
                return ouvrirDehors(adresse);
            }

            // The address is read again on every navigation, so a new server set in the settings
            // applies at once. Only the host is compared, not the scheme or the path.
            Uri site = Uri.parse(urlServeur());
            // Un autre domaine n'est pas contenu dans l'appli : il s'ouvre dans
            // une autre application.
            if (adresse.getHost() != null && !adresse.getHost().equalsIgnoreCase(site.getHost())) {
                return ouvrirDehors(adresse);
            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView vue, SslErrorHandler handler, SslError erreur) {
            // On ne laisse passer que le certificat attendu.
            if (SecuriteTls.certificatAttendu(erreur, "")) {
                handler.proceed();
            } else {
                handler.cancel();
                String trouvee = SecuriteTls.empreinte(erreur);
                String detail = SecuriteTls.decrire(erreur)
                        + "\n\nEmpreinte présentée :\n"
                        + (trouvee == null ? "illisible" : trouvee)
                        + "\n\nEmpreinte attendue :\n"
                        + "";
                afficherErreur(getString(R.string.erreur_certificat), detail);
            }
        }

        @Override
        public void onPageStarted(WebView vue, String url, Bitmap icone) {
            // Each new page starts with the pull gesture allowed and no error shown, until the
            // page or an error says otherwise.
            rafraichissementAutorise = true;
            erreurAffichee = false;
        }

        @Override
        public void doUpdateVisitedHistory(WebView vue, String url, boolean rechargee) {
            // On rejoue le shim GexPosition à chaque changement d'historique.
            vue.evaluateJavascript(PontPosition.shim(), null);
        }

        @Override
        public void onPageFinished(WebView vue, String url) {
            // Rejoué aussi à la fin de chaque chargement.
            vue.evaluateJavascript(PontPosition.shim(), null);
            rafraichissement.setRefreshing(false);
            // onPageFinished also fires after a failed load, so this flag keeps the error screen
            // from being hidden by the same load that raised it.
            if (!erreurAffichee) {
                ecranErreur.setVisibility(View.GONE);
                vue.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView vue, WebResourceRequest requete, WebResourceError erreur) {
            // On n'affiche l'erreur que si c'est la page elle-même qui ne charge
            // pas, pas une image ou un script.
            if (!requete.isForMainFrame()) return;
            String cause = reseauDisponible()
                    ? getString(R.string.erreur_serveur_injoignable)
                    : getString(R.string.erreur_hors_ligne);
            afficherErreur(getString(R.string.erreur_chargement), cause);
        }
    }

    /** Branche les capacités que la page attend du téléphone. */
    private class ClientChrome extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origine, GeolocationPermissions.Callback rappel) {
            // The callback and origin wait here until the system answers. demanderPosition uses
            // the same request code without them, and accorderGeoloc then does nothing.
            rappelGeoloc = rappel;
            origineEnAttente = origine;
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                accorderGeoloc(true);
            } else {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        DEMANDE_LOCALISATION);
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest requete) {
            // Seule la capture audio est acceptée.
            boolean micro = false;
            // Only audio is ever granted. A request that also asks for another resource still gets
            // audio alone.
            for (String ressource : requete.getResources()) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(ressource)) micro = true;
            }
            if (!micro) {
                requete.deny();
                return;
            }

            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // La réponse est postée sur le fil principal.
                runOnUiThread(() -> requete.grant(
                        new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}));
            } else {
                // Sinon on demande d'abord la permission au système.
                requeteMicro = requete;
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO}, DEMANDE_MICRO);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView vue, ValueCallback<Uri[]> rappel,
                                         FileChooserParams parametres) {
            // A chooser still waiting is answered with null, meaning cancelled, before being
            // replaced. Only one callback is ever held, and none is left unanswered.
            if (rappelFichier != null) {
                rappelFichier.onReceiveValue(null);
            }
            rappelFichier = rappel;
            try {
                startActivityForResult(parametres.createIntent(), DEMANDE_FICHIER);
            } catch (ActivityNotFoundException e) {
                rappelFichier = null;
                Toast.makeText(MainActivity.this, R.string.aucun_selecteur, Toast.LENGTH_SHORT).show();
                // False tells the WebView no chooser was shown. The callback has been dropped and
                // must not be answered later.
                return false;
            }
            // True promises the WebView an answer, which onActivityResult gives through the stored
            // callback.
            return true;
        }

        @Override
        public void onProgressChanged(WebView vue, int pourCent) {
            if (pourCent >= 100) {
                rafraichissement.setRefreshing(false);
            }
        }
    }

    // ─────────────────────────  Permissions  ─────────────────────────

    private boolean suiviEnCours = false;

    public boolean positionAutorisee() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Demande la position si elle ne l'est pas encore. */
    public void demanderPosition() {
        if (positionAutorisee()) return;
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                DEMANDE_LOCALISATION);
    }

    /** Demande la permission de notifier (Android 13 et plus) si elle manque. */
    public void demanderNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, DEMANDE_NOTIFICATIONS);
        }
    }

    /**
     * Relance la localisation : demande la permission si elle manque, ouvre les
     * réglages si la localisation est coupée, et sinon laisse le module de la
     * page se relancer.
     */
    public void activerPosition() {
        if (!positionAutorisee()) {
            demanderPosition();
            return;
        }
        // Permission accordée mais localisation indisponible : réglages du système.
        if (pontPosition != null && !pontPosition.disponible()) {
            try {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (ActivityNotFoundException e) {
                try {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                } catch (ActivityNotFoundException ignore) {
                    // Aucun écran de réglages disponible.
                }
            }
            return;
        }
        vue.evaluateJavascript(
                "window.Gex && Gex.geo && Gex.geo.relancer"
                        + " && Gex.geo.relancer();", null);
    }

    public boolean suiviDemande() {
        return suiviEnCours;
    }

    private void accorderGeoloc(boolean ok) {
        if (rappelGeoloc != null && origineEnAttente != null) {
            // Répond à la WebView pour l'origine en attente ; le même choix est
            // retenu pour cette origine.
            rappelGeoloc.invoke(origineEnAttente, ok, ok);
        }
        // Cleared after every answer, so a later permission result cannot answer the same prompt
        // twice.
        rappelGeoloc = null;
        origineEnAttente = null;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] droits, int[] resultats) {
        super.onRequestPermissionsResult(code, droits, resultats);

        if (code == DEMANDE_MICRO) {
            // Only the first result is checked: the microphone is the only permission asked.
            boolean accorde = resultats.length > 0 && resultats[0] == PackageManager.PERMISSION_GRANTED;
            if (requeteMicro != null) {
                if (accorde) requeteMicro.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                else requeteMicro.deny();
                requeteMicro = null;
            }
            // Au refus, on prévient l'utilisateur.
            if (!accorde) {
                Toast.makeText(this, R.string.micro_refuse, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (code == DEMANDE_NOTIFICATIONS) {
            // Réponse à la demande de notifications : rien à faire ici.
            return;
        }

        // Any other request code is not handled here.
        if (code != DEMANDE_LOCALISATION) return;

        // La position approximative suffit, comme pour positionAutorisee.
        boolean accorde = false;
        for (int resultat : resultats) accorde |= resultat == PackageManager.PERMISSION_GRANTED;

        // On répond à la demande de la WebView en attente.
        accorderGeoloc(accorde);
        if (pontPosition != null) {
            if (accorde) {
                // Permission accordée : on relance le suivi de la page.
                vue.evaluateJavascript(
                        "window.Gex && Gex.geo"
                                + " && (Gex.geo.relancer && Gex.geo.etat === 'refuse'"
                                + " ? Gex.geo.relancer()"
                                + " : (Gex.geo.position === null && Gex.geo.suivre()));",
                        null);
            } else {
                // Code 1 is the permission-denied code of the web geolocation API.
                pontPosition.erreur(1, "Localisation refusee.");
            }
        }

        // After a refusal the only way back is the app's system settings page, which this dialog
        // opens.
        if (!accorde) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.localisation_refusee_titre)
                    .setMessage(R.string.localisation_refusee_detail)
                    .setPositiveButton(R.string.ouvrir_reglages, (d, w) -> {
                        Intent reglages = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        reglages.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(reglages);
                    })
                    .setNegativeButton(R.string.plus_tard, null)
                    .show();
        }
    }

    /** Résultats d'activité : mise à jour et choix de fichier. */
    @Override
    protected void onActivityResult(int code, int resultat, Intent data) {
        super.onActivityResult(code, resultat, data);
        // Every result is passed to the updater first, then file choices are matched by their
        // request code.
        if (miseAJour != null) miseAJour.resultat(code, resultat);
        if (code == DEMANDE_FICHIER && rappelFichier != null) {
            // parseResult gives null when the choice is cancelled, and the page receives that as
            // no file.
            rappelFichier.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultat, data));
            rappelFichier = null;
        }
    }

    // ─────────────────────────  Menu  ─────────────────────────

    /** Bouton retour : page précédente dans la WebView plutôt que fermer l'appli. */
    private void brancherRetour() {
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Back walks the WebView history first and closes the screen only when
                        // there is nothing left to go back to.
                        if (vue.canGoBack()) {
                            vue.goBack();
                        } else {
                            finish();
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.principal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_accueil) {
            vue.loadUrl(urlServeur());
            return true;
        }
        if (id == R.id.action_recharger) {
            recharger();
            return true;
        }
        if (id == R.id.action_reglages) {
            startActivity(new Intent(this, ReglagesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void recharger() {
        erreurAffichee = false;
        ecranErreur.setVisibility(View.GONE);
        vue.setVisibility(View.VISIBLE);
        // No URL yet means nothing was ever loaded, so the home page is loaded instead of
        // reloading.
        if (vue.getUrl() == null) {
            vue.loadUrl(urlServeur());
        } else {
            vue.reload();
        }
    }

    private void afficherErreur(String titre, String detail) {
        erreurAffichee = true;
        rafraichissement.setRefreshing(false);
        ((TextView) findViewById(R.id.titre_erreur)).setText(titre);
        ((TextView) findViewById(R.id.detail_erreur)).setText(detail);
        ecranErreur.setVisibility(View.VISIBLE);
        vue.setVisibility(View.GONE);
    }

    // ─────────────────────────  Cycle de vie  ─────────────────────────

    public boolean reseauDisponible() {
        ConnectivityManager gestionnaire = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (gestionnaire == null) return false;
        Network reseau = gestionnaire.getActiveNetwork();
        // False unless the active network reports internet capability.
        NetworkCapabilities capacites = gestionnaire.getNetworkCapabilities(reseau);
        return capacites != null && capacites.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Ouvre une adresse dans une autre application, et prévient si aucune ne convient. */
    private boolean ouvrirDehors(Uri adresse) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, adresse));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.aucune_application, Toast.LENGTH_SHORT).show();
        }
        // Always true: the link is never loaded in the WebView, whether or not another app took
        // it.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle etat) {
        super.onSaveInstanceState(etat);
        // Called after super. onCreate hands the same bundle back to restoreState.
        vue.saveState(etat);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's timers and media along with the activity.
        vue.onPause();
        if (pontPosition != null) pontPosition.arreterVeille();
        // Prévient le service que la page n'est plus active.
        ServiceVeille.signalerPageActive(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        vue.onResume();
        ServiceVeille.signalerPageActive(true);
        // Prévient la page de la reprise.
        vue.evaluateJavascript("window.dispatchEvent(new Event('gex-reprise'))", null);
        if (pontAchat != null) pontAchat.reprendre();
        if (miseAJour != null) miseAJour.reprise();

        // Les réglages signalent un changement d'adresse du serveur : on recharge.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The flag is reset before reloading so the new address is loaded once. The cookie is then
        // set again for that address.
        if (prefs.getBoolean("url_modifiee", false)) {
            prefs.edit().putBoolean("url_modifiee", false).apply();
            poserCookieDistribution();
            vue.loadUrl(urlServeur());
        }
    }

    @Override
    protected void onDestroy() {
        // Bridges are stopped before the WebView is destroyed, and the WebView is destroyed before
        // super.onDestroy.
        if (miseAJour != null) miseAJour.detacher();
        if (pontPosition != null) pontPosition.arreterVeille();
        if (pontAchat != null) pontAchat.arreter();
        if (pontVoix != null) pontVoix.fermer();
        if (vue != null) vue.destroy();
        super.onDestroy();
    }
}
