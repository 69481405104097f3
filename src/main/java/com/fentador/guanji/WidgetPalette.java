/*
 * Works out a widget's colours, style and background from settings stored in one SharedPreferences
 * file. Per-widget keys are the app-wide setting names with the widget id appended, and an empty
 * or "auto" per-widget value defers to the app-wide one. The pure `resolve` and `resolveTheme`
 * overloads combine widget values, app values, the system night mode, a day index and a solar hour
 * into `Colors` and `Theme`, and the Context overloads only read prefs and call them.
 * `backgroundRes` then turns a `Theme` into a drawable id. `ensureInstanceDefaults`,
 * `initWidgetFromApp` and `removeWidget` create and clear the per-widget keys over a widget's
 * life.
 */
package com.fentador.guanji;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;

/**
 * Widget colour palettes.
 * Each palette defines 7 colours (paper/deep/card/ink/inkSoft/seal/gold)
 * for light and dark, plus 5 Wu-Xing colours (wood/fire/earth/metal/water).
 * A widget's own choice takes precedence over the app-wide choice.
 */
public final class WidgetPalette {
	public static final String PREFS = "gj_widget";
	public static final String KEY_APP_PALETTE = "app_palette";
	public static final String KEY_APP_APPEARANCE = "app_appearance";
	public static final String KEY_APP_STYLE = "app_style";
	public static final String KEY_APP_QUOTE = "app_quote";
	/** One-time marker for defaults that must not rewrite user choices. */
	static final String KEY_V3_INIT = "v3_init";
	public static final String PALETTE_DAY = "day";
	public static final String STYLE_DEFAULT = "ink";
	public static final String[] STYLES =
		{"ink", "wuxing", "sky", "seal", "card"};

	/**
	 * The order here sets the TABLE row pair of each palette and the result of indexOf.
	 */
	public static final String[] KEYS =
		{"paper", "wood", "fire", "earth", "metal", "water"};

	/**
	 * Column order of every TABLE row.
	 */
	public static final String[] FIELDS =
		{"paper", "deep", "card", "ink", "inkSoft", "seal", "gold"};

	/** Maps a day index 0-9 to a palette; anything else is paper. */
	public static String paletteKeyFor(int day) {
		if (day < 0 || day > 9) return "paper";
		// Indices pair up by day/2: 0–1 wood, 2–3 fire, 4–5 earth, 6–7 metal, 8–9 water; for
		// example 7 gives 3, which is metal.
		switch (day / 2) {
			case 0:
				return "wood";
			case 1:
				return "fire";
			case 2:
				return "earth";
			case 3:
				return "metal";
			default:
				return "water";
		}
	}

	// Light, then dark, for paper/wood/fire/earth/metal/water.
	static final int[][] TABLE = {
		{-593694, -1449521, -197900, -13751514, -9738921, -5883604, -6657250},
		{-14935273, -15527408, -14277600, -1251624, -6581110, -3773870, -2840246},
		{-1117466, -2103597, -591631, -14274520, -10589604, -11895719, -7701970},
		{-15262954, -15789554, -14735841, -1774884, -7102321, -8407669, -3886246},
		{-528924, -1254194, -198928, -13425121, -9019046, -4043978, -4689877},
		{-14805484, -15462642, -14016740, -990246, -5795705, -2068134, -1925036},
		{-791587, -1648190, -330261, -13686752, -9543085, -6657233, -5010886},
		{-15001838, -15593717, -14278631, -1318190, -6187905, -3563430, -2575001},
		{-1117968, -2104348, -526088, -14275794, -10261648, -9536637, -6255526},
		{-15394790, -15855598, -14802395, -1644054, -6774362, -5325886, -3294850},
		{-1511691, -2563604, -722949, -14538449, -10786702, -14725492, -7570875},
		{-15657187, -16052460, -15130326, -1971988, -7431003, -8411424, -3558805},
	};

	public final static class Colors {
		public final String key;
		public final boolean dark;
		/** True when the appearance follows the system setting. */
		public final boolean followSystem;
		public final int paper, deep, card, ink, inkSoft, seal, gold;
		public final int[] wx; // wood, fire, earth, metal, water

		public Colors(String key, boolean dark) {
			this(key, dark, false);
		}

		public Colors(String key, boolean dark, boolean followSystem) {
			this.key = key;
			this.dark = dark;
			this.followSystem = followSystem;
			// Unknown keys map to index 0 (paper); for example earth in dark gives 3*2+1 = row 7.
			int row = indexOf(key) * 2 + (dark ? 1 : 0);
			int[] t = TABLE[row];
			paper = t[0];
			deep = t[1];
			card = t[2];
			ink = t[3];
			inkSoft = t[4];
			seal = t[5];
			gold = t[6];
			// wx holds the static WX row itself, not a copy, so a write into it reaches every
			// Colors of the same darkness.
			wx = WX[dark ? 1 : 0];
		}

