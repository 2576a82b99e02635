package fr.tallatix.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 2131034137;

        public static int bordure = 2131034146;

        public static int fond = 2131034205;

        public static int fond_2 = 2131034206;

        public static int primaire = 2131034867;

        public static int texte = 2131034888;

        public static int texte_doux = 2131034889;
    }

    public static final class drawable {
        private drawable() {}

        public static int fond_demarrage = 2131165318;
    }

    public static final class id {
        private id() {}

        public static int action_accueil = 2131230768;

        public static int action_recharger = 2131230785;

        public static int action_reglages = 2131230786;

        public static int adresse_masquee = 2131230791;

        public static int btn_defaut = 2131230812;

        public static int btn_enregistrer = 2131230813;

        public static int btn_essayer = 2131230814;

        public static int btn_reessayer = 2131230815;

        public static int btn_reglages_erreur = 2131230816;

        public static int champ_url = 2131230826;

        public static int detail_erreur = 2131230860;

        public static int ecran_erreur = 2131230878;

        public static int empreinte_attendue = 2131230884;

        public static int rafraichissement = 2131231055;

        public static int resultat_essai = 2131231059;

        public static int titre_erreur = 2131231156;

        public static int version_app = 2131231177;

        public static int vue_web = 2131231185;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;

        public static int activity_reglages = 2131427357;
    }

    public static final class menu {
        private menu() {}

        public static int principal = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
    }

    public static final class string {
        private string() {}

        public static int adresse_aide = 2131755035;

        public static int adresse_defaut = 2131755036;

        public static int adresse_exemple = 2131755037;

        public static int adresse_masquee = 2131755038;

        public static int adresse_modifiable = 2131755039;

        public static int adresse_serveur = 2131755040;

        public static int alerte_corps_defaut = 2131755041;

        public static int alerte_distance = 2131755042;

        public static int app_name = 2131755044;

        public static int aucun_selecteur = 2131755046;

        public static int aucune_application = 2131755047;

        public static int boussole = 2131755054;

        public static int canal_alertes = 2131755062;

        public static int canal_alertes_desc = 2131755063;

        public static int canal_veille = 2131755064;

        public static int canal_veille_desc = 2131755065;

        public static int empreinte_attendue = 2131755070;

        public static int enregistrer = 2131755071;

        public static int erreur_certificat = 2131755072;

        public static int erreur_chargement = 2131755073;

        public static int erreur_hors_ligne = 2131755074;

        public static int erreur_serveur_injoignable = 2131755075;

        public static int essai_certificat_different = 2131755078;

        public static int essai_certificat_ok = 2131755079;

        public static int essai_echec = 2131755080;

        public static int essai_empreinte = 2131755081;

        public static int essai_en_cours = 2131755082;

        public static int essai_http_simple = 2131755083;

        public static int essai_reponse = 2131755084;

        public static int essayer = 2131755085;

        public static int localisation_refusee_detail = 2131755092;

        public static int localisation_refusee_titre = 2131755093;

        public static int maj_a_jour = 2131755110;

        public static int maj_autoriser_source = 2131755111;

        public static int maj_detail = 2131755112;

        public static int maj_disponible = 2131755113;

        public static int maj_echec = 2131755114;

        public static int maj_ignorer = 2131755115;

        public static int maj_installer = 2131755116;

        public static int maj_plus_tard = 2131755117;

        public static int maj_sans_reseau = 2131755118;

        public static int maj_telechargement_lance = 2131755119;

        public static int maj_titre_telechargement = 2131755120;

        public static int maj_verifier = 2131755121;

        public static int menu_accueil = 2131755144;

        public static int menu_recharger = 2131755145;

        public static int micro_refuse = 2131755146;

        public static int note_certificat = 2131755209;

        public static int note_hors_ligne = 2131755210;

        public static int ouvrir_reglages = 2131755211;

        public static int partager = 2131755212;

        public static int plus_tard = 2131755218;

        public static int reessayer = 2131755219;

        public static int reglages = 2131755220;

        public static int telechargement_en_cours = 2131755228;

        public static int telechargement_impossible = 2131755229;

        public static int telechargement_lance = 2131755230;

        public static int url_enregistree = 2131755231;

        public static int url_invalide = 2131755232;

        public static int veille_abords = 2131755233;

        public static int veille_approche = 2131755234;

        public static int veille_arreter = 2131755235;

        public static int veille_demarrage = 2131755236;

        public static int veille_fin_relancer = 2131755237;

        public static int veille_fin_sans_approche = 2131755238;

        public static int veille_fin_sommeil = 2131755239;

        public static int veille_fin_titre = 2131755240;

        public static int veille_guet = 2131755241;

        public static int veille_page_active = 2131755242;

        public static int veille_sommeil = 2131755243;

        public static int veille_titre = 2131755244;

        public static int verifier_adresse = 2131755245;

        public static int version_installee = 2131755246;
    }

    public static final class style {
        private style() {}

        public static int Theme_Gexplorer = 2131821095;

        public static int Theme_Gexplorer_Demarrage = 2131821096;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131951616;
    }
}
