package pt.aldalor.apic;

/**
 * Build settings. The theme names are the back office's categories: the app syncs each of them, and screens pick
 * them by index.
 */
public final class BuildConfig {

    /** The association: [0] its news, [1] the campaign, [2] its sponsors, [3] the researchers. */
    public static final String[] THEMES_ARRAY_NOT_PARSED = {"APIC", "Campanha", "PatrocinadoresAPIC", "Investigadores"};

    /**
     * An event: [0] sponsors, [1] selfie stickers, [2] speakers, [3] organising committee, [4] risk scores,
     * [5] clinical cases, [6] documents, [7] the questionnaire.
     */
    public static final String[] CHILD_EVENT_THEMES_ARRAY_NOT_PARSED = {"Patrocinadores", "Stickers", "Oradores",
            "ComissaoOrganizadora", "ScoresRisco", "CasosClinicos", "Documentos", "Quiz"};

    public static final boolean HAS_ADMOB = false;

    public static final boolean SEARCH_LISTVIEW_ACTIVE = true;
}