		/** Same palette in its light variant. */
		public Colors light() {
			return dark ? other() : this;
		}

		/** Same palette in its dark variant. */
		public Colors night() {
			return dark ? this : other();
		}

		/** Keeps the palette/follow-system state but toggles light/dark. */
		public Colors other() {
			// The key is already normalized, so the toggled instance always hits a valid TABLE
			// row.
			return new Colors(key, !dark, followSystem);
		}

		public int wx(int element) {
			// The index is clamped, so -3 reads wood and 9 reads water.
			return wx[Math.max(0, Math.min(4, element))];
		}
	}

	/** Fully resolved widget view state. */
	public final static class Theme {
		public final Colors c;
		public final String style;
		/**
		 * seg stays empty unless the style is sky.
		 */
		public final String seg;
		public final boolean quote;

		public Theme(Colors c, String style, String seg, boolean quote) {
			this.c = c;
			this.style = style;
			this.seg = seg;
			this.quote = quote;
		}

		public boolean isWuxing() {
			return "wuxing".equals(style);
		}

		public boolean isSky() {
			return "sky".equals(style);
		}

		public boolean isSeal() {
			return "seal".equals(style);
		}

		public boolean isCard() {
			return "card".equals(style);
		}

		public boolean isInk() {
			return "ink".equals(style);
		}
	}

	// Light, dark; wood, fire, earth, metal, water.
	static final int[][] WX = {
		{-13726889, -4179669, -7640259, -7706084, -13799778},
		{-10633598, -1676452, -3694001, -2640545, -10311978},
	};

	private WidgetPalette() {}

	public static int indexOf(String key) {
		// A null key, an unknown key and "day" all give 0, so "day" must be replaced before
		// normalizeKey, as resolve does.
		if (key != null) for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return i;
		return 0;
	}

	public static String normalizeKey(String key) {
		return KEYS[indexOf(key)];
	}

	public static String normalizeAppearance(String a) {
		// A null or any other value becomes "auto".
		return "light".equals(a) || "dark".equals(a) ? a : "auto";
	}

	public static String normalizeStyle(String style) {
		if (style != null) for (String item : STYLES) if (item.equals(style)) return style;
		return STYLE_DEFAULT;
	}

