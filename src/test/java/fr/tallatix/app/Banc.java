package fr.tallatix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Banc d'essai commun : MainActivity lancée comme Android le fait, ponts, serveur local. */
@RunWith(RobolectricTestRunner.class)
public abstract class Banc {

    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    MainActivity activite;
    WebView vue;
    ShadowWebView ombre;
    HttpServer serveur;
    /** Requêtes servies par le serveur local. */
    final AtomicInteger servies = new AtomicInteger();

    /** Lance MainActivity comme Android le fait (créée, démarrée, reprise). */
    ActivityController<MainActivity> lancer(Intent intent) {
        ActivityController<MainActivity> controleur =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        activite = controleur.get();
        vue = activite.findViewById(R.id.vue_web);
        ombre = shadowOf(vue);
        return controleur;
    }

    ActivityController<MainActivity> lancer() {
        return lancer(new Intent(Intent.ACTION_MAIN));
    }

    /** Appelle une méthode d'un pont comme le ferait le JavaScript de la page. */
    Object appeler(String pont, String methode, Object... arguments) throws Exception {
        Object objet = ombre.getJavascriptInterface(pont);
        for (Method m : objet.getClass().getMethods()) {
            if (m.getName().equals(methode) && m.getParameterCount() == arguments.length) {
                m.setAccessible(true);
                Object resultat = m.invoke(objet, arguments);
                attendre();
                return resultat;
            }
        }
        throw new NoSuchMethodException(methode);
    }

    static void attendre() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Context appli() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return appli().getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
    }

    static void accorder(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Le système répond à une demande de permissions, par le même chemin qu'Android. */
    void repondre(int code, boolean accorde, String... permissions) {
        int[] resultats = new int[permissions.length];
        Arrays.fill(resultats, accorde ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        repondre(code, resultats, permissions);
    }

    /** Le même, permission par permission (la position approximative seule, par exemple). */
    void repondre(int code, int[] resultats, String... permissions) {
        for (int i = 0; i < permissions.length; i++) {
            if (resultats[i] == PackageManager.PERMISSION_GRANTED) accorder(permissions[i]);
        }
        shadowOf(activite).internalCallDispatchActivityResult("@android:requestPermissions:", code,
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultats));
        attendre();
    }

    /** La prochaine activité démarrée, hors écrans de demande de permissions. */
    Intent demarree() {
        Intent intent;
        do {
            intent = shadowOf(activite).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** Serveur HTTP sur 127.0.0.1 qui répond le corps donné au chemin donné ; renvoie sa racine. */
    String servir(String chemin, String corps) throws Exception {
        if (serveur == null) {
            serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            serveur.start();
        }
        return servir(serveur, chemin, corps, "http");
    }

    /** Le même en HTTPS, avec le certificat auto-signé du magasin donné. */
    String servirTls(KeyStore magasin, String chemin, String corps) throws Exception {
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        KeyManagerFactory cles = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        cles.init(magasin, "secret".toCharArray());
        SSLContext contexte = SSLContext.getInstance("TLS");
        contexte.init(cles.getKeyManagers(), null, null);
        tls.setHttpsConfigurator(new HttpsConfigurator(contexte));
        tls.start();
        serveur = tls;
        return servir(tls, chemin, corps, "https");
    }

    private String servir(HttpServer serveur, String chemin, String corps, String schema) {
        serveur.createContext(chemin, echange -> {
            byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
            echange.sendResponseHeaders(200, octets.length);
            try (OutputStream sortie = echange.getResponseBody()) {
                sortie.write(octets);
            }
            servies.incrementAndGet();
        });
        return schema + "://127.0.0.1:" + serveur.getAddress().getPort();
    }

    /** Un certificat auto-signé fabriqué par le keytool du JDK, dans un magasin PKCS12. */
    static KeyStore magasin() throws Exception {
        File fichier = File.createTempFile("gex", ".p12");
        fichier.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", fichier.getPath(), "-storepass", "secret", "-alias", "gex",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2")
                .inheritIO().start().waitFor();
        KeyStore magasin = KeyStore.getInstance("PKCS12");
        try (FileInputStream entree = new FileInputStream(fichier)) {
            magasin.load(entree, "secret".toCharArray());
        }
        return magasin;
    }

    static String sha256(Certificate certificat) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificat.getEncoded())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @After
    public void arreterServeur() {
        if (serveur != null) serveur.stop(0);
        serveur = null;
    }
}
