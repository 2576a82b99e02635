package fr.tallatix.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pont de synthèse vocale : expose window.Voix (android) à la page web.
 *
 * La lecture passe par le TextToSpeech natif. La page lui envoie la file de
 * paragraphes à lire ; l'app signale au JavaScript le début, la fin ou l'erreur
 * de chaque paragraphe, ainsi que les pauses et reprises dues au focus audio.
 *
 * Les méthodes JavascriptInterface s'exécutent hors du fil UI : tout l'état est
 * manipulé sur le fil principal (handler) ou observé via volatile.
 */
public class PontVoix {

    /** Paragraphe à lire. */
    private static final class Phrase {
        final String id;
        final String texte;
        final String langue; // BCP-47, ex. "fr-FR"
        Phrase(String id, String texte, String langue) {
            this.id = id; this.texte = texte; this.langue = langue;
        }
    }

    private final MainActivity activite;
    private final WebView vue;
    private final AudioManager audio;
    private final Handler principal = new Handler(Looper.getMainLooper());

    private TextToSpeech moteur;
    private volatile boolean pret = false;

    private final List<Phrase> file = new ArrayList<>();
    private int courante = -1;     // index du paragraphe en cours
    private float vitesse = 1.0f;
    private boolean enPause = false;
    private boolean focus = false;
    private boolean repriseApresPerte = false;
    private AudioFocusRequest demandeFocus;

    /** Codes de langue dont on propose la lecture. */
    private static final String[] LANGUES =
            {"fr", "en", "de", "es", "it", "nl", "sv", "el", "ru", "ar", "zh"};

