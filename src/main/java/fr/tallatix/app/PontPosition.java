package fr.tallatix.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.location.LocationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pont GexPosition : positions natives pour la page. Le shim remplace
 * navigator.geolocation de la page par ce pont, la WebView ne donnant pas
 * toujours la position toute seule.
 */
public class PontPosition {

    private final MainActivity activite;
    private final WebView vue;
    private final LocationManager gestionnaire;
    /** Écouteur des relevés en cours ; manipulé sur le fil principal. */
    private LocationListener ecouteur;

    public PontPosition(MainActivity activite, WebView vue) {
        this.activite = activite;
        this.vue = vue;
        this.gestionnaire = (LocationManager) activite.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Vrai si la localisation est allumée dans le système. */
    @JavascriptInterface
    public boolean disponible() {
        return gestionnaire != null && LocationManagerCompat.isLocationEnabled(gestionnaire);
    }

    /** Lance les relevés GPS et réseau, et envoie tout de suite le dernier connu. */
    @JavascriptInterface
    public void suivre() {
        activite.runOnUiThread(this::lancerReleves);
    }

    @JavascriptInterface
    public void arreter() {
        activite.runOnUiThread(this::arreterVeille);
    }

    /** Relance la localisation (permission, réglages du système). */
    @JavascriptInterface
    public void activer() {
        activite.runOnUiThread(activite::activerPosition);
    }

    /** Coupe les relevés (pause ou fermeture de l'écran). */
    public void arreterVeille() {
        if (gestionnaire != null && ecouteur != null) gestionnaire.removeUpdates(ecouteur);
        ecouteur = null;
    }

    /** Transmet une erreur aux demandes de la page (codes de l'API web). */
    public void erreur(int code, String message) {
        try {
            appeler("erreur", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException ignore) {
        }
    }

    @SuppressLint("MissingPermission")
    private void lancerReleves() {
        if (!activite.positionAutorisee()) {
            // Un refus revient par erreur().
            activite.demanderPosition();
            return;
        }
        if (gestionnaire == null) return;
        arreterVeille();
        ecouteur = new LocationListener() {
            public void onLocationChanged(Location location) { envoyer(location); }
            public void onProviderEnabled(String fournisseur) {}
            public void onProviderDisabled(String fournisseur) {}
            public void onStatusChanged(String fournisseur, int etat, Bundle extras) {}
        };
        Location derniere = null;
        for (String fournisseur : new String[]{
                LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                gestionnaire.requestLocationUpdates(fournisseur, 1000, 0f, ecouteur,
                        Looper.getMainLooper());
                Location l = gestionnaire.getLastKnownLocation(fournisseur);
                if (l != null && (derniere == null || l.getTime() > derniere.getTime())) {
                    derniere = l;
                }
            } catch (Exception ignore) {
                // Fournisseur absent ou refusé : on garde l'autre.
            }
        }
        if (derniere != null) envoyer(derniere);
    }

    /** Envoie un relevé sous la forme d'une Position de l'API web. */
    private void envoyer(Location l) {
        try {
            JSONObject coords = new JSONObject()
                    .put("latitude", l.getLatitude())
                    .put("longitude", l.getLongitude())
                    .put("accuracy", l.hasAccuracy() ? l.getAccuracy() : JSONObject.NULL)
                    .put("altitude", l.hasAltitude() ? l.getAltitude() : JSONObject.NULL)
                    .put("heading", l.hasBearing() ? l.getBearing() : JSONObject.NULL)
                    .put("speed", l.hasSpeed() ? l.getSpeed() : JSONObject.NULL);
            appeler("position", new JSONObject().put("coords", coords).put("timestamp", l.getTime()));
        } catch (JSONException ignore) {
        }
    }

    private void appeler(String fonction, JSONObject donnees) {
        String script = "window.__gexPosition && window.__gexPosition." + fonction
                + "(" + donnees + ")";
        activite.runOnUiThread(() -> vue.evaluateJavascript(script, null));
    }

    /**
     * Le JavaScript qui branche navigator.geolocation de la page sur
     * GexPosition ; sans effet s'il a déjà tourné sur la page.
     */
    public static String shim() {
        return "(function () {"
                + "if (window.__gexPosition || !window.GexPosition || !navigator.geolocation) return;"
                + "var veilleurs = {}, attente = [], suivant = 1;"
                + "function aucun() { for (var k in veilleurs) return false; return true; }"
                // Un relevé (0) ou une erreur (1) va à chaque veilleur et aux demandes en attente.
                + "function servir(i, v) {"
                + "  for (var k in veilleurs) if (veilleurs[k][i]) veilleurs[k][i](v);"
                + "  var a = attente; attente = [];"
                + "  a.forEach(function (r) { if (r[i]) r[i](v); });"
                + "  if (aucun()) GexPosition.arreter();"
                + "}"
                + "window.__gexPosition = {"
                + "  position: function (p) { servir(0, p); },"
                + "  erreur: function (e) { servir(1, e); }"
                + "};"
                + "var geo = navigator.geolocation;"
                + "geo.getCurrentPosition = function (ok, ko) {"
                + "  attente.push([ok, ko]); GexPosition.suivre(); };"
                + "geo.watchPosition = function (ok, ko) {"
                + "  var id = suivant++; veilleurs[id] = [ok, ko]; GexPosition.suivre(); return id; };"
                + "geo.clearWatch = function (id) {"
                + "  if (!veilleurs[id]) return; delete veilleurs[id];"
                + "  if (aucun()) GexPosition.arreter(); };"
                // La pause a coupé les relevés : les veilleurs restants les relancent.
                + "window.addEventListener('gex-reprise', function () {"
                + "  if (!aucun()) GexPosition.suivre(); });"
                + "})();";
    }
}
