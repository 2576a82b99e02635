package fr.tallatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends Banc {

    @Test
    public void lancementChargeLeSiteAvecCookieEtPonts() {
        lancer();
        assertEquals("https://portail.example/accueil.php", ombre.getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("https://portail.example/accueil.php")
                .contains("gex_distribution=web"));
        assertTrue(vue.getSettings().getUserAgentString().endsWith(" Gexplorer/1.6.1 (web)"));
        for (String nom : new String[]{"GexNatif", "GexPosition", "GexVeille", "GexVoix", "GexAchat", "GexPush"}) {
            assertNotNull(nom, ombre.getJavascriptInterface(nom));
        }
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activite).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activite).clickMenuItem(R.id.action_reglages);
        assertEquals(ReglagesActivity.class.getName(),
                shadowOf(activite).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void etatSauveRestaureSansRecharger() {
        MainActivity restauree = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        assertNull(shadowOf((android.webkit.WebView) restauree.findViewById(R.id.vue_web)).getLastLoadedUrl());
    }
}