    public PontVoix(MainActivity activite, WebView vue) {
        this.activite = activite;
        this.vue = vue;
        this.audio = (AudioManager) activite
                .getSystemService(Context.AUDIO_SERVICE);

        // L'initialisation du moteur est asynchrone : le service se lie en arrière-plan.
        this.moteur = new TextToSpeech(activite.getApplicationContext(), statut -> {
            if (statut == TextToSpeech.SUCCESS && moteur != null) {
                // Diffusion comme média, contenu de type parole.
                moteur.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                moteur.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String idUtterance) {
                        principal.post(() -> {
                            int i = indice(idUtterance);
                            if (i >= 0) { courante = i; }
                            signaler("debut", idUtterance);
                        });
                    }
                    @Override public void onDone(String idUtterance) {
                        principal.post(() -> {
                            signaler("fin", idUtterance);
                            if (estDerniere(idUtterance)) { rendreFocus(); }
                        });
                    }
                    @Override public void onError(String idUtterance) {
                        principal.post(() -> {
                            signaler("erreur", idUtterance);
                            if (estDerniere(idUtterance)) { rendreFocus(); }
                        });
                    }
                    @Override public void onStop(String idUtterance, boolean interrompu) {
                        // Peut survenir hors fil UI : rien à manipuler ici.
                    }
                });
                pret = true;
            }
        });
    }

    // ----------------- API exposée à la page (JavascriptInterface) -----------------

    /** Moteur de synthèse vocale initialisé. */
    @JavascriptInterface
    public boolean disponible() { return pret; }

    /**
     * Codes de langue au format « fr » pour lesquels une LECTURE est possible.
     * Quand le moteur connaît ses voix, une langue n'est retenue que si une voix
     * locale, hors-ligne et installée existe pour elle. Renvoie un tableau JSON.
     */
    @JavascriptInterface
    public String langues() {
        org.json.JSONArray tab = new org.json.JSONArray();
        if (!pret) { return tab.toString(); }

        // Liste des voix connues du moteur.
        java.util.Set<android.speech.tts.Voice> voix = null;
        try { voix = moteur.getVoices(); } catch (Exception e) { voix = null; }

        for (String l : LANGUES) {
            boolean ok = false;
            if (voix != null && !voix.isEmpty()) {
                for (android.speech.tts.Voice v : voix) {
                    if (v.getLocale() == null
                            || !l.equals(v.getLocale().getLanguage())) continue;
                    if (v.isNetworkConnectionRequired()) continue;
                    java.util.Set<String> traits = v.getFeatures();
                    if (traits != null && traits.contains(
                            android.speech.tts.TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
                    ok = true; break;   // une voix locale, hors-ligne, installée
                }
            } else {
                // Repli : pas de liste de voix, on interroge la disponibilité de la langue.
                int dispo;
                try { dispo = moteur.isLanguageAvailable(Locale.forLanguageTag(l)); }
                catch (Exception e) { dispo = TextToSpeech.LANG_NOT_SUPPORTED; }
                ok = dispo >= TextToSpeech.LANG_AVAILABLE;
            }
            if (ok) { tab.put(l); }
        }
        return tab.toString();
    }

    /** Lance la lecture d'une file de paragraphes. */
    @JavascriptInterface
    public void lire(String fileJson, float vitesse, String langueParDefaut) {
        final List<Phrase> entrees = new ArrayList<>();
        try {
            org.json.JSONArray tab = new org.json.JSONArray(fileJson);
            for (int i = 0; i < tab.length(); i++) {
                org.json.JSONObject o = tab.getJSONObject(i);
                // Sans langue propre, un paragraphe prend celle que la page donne par défaut.
                entrees.add(new Phrase(o.getString("id"), o.getString("texte"),
                        o.optString("langue", langueParDefaut != null ? langueParDefaut : "fr-FR")));
            }
        } catch (Exception e) {
            return; // entrée illisible : on ne lance rien
        }
        principal.post(() -> {
            file.clear();
            file.addAll(entrees);
            this.vitesse = vitesse > 0 ? vitesse : 1.0f;
            this.enPause = false;
            this.courante = file.isEmpty() ? -1 : 0;
            parler(this.courante);
        });
    }

    /** Pause : interrompt la parole et mémorise le paragraphe courant. */
    @JavascriptInterface
    public void pause() {
        principal.post(() -> {
            repriseApresPerte = false;
            if (courante < 0 || enPause || !pret) { return; }
            enPause = true;
            moteur.stop();
            rendreFocus();
        });
    }

    /** Reprise au paragraphe où l'on s'était arrêté. */
    @JavascriptInterface
    public void reprendre() {
        principal.post(() -> {
            if (!enPause) { return; }
            enPause = false;
            parler(courante);
        });
    }

    /** Arrêt complet et vide la file. */
    @JavascriptInterface
    public void arreter() {
        principal.post(this::toutArreter);
    }

    /**
     * Ouvre l'installation des fichiers de voix du moteur ; à défaut, la page
     * générale des réglages de synthèse vocale.
     */
    @JavascriptInterface
    public void installerVoix() {
        principal.post(() -> {
            try {
                activite.startActivity(
                    new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
            } catch (android.content.ActivityNotFoundException e) {
                try {
                    activite.startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                } catch (android.content.ActivityNotFoundException e2) {
                    // Aucun réglage accessible.
                }
            }
        });
    }

    // ----------------- côté activité -----------------

    /** Couper proprement (quitter l'appli). */
    public void fermer() {
        toutArreter();
        pret = false;
        if (moteur != null) {
            try { moteur.shutdown(); } catch (Exception ignore) { }
            moteur = null;
        }
    }

    // ----------------- logique interne (fil principal) -----------------

    private void toutArreter() {
        file.clear();
        courante = -1;
        enPause = false;
        repriseApresPerte = false;
        if (pret && moteur != null) {
            moteur.stop();
        }
        rendreFocus();
    }

    /** Démarre (ou redémarre) la lecture de la file à partir de l'index donné. */
    private void parler(int depart) {
        if (!pret || moteur == null) { return; }
        moteur.stop();
        if (depart < 0 || depart >= file.size()) { rendreFocus(); return; }
        prendreFocus();
        moteur.setSpeechRate(vitesse);
        String derniere = null;
        for (int i = depart; i < file.size(); i++) {
            Phrase p = file.get(i);
            if (!p.langue.equals(derniere)) {
                moteur.setLanguage(Locale.forLanguageTag(p.langue));
                derniere = p.langue;
            }
            // Le premier paragraphe vide la file du moteur, les suivants s'y ajoutent.
            moteur.speak(p.texte, i == depart ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                    new Bundle(), p.id);
        }
    }

    private int indice(String id) {
        for (int i = 0; i < file.size(); i++) {
            if (file.get(i).id.equals(id)) { return i; }
        }
        return -1;
    }

    private boolean estDerniere(String id) {
        return !file.isEmpty() && file.get(file.size() - 1).id.equals(id);
    }

    /** Événement purement système (reprise/perte du focus audio), sans paragraphe. */
    private void signalerEtat(String type) {
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("type", type);
            vue.evaluateJavascript(
                "window.Voix && window.Voix._natif && window.Voix._natif(" + o + ")", null);
        } catch (Exception ignore) { }
    }

    /** Transmet un événement au gestionnaire JavaScript window.Voix._natif(). */
    private void signaler(String type, String id) {
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("type", type);
            o.put("id", id);
            vue.evaluateJavascript(
                "window.Voix && window.Voix._natif && window.Voix._natif(" + o + ")", null);
        } catch (Exception ignore) { }
    }

    private void prendreFocus() {
        if (focus || audio == null) { return; }
        int res;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (demandeFocus == null) {
                demandeFocus = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    .setOnAudioFocusChangeListener(ecouteFocus, principal)
                    .build();
            }
            res = audio.requestAudioFocus(demandeFocus);
        } else {
            res = audio.requestAudioFocus(ecouteFocus,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        focus = (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    private void rendreFocus() {
        if (!focus || audio == null) { return; }
        focus = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (demandeFocus != null) { audio.abandonAudioFocusRequest(demandeFocus); }
        } else {
            audio.abandonAudioFocus(ecouteFocus);
        }
    }

    private final AudioManager.OnAudioFocusChangeListener ecouteFocus = changement ->
        principal.post(() -> {
            switch (changement) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (changement == AudioManager.AUDIOFOCUS_LOSS) { focus = false; }
                    if (courante >= 0 && !enPause && pret && moteur != null) {
                        enPause = true;
                        repriseApresPerte =
                            (changement == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                        moteur.stop();
                        // Lecture interrompue : on prévient la page (bouton) car
                        // aucun événement utterance ne suivra notre stop().
                        signalerEtat("pause");
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (repriseApresPerte && enPause) {
                        repriseApresPerte = false;
                        enPause = false;
                        parler(courante);
                        signalerEtat("reprise");
                    }
                    break;
            }
        });
}
