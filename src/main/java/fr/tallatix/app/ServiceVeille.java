package fr.tallatix.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mode veille : le service suit la position de l'utilisateur et prévient
 * quand il arrive près d'un lieu enregistré dans {@code veille_lieux.json},
 * même si la page du site n'est pas ouverte.
 *
 * <p>Quatre régimes selon la distance au bord du lieu le plus proche :</p>
 * <ul>
 *   <li>{@code approche} ≤ 400 m : relevés GPS, toutes les 1 à 30 s ;</li>
 *   <li>{@code abords} ≤ 2 km : relevés par le réseau seul ;</li>
 *   <li>{@code guet} ≤ 30 km : aucun relevé actif, le réveil dose la
 *       fréquence à la distance (15 s → 15 min) ;</li>
 *   <li>{@code sommeil} > 30 km : aucun relevé actif, réveil au quart
 *       d'heure.</li>
 * </ul>
 *
 * <p>Le délai entre deux réveils est la distance divisée par la vitesse
 * retenue : la vitesse relevée multipliée par {@link #MARGE_VITESSE},
 * bornée entre {@link #VITESSE_PLANCHER} et {@link #VITESSE_PLAFOND}.</p>
 *
 * <p>Un lieu n'est signalé qu'une fois par période de {@link #OUBLI_MS}.
 * Le mode veille peut aussi s'arrêter seul (voir {@link #arretAutomatique}).</p>
 */
public class ServiceVeille extends Service {

    /** Préférences mémorisant l'heure du dernier signalement de chaque lieu. */
    private static final String PREFS = "veille";

    /** Fichier des lieux surveillés, dans le dossier privé de l'application. */
    public static final String FICHIER_LIEUX = "veille_lieux.json";

    private static final String CANAL_VEILLE = "veille";
    private static final String CANAL_ALERTES = "proximite";
    /**
     * The permanent notification and the end-of-watch notice use separate ids, so the notice never
     * replaces the foreground notification.
     */
    private static final int NOTIF_VEILLE = 4201;
    private static final int NOTIF_FIN = 4202;
    /** Base des identifiants de notification par lieu (ajoutée à l'id du lieu). */
    private static final int NOTIF_BASE = 5000;

    /** Délai avant qu'un lieu déjà signalé puisse l'être de nouveau. */
    private static final long OUBLI_MS = 2 * 60 * 60 * 1000L;

    /**
     * Sans aucune approche à moins de 400 m pendant ce délai, le mode veille
     * s'éteint.
     */
    static final long SANS_APPROCHE_MAX_MS = 6 * 60 * 60 * 1000L;

    /** Au-delà de cette distance, régime sommeil. */
    private static final double SEUIL_SOMMEIL_M = 30_000;

    /** Sommeil prolongé à ces distances : le mode veille s'éteint. */
    static final long SOMMEIL_MAX_MS = 2 * 60 * 60 * 1000L;

    /** Bornes du délai entre deux réveils : de 15 s à 15 min. */
    private static final long DELAI_MIN_MS = 15_000;
    private static final long DELAI_MAX_MS = 900_000;

    /** Marge sur la vitesse relevée (on peut accélérer, changer de route…). */
    private static final double MARGE_VITESSE = 1.5;
    /**
     * Retained speed is clamped to this range. For example, 0.5 m/s × 1.5 = 0.75, which is raised
     * to 1.5, and 25 m/s × 1.5 = 37.5, which is lowered to 30.
     */
    private static final double VITESSE_PLANCHER = 1.5; // m/s, ≈ 5 km/h
    private static final double VITESSE_PLAFOND = 30.0; // m/s, ≈ 108 km/h
    /** Hypothèse tant qu'aucune vitesse n'a encore été relevée. */
    private static final double VITESSE_DEFAUT = 4.0;   // m/s, ≈ 14.4 km/h

    /** N'allumer le GPS qu'à cette distance du lieu le plus proche. */
    private static final double SEUIL_APPROCHE_M = 400;

    /** Jusqu'à cette distance, relevés par le réseau ; au-delà, aucun
     * relevé actif. */
    private static final double SEUIL_RESEAU_M = 2000;

    private static final double RAYON_DEFAUT_M = 60;

    /** Veille en cours (cycle de vie du service). */
    private static volatile boolean enMarche = false;

    /**
     * Page du site au premier plan ? Tant qu'elle l'est, le service ne relève
     * rien ; quand elle disparaît, {@link #signalerPageActive} relance
     * l'évaluation.
     */
    private static volatile boolean pageActive = false;

    /** Instance du service en cours d'exécution. */
    private static volatile ServiceVeille enCours;

    private LocationManager gestionnaire;
    private Handler principal;
    private SharedPreferences prefs;

    /**
     * This is kept between evaluations, and a fix without speed reuses it. Before any fix the
     * value is 4 m/s.
     */
    private double vitesseRetenue = VITESSE_DEFAUT;
    /**
     * 0 means the service is not currently in the sleep band beyond 30 km.
     */
    private long debutSommeil = 0;
    /**
     * 0 means no reference yet. It is set on each start, so the no-approach timeout is counted
     * from the start.
     */
    private long derniereApproche = 0;

    private final List<Lieu> lieux = new ArrayList<>();

    /** Régime courant. */
    private String regime = "guet";

    /** Distance au lieu le plus proche lors de la dernière évaluation. */
    private double distanceMin = Double.MAX_VALUE;

    /** Nom du lieu le plus proche (pour l'affichage). */
    private String nomPlusProche = null;

    /** Horloge (elapsedRealtime) du prochain réveil programmé. */
    private long prochainReveil = 0;

    /** Écouteur des relevés demandés par le service (GPS ou réseau). */
    private LocationListener ecouteurActif;
    /** Écouteur des relevés passifs, obtenus par d'autres applications. */
    private LocationListener ecouteurPassif;

    /** Veille en cours ? */
    public static boolean enMarche() {
        return enMarche;
    }

    static void annoncerDemarrage() {
        enMarche = true;
    }

    static void oublierDemarrage() {
        enMarche = false;
    }

    public static final String ACTION_DEMARRER = "fr.tallatix.app.VEILLE_DEMARRER";

    public static final String ACTION_ARRETER = "fr.tallatix.app.VEILLE_ARRETER";

    public static final String ACTION_REVEIL = "fr.tallatix.app.VEILLE_REVEIL";

    /**
     * La page du site signale au service qu'elle est au premier plan ou non :
     * au premier plan, il ne relève rien ; quand elle le quitte, le service
     * réévalue aussitôt la dernière position connue.
     */
    public static void signalerPageActive(boolean active) {
        pageActive = active;
        ServiceVeille instance = enCours;
        if (!active && instance != null && instance.principal != null) {
            // Posted to the main looper so evaluation runs on the same thread as the listeners and
            // timers, whatever thread calls this.
            instance.principal.post(() -> instance.evaluer(instance.derniereConnue()));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        gestionnaire = (LocationManager) getSystemService(LOCATION_SERVICE);
        principal = new Handler(Looper.getMainLooper());
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        creerCanaux();
        // Published last, once principal exists, because signalerPageActive uses the handler of
        // this instance.
        enCours = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int demarrage) {
        // With a null intent the service stops rather than resuming without its places.
        if (intent == null) {
            // Relance système sans intention : on s'arrête.
            terminer(null);
            return START_NOT_STICKY;
        }
        if (ACTION_ARRETER.equals(intent.getAction())) {
            terminer(null);
            return START_NOT_STICKY;
        }
        // The foreground notification is started before any location work. If startForeground
        // throws, the service stops instead of running in the background.
        if (!demarrerAuPremierPlan(getString(R.string.veille_demarrage))) {
            terminer(null);
            return START_NOT_STICKY;
        }
        // Set only once the foreground start has succeeded.
        enMarche = true;
        chargerLieux();
        // An empty or unreadable places file stops the service at once, because nothing could ever
        // trigger an alert.
        if (lieux.isEmpty()) {
            terminer(null);
            return START_NOT_STICKY;
        }
        derniereApproche = SystemClock.elapsedRealtime();
        debutSommeil = 0;
        // Les relevés passifs sont obtenus sans rien allumer : on les met
        // toujours à l'écoute.
        ecouterPassivement();
        evaluer(derniereConnue());
        // START_NOT_STICKY : pas de relance automatique.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared only if it still points here, so a newer instance is not
        // erased.
        if (enCours == this) enCours = null;
        arreterTout();
        enMarche = false;
        // The "veille_active" flag is cleared both here and in terminer, so it ends up false
        // however the service stops.
        getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE)
                .edit().putBoolean("veille_active", false).apply();
        super.onDestroy();
    }

    private void terminer(String motif) {
        arreterTout();
        enMarche = false;
        getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE)
                .edit().putBoolean("veille_active", false).apply();
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignore) {
        }
        // A null reason is a silent stop. Only automatic stops post an end notice.
        if (motif != null) notifierFin(motif);
        stopSelf();
    }

    // ------------------------------------------------------------------
    // Canaux de notification
    // ------------------------------------------------------------------

    private void creerCanaux() {
        // Notification channels exist only from Android 8. Before that the builders' channel id is
        // ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        String nomVeille = getString(R.string.canal_veille);
        NotificationChannel veille = new NotificationChannel(
                CANAL_VEILLE, nomVeille, NotificationManager.IMPORTANCE_LOW);
        veille.setDescription(getString(R.string.canal_veille_desc));
        veille.setShowBadge(false);
        veille.setSound(null, null);
        nm.createNotificationChannel(veille);

        String nomAlertes = getString(R.string.canal_alertes);
        NotificationChannel alertes = new NotificationChannel(
                CANAL_ALERTES, nomAlertes, NotificationManager.IMPORTANCE_DEFAULT);
        alertes.setDescription(getString(R.string.canal_alertes_desc));
        alertes.enableVibration(true);
        nm.createNotificationChannel(alertes);
    }

    /** Notification permanente du mode veille, avec une action d'arrêt. */
    private Notification notificationVeille(String texte) {
        Intent ouvrir = new Intent(this, MainActivity.class);
        ouvrir.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent arret = new Intent(this, ServiceVeille.class)
                .setAction(ACTION_ARRETER);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android. FLAG_UPDATE_CURRENT
        // refreshes an existing one with the same request code and intent.
        int drapeaux = PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT;
        return new NotificationCompat.Builder(this, CANAL_VEILLE)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.veille_titre))
                .setContentText(texte)
                .setOngoing(true).setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(PendingIntent.getActivity(this, 0, ouvrir, drapeaux))
                .addAction(
                        0,
                        getString(R.string.veille_arreter),
                        PendingIntent.getService(this, 1, arret, drapeaux)
                )
                .build();
    }

    private boolean demarrerAuPremierPlan(String texte) {
        try {
            Notification notification = notificationVeille(texte);
            // From Android 10 the location service type is passed explicitly with the foreground
            // start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_VEILLE, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_VEILLE, notification);
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void notifierFin(String motif) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        Intent ouvrir = new Intent(this, MainActivity.class);
        ouvrir.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int drapeaux = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 2 keeps this PendingIntent apart from the ones built with codes 0 and 1.
        PendingIntent action = PendingIntent.getActivity(this, 2, ouvrir, drapeaux);
        String texte = motif + " " + getString(R.string.veille_fin_relancer);
        nm.notify(NOTIF_FIN, new NotificationCompat.Builder(this, CANAL_VEILLE)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.veille_fin_titre))
                .setContentText(texte)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texte))
                .setAutoCancel(true).setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(action)
                .build());
    }

    private void majNotificationVeille(String texte) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(NOTIF_VEILLE, notificationVeille(texte));
    }

    private void notifierLieu(Lieu lieu, double distance) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        Intent ouvrir = new Intent(this, MainActivity.class);
        ouvrir.setAction(Intent.ACTION_VIEW);
        ouvrir.setData(Uri.parse("gexplorer://poi/" + lieu.id));
        ouvrir.putExtra("poi_id", lieu.id);
        ouvrir.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int drapeaux = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // The place id as request code, together with the per-place data URI, gives each place its
        // own PendingIntent.
        PendingIntent action = PendingIntent.getActivity(this, lieu.id, ouvrir, drapeaux);

        // An empty summary falls back to the default text. Distance is rounded to whole metres, so
        // 57.6 m shows as 58.
        String notifCorps = (lieu.resume != null && !lieu.resume.isEmpty()
                ? lieu.resume : getString(R.string.alerte_corps_defaut))
                + " — " + getString(R.string.alerte_distance, (int) Math.round(distance));

        // One notification per place. A repeat alert for the same place replaces the previous one.
        nm.notify(lieu.id + NOTIF_BASE, new NotificationCompat.Builder(this, CANAL_ALERTES)
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentTitle(lieu.nom)
                .setContentText(notifCorps)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notifCorps))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVibrate(new long[]{0, 60, 50, 60})
                .setContentIntent(action)
                .build());
    }

    // ------------------------------------------------------------------
    // Données
    // ------------------------------------------------------------------

    private void chargerLieux() {
        lieux.clear();
        File fichier = new File(getFilesDir(), FICHIER_LIEUX);
        if (!fichier.exists()) return;
        try (RandomAccessFile raf = new RandomAccessFile(fichier, "r")) {
            // The whole file is read into memory in one array.
            byte[] tout = new byte[(int) raf.length()];
            raf.readFully(tout);
            JSONArray a = new JSONArray(new String(tout, StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Lieu l = new Lieu();
                // A missing id reads as 0 and missing coordinates read as NaN. Such entries are
                // skipped by the test below.
                l.id = o.optInt("id");
                l.nom = o.optString("nom");
                l.resume = o.optString("resume", "");
                l.lat = o.optDouble("lat");
                l.lon = o.optDouble("lon");
                // A place without a radius uses 60 m.
                l.rayon = o.optDouble("rayon", RAYON_DEFAUT_M);
                if (l.id != 0 && !Double.isNaN(l.lat) && !Double.isNaN(l.lon)) {
                    lieux.add(l);
                }
            }
        } catch (Exception ignore) {
            // Any read or parse error drops every place, so the start command then stops the
            // service.
            lieux.clear();
        }
    }

    /** Écrit le fichier des lieux lu par la veille. */
    public static void ecrireLieux(Context context, String json) throws IOException {
        File fichier = new File(context.getFilesDir(), FICHIER_LIEUX);
        // The file is overwritten whole. A running service only reads it again on its next start
        // command.
        try (FileOutputStream out = new FileOutputStream(fichier)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------
    // Ordonnancement
    // ------------------------------------------------------------------

    /**
     * Écoute passive : Android fournit au service les relevés obtenus par
     * d'autres applications, sans rien allumer pour autant.
     */
    @SuppressLint("MissingPermission")
    private void ecouterPassivement() {
        // At most one passive listener. Repeated start commands do not register more.
        if (gestionnaire == null || ecouteurPassif != null) return;
        try {
            ecouteurPassif = new LocationListener() {
                public void onLocationChanged(Location location) { surPosition(location); }
                public void onProviderEnabled(String fournisseur) {}
                public void onProviderDisabled(String fournisseur) {}
                public void onStatusChanged(String fournisseur, int etat, Bundle extras) {}
            };
            gestionnaire.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER, 0, 0f,
                    ecouteurPassif, Looper.getMainLooper());
        } catch (Exception ignore) {
            ecouteurPassif = null;
        }
    }

    @SuppressLint("MissingPermission")
    private void demanderReleves(String fournisseur, long delaiMs, float distanceMin) {
        if (gestionnaire == null) return;
        // Any previous active request is removed first, so at most one GPS or network request runs
        // at a time.
        arreterReleves();
        try {
            ecouteurActif = new LocationListener() {
                public void onLocationChanged(Location location) { surPosition(location); }
                public void onProviderEnabled(String fournisseur) {}
                public void onProviderDisabled(String fournisseur) {}
                public void onStatusChanged(String fournisseur, int etat, Bundle extras) {}
            };
            gestionnaire.requestLocationUpdates(fournisseur, delaiMs, distanceMin,
                    ecouteurActif, Looper.getMainLooper());
        } catch (Exception ignore) {
            ecouteurActif = null;
        }
    }

    private void arreterReleves() {
        if (gestionnaire != null && ecouteurActif != null) {
            try { gestionnaire.removeUpdates(ecouteurActif); } catch (Exception ignore) {}
        }
        ecouteurActif = null;
    }

    private void arreterTout() {
        arreterReleves();
        if (gestionnaire != null && ecouteurPassif != null) {
            try { gestionnaire.removeUpdates(ecouteurPassif); } catch (Exception ignore) {}
        }
        ecouteurPassif = null;
        // This also cancels every pending wake-up and posted evaluation on the main handler.
        principal.removeCallbacksAndMessages(null);
    }

    /** Meilleur relevé déjà connu, sans allumer quoi que ce soit. */
    @SuppressLint("MissingPermission")
    private Location derniereConnue() {
        if (gestionnaire == null) return null;
        Location meilleure = null;
        for (String fournisseur : new String[]{
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location l = gestionnaire.getLastKnownLocation(fournisseur);
                // The newest fix by wall-clock time wins, whatever its accuracy or provider.
                if (l != null && (meilleure == null || l.getTime() > meilleure.getTime())) {
                    meilleure = l;
                }
            } catch (Exception ignore) {
            }
        }
        return meilleure;
    }

    // ------------------------------------------------------------------
    // Évaluation
    // ------------------------------------------------------------------

    private void surPosition(Location maintenant) {
        if (maintenant == null) return;
        retenirVitesse(maintenant);
        evaluer(maintenant);
    }

    private void retenirVitesse(Location l) {
        // A fix without speed keeps the previous value, which is then clamped again.
        double v = l.hasSpeed() ? l.getSpeed() * MARGE_VITESSE : vitesseRetenue;
        if (v < VITESSE_PLANCHER) v = VITESSE_PLANCHER;
        if (v > VITESSE_PLAFOND) v = VITESSE_PLAFOND;
        vitesseRetenue = v;
    }

    private void evaluer(Location position) {
        if (position == null) {
            // Aucune position connue : on s'éteint après trop longtemps sans
            // approche, sinon on demande des relevés au réseau et on
            // réessaie dans une minute.
            if (derniereApproche != 0
                    && SystemClock.elapsedRealtime() - derniereApproche >= SANS_APPROCHE_MAX_MS) {
                terminer(getString(R.string.veille_fin_sans_approche));
                return;
            }
            // Network fixes are requested with no minimum interval until a later evaluation picks
            // a regime.
            demanderReleves(LocationManager.NETWORK_PROVIDER, 0, 0f);
            programmerReveil(60_000);
            return;
        }
        if (pageActive) {
            // La carte est au premier plan : on remet les compteurs à zéro
            // puis on se replie jusqu'au départ de la page.
            derniereApproche = SystemClock.elapsedRealtime();
            debutSommeil = 0;
            arreterReleves();
            majNotificationVeille(getString(R.string.veille_page_active));
            // While the page stays active, this re-checks every 2 minutes. Leaving the page
            // triggers an immediate evaluation.
            programmerReveil(120_000);
            return;
        }
        distanceMin = Double.MAX_VALUE;
        // Wall-clock time is used because the last-alert times are stored in preferences and must
        // stay comparable after a reboot.
        long maintenant = System.currentTimeMillis();
        Lieu plusProche = null;
        for (Lieu lieu : lieux) {
            double distance = distanceM(position.getLatitude(), position.getLongitude(),
                    lieu.lat, lieu.lon);
            if (distance < distanceMin) {
                distanceMin = distance;
                plusProche = lieu;
            }
            // Each place is tested against its own radius, so several places can alert in one
            // pass, not only the nearest one.
            if (distance <= lieu.rayon && !dejaSignale(lieu.id, maintenant)) {
                notifierLieu(lieu, distance);
                marquerSignale(lieu.id, maintenant);
            }
        }
        nomPlusProche = plusProche != null ? plusProche.nom : null;
        // distance résiduelle jusqu'au bord du rayon (dans la zone d'alerte → 0)
        double rayonPlusProche = plusProche != null ? plusProche.rayon : RAYON_DEFAUT_M;
        double dMin = distanceMin - rayonPlusProche;
        if (dMin < 0) dMin = 0;
        // Return at once after a stop so that no new requests or wake-ups are scheduled.
        if (arretAutomatique(dMin)) return;
        reglerRegime(dMin);
    }

    /**
     * Le mode veille s'éteint seul dans deux cas : après
     * {@link #SOMMEIL_MAX_MS} passés au-delà de {@link #SEUIL_SOMMEIL_M}, ou
     * après {@link #SANS_APPROCHE_MAX_MS} sans approche à moins de
     * {@link #SEUIL_APPROCHE_M}.
     */
    private boolean arretAutomatique(double dMin) {
        long t = SystemClock.elapsedRealtime();
        // Coming within 400 m of an edge resets both automatic-stop timers.
        if (dMin <= SEUIL_APPROCHE_M) {
            derniereApproche = t;
            debutSommeil = 0;
            return false;
        }
        if (dMin > SEUIL_SOMMEIL_M) {
            // The sleep timer starts at the first evaluation beyond 30 km. Any evaluation inside
            // 30 km resets it.
            if (debutSommeil == 0) debutSommeil = t;
            if (t - debutSommeil >= SOMMEIL_MAX_MS) {
                terminer(getString(R.string.veille_fin_sommeil));
                return true;
            }
        } else {
            debutSommeil = 0;
        }
        if (derniereApproche != 0 && t - derniereApproche >= SANS_APPROCHE_MAX_MS) {
            terminer(getString(R.string.veille_fin_sans_approche));
            return true;
        }
        return false;
    }

    private void reglerRegime(double d) {
        String nouveau;
        long intervalle;
        String texteNotif;
        if (d <= SEUIL_APPROCHE_M) {
            nouveau = "approche";
            // pleine fréquence : la distance restante div. par une
            // vitesse majorée prévoit le passage du rayon de proximité
            intervalle = borneApproche(d / vitesseRetenue * 1000);
            demanderReleves(LocationManager.GPS_PROVIDER, intervalle, 0f);
            texteNotif = nomPlusProche != null
                    ? getString(R.string.veille_approche, nomPlusProche, (int) Math.round(d))
                    : getString(R.string.veille_demarrage);
        } else if (d <= SEUIL_RESEAU_M) {
            nouveau = "abords";
            // approche lente : réseau seul (économie d'antenne GPS)
            intervalle = borner(d / vitesseRetenue * 1000);
            demanderReleves(LocationManager.NETWORK_PROVIDER, intervalle, 0f);
            texteNotif = getString(R.string.veille_abords, formaterDistance(d));
        } else if (d <= SEUIL_SOMMEIL_M) {
            nouveau = "guet";
            // guet : aucun relevé actif, le réveil relit la dernière
            // position connue ; le GPS ne reviendra qu'à l'approche des 400 m
            arreterReleves();
            // Only the passive listener and this timer still feed positions in this band.
            intervalle = borner(d / vitesseRetenue * 1000);
            texteNotif = getString(R.string.veille_guet, formaterDistance(d));
        } else {
            nouveau = "sommeil";
            // sommeil : aucun relevé actif, relecture de la distance au
            // quart d'heure
            arreterReleves();
            intervalle = DELAI_MAX_MS;
            texteNotif = getString(R.string.veille_sommeil);
        }
        regime = nouveau;
        majNotificationVeille(texteNotif);
        programmerReveil(intervalle);
    }

    /**
     * Programme la prochaine évaluation, sur la dernière position connue,
     * en remplaçant celle déjà prévue.
     */
    private void programmerReveil(long delaiMs) {
        // Every pending callback on the handler is dropped, so at most one wake-up is ever
        // scheduled.
        principal.removeCallbacksAndMessages(null);
        prochainReveil = SystemClock.elapsedRealtime() + delaiMs;
        principal.postDelayed(() -> evaluer(derniereConnue()), delaiMs);
    }

    // ------------------------------------------------------------------
    // Anti-répétition par lieu
    // ------------------------------------------------------------------

    private boolean dejaSignale(int id, long maintenant) {
        long dernier = prefs.getLong("poi_" + id, 0);
        // 0 means the place was never alerted. Otherwise it stays silent for 7 200 000 ms after
        // its last alert.
        return dernier != 0 && maintenant - dernier < OUBLI_MS;
    }

    private void marquerSignale(int id, long maintenant) {
        // apply() writes asynchronously. The in-memory preference value is visible to dejaSignale
        // at once.
        prefs.edit().putLong("poi_" + id, maintenant).apply();
    }

    // ------------------------------------------------------------------
    // Distance
    // ------------------------------------------------------------------

    /** Distance à la sphère, en mètres (formule de Haversine). */
    static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius, in metres.
        final double r = 6_371_000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return r * c;
    }

    private String formaterDistance(double m) {
        // Below 1 km the distance is rounded to 10 m, so 347 gives "350 m" and 996 gives "1000 m".
        // Above that it has one decimal with a French comma, so 2 345 gives "2,3 km".
        if (m < 1000) return (int) (Math.round(m / 10) * 10) + " m";
        return String.format(Locale.FRANCE, "%.1f km", m / 1000);
    }

    /**
     * The delay is kept between 15 000 and 900 000 ms. The fractional part is dropped.
     */
    private long borner(double ms) {
        if (ms < DELAI_MIN_MS) return DELAI_MIN_MS;
        if (ms > DELAI_MAX_MS) return DELAI_MAX_MS;
        return (long) ms;
    }

    /** Approche : resserre le rythme jusqu'à une seconde près du lieu. */
    private long borneApproche(double ms) {
        if (ms < 1000) return 1000;
        if (ms > DELAI_MIN_MS * 2) return DELAI_MIN_MS * 2;
        return (long) ms;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // service démarré, pas lié
    }

    private static class Lieu {
        int id;
        String nom;
        String resume;
        double lat;
        double lon;
        double rayon;
    }

}
