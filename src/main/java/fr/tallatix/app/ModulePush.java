package fr.tallatix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

/**
 * Notifications : cette build n'a pas de service push, les notifications
 * viennent de l'appli elle-même, à la demande de la page (GexPush).
 */
public final class ModulePush {

    private static final String CANAL = "notifications";

    private ModulePush() {
    }

    /**
     * La page qu'une notification demande d'ouvrir, relative au dossier du
     * serveur ; null si l'intention n'en porte pas.
     */
    public static String pageDeNotification(Intent intent) {
        if (intent == null) return null;
        String page = intent.getStringExtra("page");
        if (page != null && !page.isEmpty()) return page;
        // Une alerte de lieu touchée appli fermée ouvre aussi sa fiche.
        int poi = intent.getIntExtra("poi_id", 0);
        if (poi != 0) return "explorer.php?poi=" + poi;
        return null;
    }

    /** Expose GexPush à la page. */
    public static void brancher(MainActivity activite, WebView vue) {
        vue.addJavascriptInterface(new PontPush(activite), "GexPush");
    }

    /** Fonctions de notification exposées à la page sous GexPush. */
    private static class PontPush {
        private final MainActivity activite;

        PontPush(MainActivity activite) {
            this.activite = activite;
        }

        @JavascriptInterface
        public void notifier(String titre, String texte, String page) {
            activite.runOnUiThread(() -> {
                activite.demanderNotifications();
                NotificationManager nm = activite.getSystemService(NotificationManager.class);
                if (nm == null) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    nm.createNotificationChannel(new NotificationChannel(CANAL,
                            activite.getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_DEFAULT));
                }
                Intent ouvrir = new Intent(activite, MainActivity.class);
                ouvrir.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ouvrir.putExtra("page", page);
                // Un code de requête par page : chaque notification garde sa page.
                int numero = String.valueOf(page).hashCode();
                PendingIntent action = PendingIntent.getActivity(activite, numero, ouvrir,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                nm.notify(numero, new NotificationCompat.Builder(activite, CANAL)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(titre)
                        .setContentText(texte)
                        .setAutoCancel(true)
                        .setContentIntent(action)
                        .build());
            });
        }
    }
}
