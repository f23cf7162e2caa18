/*
 * Maps a game image name or path to a background drawable resource. It takes the part between the
 * last '/' and the first '.' and returns a fixed default when nothing matches.
 */
package dranozo.sdk.ui;

import dranozo.sdk.R;

public class DrawableFromName {
    public static int getBackground(String name) {
        int startIndex = name.lastIndexOf('/');
        int endIndex = name.indexOf('.');

        // Example: "games/inferno.png" has its slash at 5 and its dot at 13, giving substring(6,
        // 13) = "inferno".
        if (startIndex < 0) startIndex = 0;
        if (endIndex < 0) endIndex = name.length();
        // The trim only happens when a slash is found past index 0, so a name without a slash is
        // matched as given, extension included.
        if (startIndex > 0 || endIndex > name.length()) name = name.substring(startIndex + 1, endIndex);

        // Matching is exact and case-sensitive.
        switch (name) {
            case "aralon-sword-and-shadow":
                return R.drawable.back_aralon_sword_and_shadow;
            case "bardbarian":
                return R.drawable.back_bardbarian;
            case "breach-and-clear":
                return R.drawable.back_breach_and_clear;
            case "dr-schplots-nanobots":
                return R.drawable.back_dr_schplots_nanobots;
            case "fireball-se":
                return R.drawable.back_fireball_se;
            case "flick-fishing-remastered":
                return R.drawable.back_flick_fishing_remastered;
            case "hail-to-the-king-deadbat":
                return R.drawable.back_hail_to_the_king_deadbat;
            case "inferno":
                return R.drawable.back_inferno;
            case "orc-vengeance":
                return R.drawable.back_orc_vengeance;
            case "paint-it-back":
                return R.drawable.back_paint_it_back;
            case "pocket-rpg":
                return R.drawable.back_pocket_rpg;
            case "puzzlejuice":
                return R.drawable.back_puzzlejuice;
            case "return-of-the-zombie-king":
                return R.drawable.back_return_of_the_zombie_king;
            case "roofbot-puzzler-on-the-roof":
                return R.drawable.back_roofbot_puzzler_on_the_roof;
            case "spider-2":
                return R.drawable.back_spider_2;
            case "the-big-journey":
                return R.drawable.back_the_big_journey;
            case "zombie-match-defense":
                return R.drawable.back_zombie_match_defense;
        }

        // Any unmatched name gets the logo.
        return R.drawable.logomark;
    }
}
