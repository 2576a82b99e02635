package fr.tallatix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Paiement de la variante web : rien ne passe par une boutique
 * (BuildConfig.ACHAT_PLAY faux), la page de paiement du site s'ouvre hors de
 * l'appli. Au retour, la page en est prévenue.
 */
public class PontAchat {

    private final MainActivity activite;
    private final WebView vue;
    /** Un paiement est ouvert ailleurs ; lu et écrit sur le fil principal. */
    private boolean paiementEnCours = false;

    public PontAchat(MainActivity activite, WebView vue) {
        this.activite = activite;
        this.vue = vue;
    }

    /** Se branche sur la page sous GexAchat. */
    public void brancher() {
        vue.addJavascriptInterface(this, "GexAchat");
    }

    @JavascriptInterface
    public void payer(String url) {
        activite.runOnUiThread(() -> {
            try {
                activite.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                paiementEnCours = true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activite, R.string.aucune_application, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Retour dans l'appli : la page apprend que le paiement est revenu. */
    public void reprendre() {
        if (!paiementEnCours) return;
        paiementEnCours = false;
        vue.evaluateJavascript("window.dispatchEvent(new Event('gex-achat-retour'))", null);
    }

    public void arreter() {
        paiementEnCours = false;
    }
}
