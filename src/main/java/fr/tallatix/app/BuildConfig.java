package fr.tallatix.app;

/**
 * Récapitulatif des choix de build de la variante web.
 */
public final class BuildConfig {
  // ── Enseigne ──
    public static final String FLAVOR = "web";

  // ── Nom ──
    public static final String APPLICATION_ID = "fr.tallatix.app";

  // ── Version ──
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.6.1";

  // ── Destination web ──
    public static final String ORIGINE_SITE = "https://site-vitrine.example";
    public static final String URL_DEFAUT   = "https://site-vitrine.example/accueil.php";

  // ── Statut de sécurité de l'APK ──
  // Empreinte du certificat de signature ; vide dans cette build.
  public static final String EMPREINTE_CERTIFICAT = "";

  // ── Fonctionnalités actives ──
    public static final boolean MAJ_INTEGREE   = true;
    public static final boolean ACHAT_PLAY = false;

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
