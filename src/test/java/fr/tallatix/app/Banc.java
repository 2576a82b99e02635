package fr.tallatix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Banc d'essai commun : MainActivity lancée comme Android le fait, ponts, serveur local. */
@RunWith(RobolectricTestRunner.class)
public abstract class Banc {

    MainActivity activite;
    WebView vue;
    ShadowWebView ombre;
    HttpServer serveur;

    MainActivity lancer(Intent intent) {
        activite = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        vue = activite.findViewById(R.id.vue_web);
        ombre = shadowOf(vue);
        return activite;
    }

    MainActivity lancer() {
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

    /** Serveur HTTP sur 127.0.0.1 qui répond le corps donné au chemin donné ; renvoie sa racine. */
    String servir(String chemin, String corps) throws Exception {
        if (serveur == null) {
            serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            serveur.start();
        }
        serveur.createContext(chemin, echange -> {
            byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
            echange.sendResponseHeaders(200, octets.length);
            try (OutputStream sortie = echange.getResponseBody()) {
                sortie.write(octets);
            }
        });
        return "http://127.0.0.1:" + serveur.getAddress().getPort();
    }

    @After
    public void arreterServeur() {
        if (serveur != null) serveur.stop(0);
    }
}
