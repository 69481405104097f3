/*
 * Decides whether a device time zone ID belongs to the southern hemisphere. It normalises the ID,
 * looks it up in a fixed set of names, and then falls back to a few region prefixes. isSouth is
 * the only entry point, and it keeps no state.
 */
package com.fentador.guanji;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class WidgetSouthTz {
    // Lower-cased zone IDs treated as southern hemisphere; whole regions are
    // also matched by PREFIXES. Anything else counts as northern.
    static final int ID_COUNT = 117;
    static final int ALIAS_COUNT = 33;

    /**
     * Entries must stay lower-case with no surrounding spaces, because isSouth normalises its
     * input the same way before calling contains.
     */
    private static final Set<String> SOUTH = new HashSet<>(Arrays.asList(
            "africa/blantyre", "africa/brazzaville", "africa/bujumbura",
            "africa/dar_es_salaam", "africa/gaborone", "africa/harare",
            "africa/johannesburg", "africa/kigali", "africa/kinshasa",
            "africa/luanda", "africa/lubumbashi", "africa/lusaka",
            "africa/maputo", "africa/maseru", "africa/mbabane",
            "africa/nairobi", "africa/windhoek",
            "america/araguaina", "america/argentina/buenos_aires",
            "america/argentina/catamarca", "america/argentina/comodrivadavia",
            "america/argentina/cordoba", "america/argentina/jujuy",
            "america/argentina/la_rioja", "america/argentina/mendoza",
            "america/argentina/rio_gallegos", "america/argentina/salta",
            "america/argentina/san_juan", "america/argentina/san_luis",
            "america/argentina/tucuman", "america/argentina/ushuaia",
            "america/asuncion", "america/bahia", "america/belem",
            "america/buenos_aires", "america/campo_grande", "america/catamarca",
            "america/cordoba", "america/coyhaique", "america/cuiaba",
            "america/eirunepe", "america/fortaleza", "america/guayaquil",
            "america/jujuy", "america/la_paz", "america/lima",
            "america/maceio", "america/manaus", "america/mendoza",
            "america/montevideo", "america/noronha", "america/porto_acre",
            "america/porto_velho", "america/punta_arenas", "america/recife",
            "america/rio_branco", "america/rosario", "america/santarem",
            "america/santiago", "america/sao_paulo",
            "antarctica/casey", "antarctica/davis", "antarctica/dumontdurville",
            "antarctica/macquarie", "antarctica/mawson", "antarctica/mcmurdo",
            "antarctica/palmer", "antarctica/rothera", "antarctica/south_pole",
            "antarctica/syowa", "antarctica/troll", "antarctica/vostok",
            "asia/dili", "asia/jakarta", "asia/jayapura", "asia/makassar",
            "asia/pontianak", "asia/ujung_pandang",
            "atlantic/south_georgia", "atlantic/st_helena", "atlantic/stanley",
            "australia/act", "australia/adelaide", "australia/brisbane",
            "australia/broken_hill", "australia/canberra", "australia/currie",
            "australia/darwin", "australia/eucla", "australia/hobart",
            "australia/lhi", "australia/lindeman", "australia/lord_howe",
            "australia/melbourne", "australia/north", "australia/nsw",
            "australia/perth", "australia/queensland", "australia/south",
            "australia/sydney", "australia/tasmania", "australia/victoria",
            "australia/west", "australia/yancowinna",
            "brazil/acre", "brazil/denoronha", "brazil/east", "brazil/west",
            "chile/continental", "chile/easterisland",
            "indian/antananarivo", "indian/chagos", "indian/christmas",
            "indian/cocos", "indian/comoro", "indian/kerguelen",
            "indian/mahe", "indian/mauritius", "indian/mayotte",
            "indian/reunion",
            "nz", "nz-chat",
            "pacific/apia", "pacific/auckland", "pacific/bougainville",
            "pacific/chatham", "pacific/easter", "pacific/efate",
            "pacific/enderbury", "pacific/fakaofo", "pacific/fiji",
            "pacific/funafuti", "pacific/galapagos", "pacific/gambier",
            "pacific/guadalcanal", "pacific/kanton", "pacific/marquesas",
            "pacific/nauru", "pacific/niue", "pacific/norfolk",
            "pacific/noumea", "pacific/pago_pago", "pacific/pitcairn",
            "pacific/port_moresby", "pacific/rarotonga", "pacific/samoa",
            "pacific/tahiti", "pacific/tongatapu", "pacific/wallis",
            "us/samoa"));

    /**
     * Any ID starting with one of these prefixes counts as southern even when it is not listed in
     * SOUTH. For example, an unlisted "antarctica/…" zone still matches.
     */
    private static final String[] PREFIXES = {
            "australia/", "antarctica/", "america/argentina/", "brazil/", "chile/",
    };

    /**
     * Null, blank and unknown IDs all yield false, so the caller's default is northern.
     */
    public static boolean isSouth(String deviceTz) {
        if (deviceTz == null) return false;
        // Locale.ROOT keeps lower-casing independent of the device language; under a Turkish
        // locale, for example, "I" would otherwise not map to "i". Trimming lets " Australia/Perth
        // " match "australia/perth".
        String z = deviceTz.trim().toLowerCase(Locale.ROOT);
        if (z.isEmpty()) return false;
        // An exact set hit wins first. For example, "America/Sao_Paulo" becomes
        // "america/sao_paulo", which is listed.
        if (SOUTH.contains(z)) return true;
        // Reached only for IDs not in the set. For example, "Europe/London" matches no prefix and
        // falls through to false.
        for (String p : PREFIXES) {
            if (z.startsWith(p)) return true;
        }
        return false;
    }

    private WidgetSouthTz() {
    }
}