	public static SharedPreferences prefs(Context c) {
		// The application context makes every caller read the same prefs file whatever Context it
		// passes.
		return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean isSystemDark(Context c) {
		return (c.getResources().getConfiguration().uiMode
			& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * Resolves the colours of one widget from its own and the app-wide settings.
	 */
	public static Colors resolve(Context c, int widgetId) {
		// A day index of -1 makes a "day" palette resolve to paper.
		return resolve(c, widgetId, -1);
	}

	public static Colors resolve(Context c, int widgetId, int dayIdx) {
		SharedPreferences p = prefs(c);
		return resolve(p.getString("palette_" + widgetId, ""),
			p.getString("appearance_" + widgetId, "auto"),
			p.getString(KEY_APP_PALETTE, ""),
			p.getString(KEY_APP_APPEARANCE, "auto"),
			isSystemDark(c), dayIdx);
	}

	public static Theme resolveTheme(Context c, int widgetId, int dayIdx,
	                                 int solarHour) {
		SharedPreferences p = prefs(c);
		return resolveTheme(p.getString("palette_" + widgetId, ""),
			p.getString("appearance_" + widgetId, "auto"),
			p.getString(KEY_APP_PALETTE, ""),
			p.getString(KEY_APP_APPEARANCE, "auto"),
			isSystemDark(c), dayIdx,
			p.getString("style_" + widgetId, ""),
			p.getString(KEY_APP_STYLE, ""),
			p.getString("quote_" + widgetId, ""),
			p.getString(KEY_APP_QUOTE, ""), solarHour);
	}

	/**
	 * Seal always uses the dark palette; sky does so during its night segment,
	 * independently of a user's manual light/dark choice.
	 */
	public static Theme resolveTheme(String palette, String appearance,
	                                 String appPal, String appAppear,
	                                 boolean isSystemDark, int day, String style,
	                                 String appStyle, String quote,
	                                 String appQuote, int solarHour) {
		Colors base = resolve(palette, appearance, appPal, appAppear,
			isSystemDark, day);
		// A non-empty widget style wins, otherwise the app style is used, and an unknown result
		// becomes "ink".
		String th = normalizeStyle(style != null && !style.isEmpty()
			? style : appStyle);
		Colors colors = base;
		String seg = "";
		if ("seal".equals(th)) {
			// followSystem is false here, so backgroundName gives these forced-dark themes a
			// "_dark" suffix.
			colors = new Colors(base.key, true, false);
		} else if ("sky".equals(th)) {
			seg = skySegment(solarHour);
			if ("night".equals(seg)) colors = new Colors(base.key, true, false);
		}
		// The quote shows unless the effective value is exactly "off", so empty values on both
		// levels show it.
		boolean showQuote = !"off".equals(quote != null && !quote.isEmpty()
			? quote : appQuote);
		return new Theme(colors, th, seg, showQuote);
	}

	public static String skySegment(int h) {
		if (h >= 5 && h <= 10) return "dawn";
		if (h >= 11 && h <= 16) return "day";
		if (h >= 17 && h <= 19) return "dusk";
		// Hours 20–23, 0–4 and anything out of range all count as night.
		return "night";
	}

	public static Colors resolve(String palette, String appearance,
	                             String appPal, String appAppear,
	                             boolean isSystemDark) {
		return resolve(palette, appearance, appPal, appAppear, isSystemDark, -1);
	}

	/** Pure resolver (no Android object needed). */
	public static Colors resolve(String palette, String appearance,
	                             String appPal, String appAppear,
	                             boolean isSystemDark, int day) {
		// An empty widget palette defers to the app palette; a still-empty key later normalizes to
		// paper.
		String key = palette != null && !palette.isEmpty() ? palette : appPal;
		if (PALETTE_DAY.equals(key)) key = paletteKeyFor(day);
		String a = normalizeAppearance(appearance);
		if ("auto".equals(a)) a = normalizeAppearance(appAppear);
		// A widget "auto" defers to the app appearance, and the system mode is used only if that
		// is also "auto"; for example widget "auto" and app "dark" give dark with followSystem
		// false.
		boolean dark = "dark".equals(a) || ("auto".equals(a) && isSystemDark);
		return new Colors(normalizeKey(key), dark, "auto".equals(a));
	}

	public static void saveWidget(Context c, int widgetId, String palette,
	                              String appearance) {
		// The palette is stored without normalization so "day" survives, while null becomes "" and
		// so defers to the app palette.
		prefs(c).edit().putString("palette_" + widgetId, palette == null ? "" : palette)
			.putString("appearance_" + widgetId, normalizeAppearance(appearance))
			.apply();
	}

	public static void saveWidget(Context c, int widgetId, String palette,
	                              String appearance, String style, boolean quote) {
		prefs(c).edit().putString("palette_" + widgetId, palette == null ? "" : palette)
			.putString("appearance_" + widgetId, normalizeAppearance(appearance))
			.putString("style_" + widgetId, normalizeStyle(style))
			.putString("quote_" + widgetId, quote ? "on" : "off").apply();
	}

	public static void saveApp(Context c, String palette, String appearance) {
		saveApp(c, palette, appearance, null, null);
	}

	public static void saveApp(Context c, String palette, String appearance,
	                           String style, Boolean quote) {
		// Empty or "paper" is stored as "", which resolve treats as paper; any other value goes
		// through normalizeKey, so an unknown name is stored as "paper".
		String key = palette == null || palette.isEmpty() || "paper".equals(palette)
			? "" : normalizeKey(palette);
		SharedPreferences.Editor e = prefs(c).edit()
			.putString(KEY_APP_PALETTE, key)
			.putString(KEY_APP_APPEARANCE, normalizeAppearance(appearance));
		// A null or empty style and a null quote leave the stored app values untouched, so the
		// three-argument overload changes only palette and appearance.
		if (style != null && !style.isEmpty())
			e.putString(KEY_APP_STYLE, normalizeStyle(style));
		if (quote != null) e.putString(KEY_APP_QUOTE, quote ? "on" : "off");
		e.apply();
	}

	/**
	 * Looks up a drawable named after the theme; a missing asset falls back
	 * to the built-in background.
	 */
	public static int backgroundRes(Context c, Theme theme) {
		int res = c.getResources().getIdentifier(
			backgroundName(theme), "drawable", c.getPackageName());
		// getIdentifier returns 0 when no such drawable exists, which selects the built-in
		// background.
		return res != 0 ? res : backgroundRes(theme.c);
	}

	public static String backgroundName(Theme theme) {
		Colors colors = theme.c;
		return backgroundName(theme.style, theme.seg, colors.key,
			colors.followSystem ? "" : colors.dark ? "dark" : "light");
	}

	public static String backgroundName(String style, String skySeg,
	                                    String palette, String appearance) {
		style = normalizeStyle(style);
		if ("sky".equals(style))
			style += "_" + (skySeg == null || skySeg.isEmpty()
				? PALETTE_DAY : skySeg);
		String suffix = appearance == null || appearance.isEmpty() ? ""
			: "dark".equals(appearance) ? "_dark" : "_light";
		return "wbg_" + style + "_" + normalizeKey(palette) + suffix;
	}

	public static int backgroundRes(Colors c) {
		// Theme-following colours use the unsuffixed drawables and fixed light or dark colours use
		// the suffixed ones; any key not listed falls to paper.
		if (c.followSystem) {
			switch (c.key) {
				case "wood":
					return R.drawable.widget_bg_wood;
				case "fire":
					return R.drawable.widget_bg_fire;
				case "earth":
					return R.drawable.widget_bg_earth;
				case "metal":
					return R.drawable.widget_bg_metal;
				case "water":
					return R.drawable.widget_bg_water;
				default:
					return R.drawable.widget_bg_paper;
			}
		}
		switch (c.key) {
			case "wood":
				return c.dark ? R.drawable.widget_bg_wood_dark : R.drawable.widget_bg_wood_light;
			case "fire":
				return c.dark ? R.drawable.widget_bg_fire_dark : R.drawable.widget_bg_fire_light;
			case "earth":
				return c.dark ? R.drawable.widget_bg_earth_dark : R.drawable.widget_bg_earth_light;
			case "metal":
				return c.dark ? R.drawable.widget_bg_metal_dark : R.drawable.widget_bg_metal_light;
			case "water":
				return c.dark ? R.drawable.widget_bg_water_dark : R.drawable.widget_bg_water_light;
			default:
				return c.dark ? R.drawable.widget_bg_paper_dark : R.drawable.widget_bg_paper_light;
		}
	}

	/**
	 * New instances persist their own state once. On the first run after an
	 * upgrade, ids that already existed keep inheriting the app-level choice.
	 */
	public static void ensureInstanceDefaults(Context c, int[] ids) {
		SharedPreferences p = prefs(c);
		if (ids == null) ids = new int[0];
		// The marker block runs once per prefs file and is written with commit, which writes
		// synchronously, unlike the apply calls elsewhere.
		if (!p.contains(KEY_V3_INIT)) {
			boolean upgrade = isUpgradeInstall(c);
			SharedPreferences.Editor e = p.edit().putBoolean(KEY_V3_INIT, true);
			if (upgrade) for (int id : ids) {
				// On an upgrade, widgets that already exist get an empty palette, which makes them
				// keep inheriting the app palette and stops the loop below from initializing them.
				if (!p.contains("palette_" + id)) e.putString("palette_" + id, "");
			}
			e.commit();
			// Skipping the loop keeps those existing ids inheriting app settings; on a fresh
			// install, and on every later run, ids without a palette key are initialized.
			if (upgrade) return;
		}
		for (int id : ids) {
			if (!p.contains("palette_" + id)) initWidgetFromApp(c, id);
		}
	}

	/** Gives one widget explicit local state: day palette plus the app's style and quote. */
	public static void initWidgetFromApp(Context c, int id) {
		SharedPreferences p = prefs(c);
		// Returns early if the widget already has a palette key, so existing choices are never
		// rewritten.
		if (p.contains("palette_" + id)) return;
		String style = normalizeStyle(p.getString(KEY_APP_STYLE, STYLE_DEFAULT));
		// Any stored value other than "off", including a missing one, becomes "on".
		String quote = "off".equals(p.getString(KEY_APP_QUOTE, "on")) ? "off" : "on";
		p.edit().putString("palette_" + id, PALETTE_DAY)
			.remove("appearance_" + id)
			.putString("style_" + id, style)
			.putString("quote_" + id, quote)
			.apply();
	}

	public static void removeWidget(Context context, int widgetId) {
		// Once all four keys are cleared, a reused id counts as new and ensureInstanceDefaults
		// initializes it again.
		prefs(context).edit()
			.remove("palette_" + widgetId)
			.remove("appearance_" + widgetId)
			.remove("style_" + widgetId)
			.remove("quote_" + widgetId)
			.apply();
	}

	private static boolean isUpgradeInstall(Context c) {
		try {
			PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			// Any failure counts as a fresh install.
			return info.lastUpdateTime > info.firstInstallTime;
		} catch (Exception ignored) {
			return false;
		}
	}
}
