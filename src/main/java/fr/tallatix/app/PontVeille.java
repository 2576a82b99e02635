package fr.tallatix.app;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;

import java.io.IOException;

/**
 * Pont GexVeille : la page démarre et arrête le mode veille
 * ({@link ServiceVeille}) avec sa liste de lieux.
 */
public class PontVeille {

    private final MainActivity activite;

    public PontVeille(MainActivity activite) {
        this.activite = activite;
    }

    /**
     * Démarre la veille sur les lieux donnés (tableau JSON de
     * {id, nom, resume, lat, lon, rayon}). Faux sans permission de position
     * ou si les lieux n'ont pu être écrits.
     */
    @JavascriptInterface
    public boolean demarrer(String lieuxJson) {
        if (!activite.positionAutorisee()) {
            activite.runOnUiThread(activite::demanderPosition);
            return false;
        }
        try {
            ServiceVeille.ecrireLieux(activite, lieuxJson);
        } catch (IOException e) {
            return false;
        }
        activite.runOnUiThread(activite::demanderNotifications);
        ContextCompat.startForegroundService(activite, new Intent(activite, ServiceVeille.class)
                .setAction(ServiceVeille.ACTION_DEMARRER));
        ServiceVeille.annoncerDemarrage();
        activite.noterVeille(true);
        return true;
    }

    @JavascriptInterface
    public void arreter() {
        activite.startService(new Intent(activite, ServiceVeille.class)
                .setAction(ServiceVeille.ACTION_ARRETER));
        ServiceVeille.oublierDemarrage();
        activite.noterVeille(false);
    }

    @JavascriptInterface
    public boolean active() {
        return activite.veilleEnCours();
    }
}
