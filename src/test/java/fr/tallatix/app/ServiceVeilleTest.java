/*
 * Tests the background place watch. Places are written with ecrireLieux, the service is started
 * with ACTION_DEMARRER, and simulated fixes at set distances north of the Phare drive the alerts,
 * the text of the ongoing notification 4201 and the interval of each location request. As the
 * tests show, distances are measured from the edge of the place's radius. Long idling in the far
 * bands stops the service and posts a final notification 4202.
 */
package fr.tallatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.List;

public class ServiceVeilleTest extends Banc {

    /** Le Phare, au point (48, -4), rayon 60 m. */
    private static final String LIEUX = "[{\"id\":1,\"nom\":\"Phare\",\"resume\":\"Un phare\",\"lat\":48,\"lon\":-4,\"rayon\":60},"
            + "{\"id\":2,\"nom\":\"Loin\",\"lat\":60,\"lon\":20}]";
    /**
     * Metres per degree of latitude on a sphere of mean radius 6 371 km: 2π × 6 371 000 / 360 ≈
     * 111 194.93.
     */
    private static final double METRES_PAR_DEGRE = 111_194.93;

    private ServiceVeille service;
    private LocationManager gestionnaire;
    private ShadowNotificationManager notifications;

    @Before
    public void preparer() {
        // The page-active flag is static and outlives a single test, and it changes the state
        // text, so it is cleared before each test.
        ServiceVeille.signalerPageActive(false);
        gestionnaire = appli().getSystemService(LocationManager.class);
        notifications = shadowOf(appli().getSystemService(NotificationManager.class));
    }

    private void demarrer(String lieux) throws Exception {
        ServiceVeille.ecrireLieux(appli(), lieux);
        ServiceController<ServiceVeille> controleur = Robolectric.buildService(ServiceVeille.class,
                new Intent(appli(), ServiceVeille.class).setAction(ServiceVeille.ACTION_DEMARRER));
        // create followed by startCommand with start id 1 mirrors a real start with the demarrer
        // action.
        service = controleur.create().startCommand(0, 1).get();
    }

    /** Un relevé à tant de mètres au nord du Phare. */
    private void position(double nord, Float vitesse) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // For example, nord = 1070 adds 1070 / 111 194.93 ≈ 0.00962 degrees to the latitude.
        fix.setLatitude(48 + nord / METRES_PAR_DEGRE);
        fix.setLongitude(-4);
        fix.setTime(System.currentTimeMillis());
        if (vitesse != null) fix.setSpeed(vitesse);
        shadowOf(gestionnaire).simulateLocation(fix);
        attendre();
    }

    private String etat() {
        return notifications.getNotification(4201).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void veilleAlerteUneFoisEtSuitLesRegimes() throws Exception {
        demarrer(LIEUX);
        Notification veille = notifications.getNotification(4201);
        assertEquals(ServiceVeille.ACTION_ARRETER,
                shadowOf(veille.actions[0].actionIntent).getSavedIntent().getAction());

        position(20, null);
        assertEquals("Phare", notifications.getNotification(5001).extras.getString(Notification.EXTRA_TITLE));
        // 20 m from the centre is inside the 60 m radius, so the alert 5001 fires and the distance
        // from the edge reads 0 m.
        assertEquals("Phare à 0 m", etat());
        appli().getSystemService(NotificationManager.class).cancel(5001);
        position(10, null);
        // After the alert is dismissed, another fix inside the radius raises nothing, so each
        // place alerts once.
        assertNull(notifications.getNotification(5001));
        position(1070, null);
        // 1070 m from the centre is 1010 m from the edge, shown in French format as "1,0 km" in
        // the nearby band.
        assertEquals(appli().getString(R.string.veille_abords, "1,0 km"), etat());
        position(10_060, null);
        // 10 060 m gives 10 000 m from the edge, which falls in the farther watch band.
        assertEquals(appli().getString(R.string.veille_guet, "10,0 km"), etat());
        position(40_000, null);
        assertEquals(appli().getString(R.string.veille_sommeil), etat());
        ServiceVeille.signalerPageActive(true);
        position(40_000, null);
        // With the page marked active, the state text reports that instead of a distance band.
        assertEquals(appli().getString(R.string.veille_page_active), etat());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void fichierDeLieuxVideOuIllisibleArreteAussitot() throws Exception {
        demarrer("[]");
        // An empty list or an unreadable file makes the service stop itself at once.
        assertTrue(shadowOf(service).isStoppedBySelf());
        demarrer("{pas une liste");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void arretsAutomatiques() throws Exception {
        demarrer(LIEUX);
        position(40_000, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        // Two idle hours in the sleep band stop the service, and the closing notification explains
        // why.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(notifications.getNotification(4202).extras.getString(Notification.EXTRA_TEXT)
                .startsWith(appli().getString(R.string.veille_fin_sommeil)));

        demarrer(LIEUX);
        position(10_060, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(5));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        // In the watch band, five hours are not enough to stop the service but six are.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(notifications.getNotification(4202).extras.getString(Notification.EXTRA_TEXT)
                .startsWith(appli().getString(R.string.veille_fin_sans_approche)));
    }

    @Test
    public void delaisBornesParLaVitesse() throws Exception {
        demarrer(LIEUX);
        // 1 000 m du bord : 1,5 m/s au plus lent, 30 m/s au plus vite.
        position(1060, 0f);
        // 1 000 m / 1.5 m/s ≈ 666.67 s, giving 666 666 ms; a speed of 0 is raised to that floor.
        assertEquals(666_666, dernierIntervalle(LocationManager.NETWORK_PROVIDER));
        position(1060, 100f);
        // 100 m/s is capped at 30, so 1 000 / 30 ≈ 33.33 s, giving 33 333 ms.
        assertEquals(33_333, dernierIntervalle(LocationManager.NETWORK_PROVIDER));
        // À l'approche, jamais moins d'une seconde entre deux relevés GPS.
        position(90, 100f);
        // Close to the place the request switches to the GPS provider; 30 m from the edge at 30
        // m/s gives 1 000 ms.
        assertEquals(1000, dernierIntervalle(LocationManager.GPS_PROVIDER));
    }

    private long dernierIntervalle(String fournisseur) {
        List<android.location.LocationRequest> demandes = shadowOf(gestionnaire).getLocationRequests(fournisseur);
        // The last request recorded for a provider is the one currently in force.
        return demandes.get(demandes.size() - 1).getIntervalMillis();
    }
}
