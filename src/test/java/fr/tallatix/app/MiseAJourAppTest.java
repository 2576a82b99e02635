/*
 * Tests the in-app update check against a local server that publishes a version descriptor, from
 * the offer dialog through the unknown-sources settings screen, the download request and the
 * install intent. lancerAvecVersion serves the APK and the descriptor, stores the local address,
 * gives the network internet capability, launches the activity and waits for the answer before
 * returning the latest dialog. Both tests depend on the shared counter servies being zeroed before
 * each launch, so the wait can tell when this launch's request has been served.
 */
package fr.tallatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

public class MiseAJourAppTest extends Banc {

    private ActivityController<MainActivity> controleur;
    private String apk;

    /** Lance l'appli sur un serveur local qui annonce la version donnée ; rend le dialogue affiché. */
    private AlertDialog lancerAvecVersion(int code) throws Exception {
        // The APK is served first because its full URL has to be embedded in the version.json body
        // served next.
        apk = servir("/app/gexplorer-1.7.0.apk", "APK") + "/app/gexplorer-1.7.0.apk";
        String racine = servir("/app/version.json",
                "{\"code\": " + code + ", \"version\": \"1.7.0\", \"apk\": \"" + apk + "\"}");
        // Points the stored site address at the same local root, so the descriptor served there is
        // the one the app finds.
        prefs().edit().putString(MainActivity.CLE_URL, racine + "/app/accueil.php").apply();
        // Zeroed here so the wait loop below only stops once this launch's request has been
        // answered.
        servies.set(0);
        ConnectivityManager reseau = appli().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capacites = ShadowNetworkCapabilities.newInstance();
        shadowOf(capacites).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(reseau).setNetworkCapabilities(reseau.getActiveNetwork(), capacites);
        // Without this reset, getLatestDialog could return a dialog from an earlier launch instead
        // of null when no update is offered.
        ShadowDialog.reset();
        controleur = lancer();
        // La réponse arrive d'un autre fil, puis passe par le fil principal.
        for (int i = 0; i < 200 && (servies.get() == 0 || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            Thread.sleep(25);
            attendre();
        }
        attendre();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void nouvelleVersionProposeeTelechargeeEtInstallee() throws Exception {
        // Code 14 is above the installed build (13 in the settings test), so the message reads
        // with 1.7.0 as the new version and 1.6.1 as the current one.
        AlertDialog dialogue = lancerAvecVersion(14);
        assertEquals(activite.getString(R.string.maj_detail, "1.7.0", "1.6.1"),
                ((TextView) dialogue.findViewById(android.R.id.message)).getText().toString());
        dialogue.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        attendre();
        Intent sources = demarree();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, sources.getAction());
        shadowOf(activite.getPackageManager()).setCanRequestPackageInstalls(true);
        // The settings screen returns RESULT_CANCELED, yet the download still starts, so the app
        // acts on the granted install permission and not on the result code.
        shadowOf(activite).receiveResult(sources, Activity.RESULT_CANCELED, null);

        DownloadManager.Request requete = shadowOf(activite.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(apk, shadowOf(requete).getUri().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(requete).getMimeType());
        assertEquals(activite.getString(R.string.maj_telechargement_lance), ShadowToast.getTextOfLatestToast());
        shadowOf(requete).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The pause and resume after a successful download is what brings up the package
        // installer.
        controleur.pause().resume();
        Intent installateur = demarree();
        assertEquals(Intent.ACTION_VIEW, installateur.getAction());
        assertEquals("application/vnd.android.package-archive", installateur.getType());
    }

    @Test
    public void verificationAutomatiqueMuettePourLaMemeVersionOuUneVersionIgnoree() throws Exception {
        // The same code as the installed build shows no dialog.
        assertNull(lancerAvecVersion(13));
        arreterServeur();
        // The neutral button records version 14 as ignored, so the next launch with 14 must stay
        // silent.
        lancerAvecVersion(14).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        attendre();
        arreterServeur();
        assertNull(lancerAvecVersion(14));
        // Shows that the silent launch did fetch the descriptor, so the silence comes from the
        // version comparison and not from a skipped request.
        assertTrue(servies.get() > 0);
    }
}
