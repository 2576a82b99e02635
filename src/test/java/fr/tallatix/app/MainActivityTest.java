package fr.tallatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivityTest extends Banc {

    @Test
    public void lancementChargeLeSiteAvecCookieEtPonts() {
        lancer();
        assertEquals("https://portail.example/accueil.php", ombre.getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("https://portail.example/accueil.php")
                .contains("gex_distribution=web"));
        assertTrue(vue.getSettings().getUserAgentString().endsWith(" Gexplorer/1.6.1 (web)"));
        for (String nom : new String[]{"GexNatif", "GexPosition", "GexVeille", "GexVoix", "GexAchat", "GexPush"}) {
            assertNotNull(nom, ombre.getJavascriptInterface(nom));
        }
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activite).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activite).clickMenuItem(R.id.action_reglages);
        assertEquals(ReglagesActivity.class.getName(),
                shadowOf(activite).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void etatSauveRestaureSansRecharger() {
        MainActivity restauree = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        assertNull(shadowOf((WebView) restauree.findViewById(R.id.vue_web)).getLastLoadedUrl());
    }

    @Test
    public void lienVersLeSiteOuvertDansLAppli() {
        lancer(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portail.example/carte.php?z=3")));
        assertEquals("https://portail.example/carte.php?z=3", ombre.getLastLoadedUrl());
        lancer(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ailleurs.example/carte.php")));
        assertEquals("https://portail.example/accueil.php", ombre.getLastLoadedUrl());
    }

    @Test
    public void liensHorsDuSiteOuvertsAilleurs() {
        lancer();
        WebViewClient client = ombre.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(vue, requete("https://PORTAIL.example/autre.php")));
        assertTrue(client.shouldOverrideUrlLoading(vue, requete("https://ailleurs.example/")));
        assertEquals("https://ailleurs.example/", shadowOf(activite).getNextStartedActivity().getDataString());
        shadowOf(activite.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(vue, requete("mailto:a@portail.example")));
        assertEquals(activite.getString(R.string.aucune_application), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void erreurDeChargementAfficheLEcranDErreur() {
        lancer();
        WebViewClient client = ombre.getWebViewClient();
        client.onReceivedError(vue, requete("https://portail.example/image.png", false), null);
        assertEquals(View.GONE, activite.findViewById(R.id.ecran_erreur).getVisibility());
        shadowOf(activite.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        client.onReceivedError(vue, requete("https://portail.example/accueil.php"), null);
        client.onPageFinished(vue, "https://portail.example/accueil.php");
        assertEquals(View.VISIBLE, activite.findViewById(R.id.ecran_erreur).getVisibility());
        assertEquals(View.GONE, vue.getVisibility());
        assertEquals(activite.getString(R.string.erreur_hors_ligne), texte(R.id.detail_erreur));

        activite.findViewById(R.id.btn_reessayer).performClick();
        assertEquals(View.GONE, activite.findViewById(R.id.ecran_erreur).getVisibility());
        assertEquals(1, ombre.getReloadInvocations());
        activite.findViewById(R.id.btn_reglages_erreur).performClick();
        assertEquals(ReglagesActivity.class.getName(),
                shadowOf(activite).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void erreurTlsMontreLaCauseEtLEmpreinte() throws Exception {
        lancer();
        X509Certificate certificat = (X509Certificate) magasin().getCertificate("gex");
        boolean[] annule = {false};
        ombre.getWebViewClient().onReceivedSslError(vue, new SslErrorHandler() {
            @Override public void cancel() { annule[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificat), "https://portail.example/"));
        assertTrue(annule[0]);
        assertEquals(activite.getString(R.string.erreur_certificat), texte(R.id.titre_erreur));
        assertTrue(texte(R.id.detail_erreur).startsWith("certificat non reconnu (auto-signe)"));
        assertTrue(texte(R.id.detail_erreur).contains(sha256(certificat)));
    }

    @Test
    public void laPageReserveLeGesteEtPiloteLEcran() throws Exception {
        lancer();
        SwipeRefreshLayout rafraichissement = activite.findViewById(R.id.rafraichissement);
        assertFalse(rafraichissement.canChildScrollUp());
        rafraichissement.setRefreshing(true);
        appeler("GexNatif", "autoriserRafraichissement", false);
        assertTrue(rafraichissement.canChildScrollUp());
        assertFalse(rafraichissement.isRefreshing());

        appeler("GexNatif", "garderEcranAllume", true);
        int drapeaux = activite.getWindow().getAttributes().flags;
        assertTrue((drapeaux & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        appeler("GexNatif", "garderEcranAllume", false);
        assertEquals(0, activite.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        appeler("GexNatif", "partager", "Un lieu", "https://portail.example/l/4");
        Intent choix = shadowOf(activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        Intent envoi = choix.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Un lieu\nhttps://portail.example/l/4", envoi.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("1.6.1", appeler("GexNatif", "version"));
        assertEquals("web", appeler("GexNatif", "distribution"));
        assertEquals(false, appeler("GexNatif", "cleAccesDisponible"));
    }

    @Test
    public void telechargementConfieAuDownloadManagerAvecCookies() {
        lancer();
        CookieManager.getInstance().setCookie("https://portail.example/doc", "session=42");
        ombre.getDownloadListener().onDownloadStart("https://portail.example/doc/carte.pdf", "ua",
                "attachment; filename=carte.pdf", "application/pdf", 10);
        DownloadManager.Request requete = shadowOf(activite.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("carte.pdf", shadowOf(requete).getTitle());
        assertTrue(shadowOf(requete).getRequestHeaders().toString().contains("session=42"));
        assertEquals(activite.getString(R.string.telechargement_lance, "carte.pdf"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geolocalisationDeLaPageSuitLaPermission() {
        lancer();
        repondre(1001, false, FINE, COARSE);
        List<Boolean> reponses = new ArrayList<>();
        GeolocationPermissions.Callback rappel = (origine, accorde, retenir) -> reponses.add(accorde);
        WebChromeClient chrome = ombre.getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("https://portail.example", rappel);
        assertTrue(reponses.isEmpty());
        repondre(1001, true, FINE, COARSE);
        shadowOf(activite.getApplication()).denyPermissions(FINE, COARSE);
        chrome.onGeolocationPermissionsShowPrompt("https://portail.example", rappel);
        repondre(1001, false, FINE, COARSE);
        assertEquals(List.of(true, false), reponses);

        AlertDialog dialogue = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogue.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        attendre();
        Intent reglages = demarree();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, reglages.getAction());
        assertEquals("package:fr.tallatix.app", reglages.getDataString());

        // La position approximative seule suffit : la page l'obtient, sans dialogue de refus.
        chrome.onGeolocationPermissionsShowPrompt("https://portail.example", rappel);
        repondre(1001, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}, FINE, COARSE);
        assertEquals(List.of(true, false, true), reponses);
        assertEquals(dialogue, ShadowDialog.getLatestDialog());
    }

    @Test
    public void microAccordeSeulEtApresLaPermission() {
        lancer();
        repondre(1001, true, FINE);
        WebChromeClient chrome = ombre.getWebChromeClient();
        List<String> reponses = new ArrayList<>();
        chrome.onPermissionRequest(demande(reponses, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        chrome.onPermissionRequest(demande(reponses,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        repondre(1003, false, Manifest.permission.RECORD_AUDIO);
        assertEquals(activite.getString(R.string.micro_refuse), ShadowToast.getTextOfLatestToast());
        accorder(Manifest.permission.RECORD_AUDIO);
        chrome.onPermissionRequest(demande(reponses,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        attendre();
        assertEquals(List.of("refus", "refus", "[android.webkit.resource.AUDIO_CAPTURE]"), reponses);
    }

    @Test
    public void choixDeFichierEtAnnulation() throws Exception {
        lancer();
        moteurWebView(true);
        List<Uri[]> reponses = new ArrayList<>();
        ValueCallback<Uri[]> rappel = reponses::add;
        WebChromeClient.FileChooserParams parametres = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        assertTrue(ombre.getWebChromeClient().onShowFileChooser(vue, rappel, parametres));
        Intent choix = shadowOf(activite).getNextStartedActivity();
        shadowOf(activite).receiveResult(choix, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://images/7")));
        ombre.getWebChromeClient().onShowFileChooser(vue, rappel, parametres);
        shadowOf(activite).receiveResult(shadowOf(activite).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{Uri.parse("content://images/7")}, reponses.get(0));
        assertNull(reponses.get(1));
        moteurWebView(false);
    }

    /**
     * Le moteur de la WebView (Chromium) manque sous Robolectric : ce remplaçant minimal
     * du fournisseur lit seulement le résultat d'un sélecteur de fichiers.
     */
    private static void moteurWebView(boolean present) throws Exception {
        WebViewFactoryProvider.Statics statiques = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                Banc.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (o, m, a) -> (int) a[0] == Activity.RESULT_OK && a[1] != null
                        ? new Uri[]{((Intent) a[1]).getData()} : null);
        Object fournisseur = Proxy.newProxyInstance(Banc.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (o, m, a) -> statiques);
        Field champ = WebViewFactory.class.getDeclaredField("sProviderInstance");
        champ.setAccessible(true);
        champ.set(null, present ? fournisseur : null);
    }

    @Test
    public void menuEtRetourDansLHistorique() {
        lancer();
        vue.loadUrl("https://portail.example/carte.php");
        shadowOf(activite).clickMenuItem(R.id.action_accueil);
        assertEquals("https://portail.example/accueil.php", ombre.getLastLoadedUrl());
        shadowOf(activite).clickMenuItem(R.id.action_recharger);
        assertEquals(1, ombre.getReloadInvocations());
        ombre.setCanGoBack(true);
        activite.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, ombre.getGoBackInvocations());
        assertFalse(activite.isFinishing());
        ombre.setCanGoBack(false);
        activite.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activite.isFinishing());
    }

    @Test
    public void repriseApresReglagesChargeLaNouvelleAdresse() {
        ActivityController<MainActivity> controleur = lancer();
        controleur.pause();
        prefs().edit().putString(MainActivity.CLE_URL, "https://essai.example/index.php")
                .putBoolean("url_modifiee", true).apply();
        controleur.resume();
        assertEquals("window.dispatchEvent(new Event('gex-reprise'))", ombre.getLastEvaluatedJavascript());
        assertEquals("https://essai.example/index.php", ombre.getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("https://essai.example/").contains("gex_distribution=web"));
        assertFalse(prefs().getBoolean("url_modifiee", true));
    }

    private String texte(int id) {
        return ((TextView) activite.findViewById(id)).getText().toString();
    }

    private static WebResourceRequest requete(String url) {
        return requete(url, true);
    }

    private static WebResourceRequest requete(String url, boolean principale) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return principale; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static PermissionRequest demande(List<String> reponses, String... ressources) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://portail.example"); }
            @Override public String[] getResources() { return ressources; }
            @Override public void grant(String[] accordees) { reponses.add(java.util.Arrays.toString(accordees)); }
            @Override public void deny() { reponses.add("refus"); }
        };
    }
}
