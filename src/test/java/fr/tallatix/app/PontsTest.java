/*
 * Exercises the JavaScript bridges that the main activity offers its web page: position,
 * background watch, speech reading, payment, push notifications and opening a place from an alert.
 * Each test launches MainActivity through Banc, calls a bridge method by name with appeler, then
 * checks the effect on an Android service shadow, the started intent, or the last script evaluated
 * in the WebView shadow ombre. Permission answers go through repondre with request code 1001
 * before or after the bridge call, depending on the case being tested.
 */
package fr.tallatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PontsTest extends Banc {

    @Test
    public void positionsNativesVersLaPage() throws Exception {
        ActivityController<MainActivity> controleur = lancer();
        // Granting fine location up front lets suivre start updates straight away.
        repondre(1001, true, FINE);
        appeler("GexPosition", "suivre");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        LocationManager gestionnaire = activite.getSystemService(LocationManager.class);
        shadowOf(gestionnaire).simulateLocation(fix);
        attendre();
        String js = ombre.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.__gexPosition && window.__gexPosition.position("));
        // accuracy comes out as null because the simulated fix never had an accuracy set.
        assertTrue(js, js.contains("\"latitude\":48.8566,\"longitude\":2.3522,\"accuracy\":null"));

        controleur.pause();
        // Pausing the activity must leave no location listener registered.
        assertTrue(shadowOf(gestionnaire).getLocationUpdateListeners().isEmpty());
        shadowOf(gestionnaire).setLocationEnabled(false);
        appeler("GexPosition", "activer");
        // With location switched off, activer opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, demarree().getAction());
        shadowOf(activite.getApplication()).denyPermissions(FINE);
        appeler("GexPosition", "suivre");
        repondre(1001, false, FINE);
        // Once the permission is refused, the page gets error code 1, the geolocation code for a
        // denied permission.
        assertTrue(ombre.getLastEvaluatedJavascript().contains("erreur({\"code\":1,"));
    }

    @Test
    public void veilleDemarreeEtArreteeParLaPage() throws Exception {
        lancer();
        // Before the location request has been answered, demarrer refuses and returns false.
        assertEquals(false, appeler("GexVeille", "demarrer", "[]"));
        repondre(1001, true, FINE);
        String lieux = "[{\"id\":1,\"nom\":\"Phare\",\"lat\":48.1,\"lon\":-4.1},"
                + "{\"id\":2,\"nom\":\"Moulin\",\"lat\":48.2,\"lon\":-4.2}]";
        assertEquals(true, appeler("GexVeille", "demarrer", lieux));
        // The place list is written verbatim to veille_lieux.json, the file ServiceVeille reads at
        // start.
        assertEquals(lieux, Files.readString(new File(activite.getFilesDir(), "veille_lieux.json").toPath()));
        Intent service = shadowOf(activite.getApplication()).getNextStartedService();
        assertEquals(ServiceVeille.ACTION_DEMARRER, service.getAction());
        assertEquals(true, appeler("GexVeille", "active"));
        appeler("GexVeille", "arreter");
        assertEquals(ServiceVeille.ACTION_ARRETER,
                shadowOf(activite.getApplication()).getNextStartedService().getAction());
        assertEquals(false, appeler("GexVeille", "active"));
    }

    @Test
    public void lectureVocaleDeLaFile() throws Exception {
        // Only the French voice should be offered: the English one requires a network connection,
        // and the German one carries the not-installed feature.
        ShadowTextToSpeech.addVoice(new Voice("fr", Locale.FRANCE, 300, 200, false, Set.of()));
        ShadowTextToSpeech.addVoice(new Voice("en", Locale.UK, 300, 200, true, Set.of()));
        ShadowTextToSpeech.addVoice(new Voice("de", Locale.GERMANY, 300, 200, false,
                Set.of(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
        lancer();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine never calls onInit on its own, so success is reported by hand before
        // any voice query.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("[\"fr\"]", appeler("GexVoix", "langues"));

        // A queue that is not JSON is dropped without speaking anything.
        appeler("GexVoix", "lire", "pas du json", 1f, "fr-FR");
        assertTrue(tts.getSpokenTextList().isEmpty());
        appeler("GexVoix", "lire", "[{\"id\":\"p1\",\"texte\":\"Bonjour\",\"langue\":\"fr-FR\"},"
                + "{\"id\":\"p2\",\"texte\":\"Hello\"}]", 1f, "en-GB");
        // The second paragraph has no langue, so it falls back to the default "en-GB" passed as
        // the last argument, which leaves the engine on Locale.UK.
        assertEquals(List.of("Bonjour", "Hello"), tts.getSpokenTextList());
        assertEquals(Locale.UK, tts.getCurrentLanguage());

        tts.getUtteranceProgressListener().onStart("p2");
        appeler("GexVoix", "pause");
        appeler("GexVoix", "reprendre");
        // After onStart reports p2 as current, pause then reprendre restarts from that paragraph,
        // so "Hello" is spoken a second time.
        assertEquals(List.of("Bonjour", "Hello", "Hello"), tts.getSpokenTextList());

        AudioManager.OnAudioFocusChangeListener focus = shadowOf(activite.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        attendre();
        // A transient focus loss is reported to the page as a pause event.
        assertTrue(ombre.getLastEvaluatedJavascript().contains("{\"type\":\"pause\"}"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Seule la reprise : la lecture relancée signale ensuite ses paragraphes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(ombre.getLastEvaluatedJavascript().contains("{\"type\":\"reprise\"}"));
        // Running a single task leaves the reprise event as the last script, while the restarted
        // reading has already queued "Hello" again, giving four spoken texts.
        assertEquals(4, tts.getSpokenTextList().size());

        appeler("GexVoix", "arreter");
        appeler("GexVoix", "reprendre");
        // After arreter there is nothing left to resume, so the count stays at four.
        assertEquals(4, tts.getSpokenTextList().size());
        appeler("GexVoix", "installerVoix");
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, demarree().getAction());
    }

    @Test
    public void paiementOuvertAilleursPuisRetourSignale() throws Exception {
        ActivityController<MainActivity> controleur = lancer();
        appeler("GexAchat", "payer", "https://paiement.example/commande/9");
        assertEquals("https://paiement.example/commande/9", demarree().getDataString());
        controleur.pause().resume();
        // The first resume after payer dispatches the purchase-return event.
        assertEquals("window.dispatchEvent(new Event('gex-achat-retour'))", ombre.getLastEvaluatedJavascript());
        controleur.pause().resume();
        // On the next resume the plain gex-reprise event is sent, so the purchase return is
        // signalled only once per payment.
        assertEquals("window.dispatchEvent(new Event('gex-reprise'))", ombre.getLastEvaluatedJavascript());
    }

    @Test
    public void notificationQuiOuvreUnePageDuSite() throws Exception {
        ActivityController<MainActivity> controleur = lancer();
        accorder(Manifest.permission.POST_NOTIFICATIONS);
        appeler("GexPush", "notifier", "Nouveau lieu", "Un phare ajouté", "carte.php?lieu=12");
        Notification notification = shadowOf(activite.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("Nouveau lieu", notification.extras.getString(Notification.EXTRA_TITLE));
        controleur.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        // The relative page from the notification is resolved against the site root.
        assertEquals("https://portail.example/carte.php?lieu=12", ombre.getLastLoadedUrl());
    }

    @Test
    public void alerteDeLieuOuvreSaFicheAuLancement() {
        // L'intention d'une alerte de ServiceVeille, touchée appli fermée.
        lancer(new Intent(Intent.ACTION_VIEW, Uri.parse("gexplorer://poi/7")).putExtra("poi_id", 7));
        // The poi number from the alert intent becomes the poi parameter of explorer.php.
        assertEquals("https://portail.example/explorer.php?poi=7", ombre.getLastLoadedUrl());
    }
}
