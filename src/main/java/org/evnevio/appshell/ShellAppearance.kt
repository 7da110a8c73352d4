/*
 * Works out the native shell's colours, font and tile look from the stored appearance, theme and
 * text brightness, and keeps those settings in SharedPreferences. cached() reads them back with
 * validation, isDark() and systemDark() decide light or dark, and tokens() picks a ShellTokens
 * palette from the theme and that mode. In dark mode tokens() swaps the palette's ink for one that
 * inkForBrightness() blends from the inkRange band. The only mutable state is the font loaded once
 * by vilna().
 */
package org.evnevio.appshell

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue

object ShellAppearance {
  /**
   * File and key names shared by cache() and cached(); renaming one orphans values already
   * written.
   */
  const val CACHE_PREFS = "appShell"
  const val CACHE_APPEARANCE = "appearance"
  const val CACHE_THEME = "theme"
  const val CACHE_BRIGHTNESS = "whiteness"
  /**
   * Each palette's dark-mode ink band as (low end, high end) channel triples; the high end equals
   * the ink that tokens() hard-codes for that palette's dark variant.
   */
  private val inkRange = mapOf(
    "parchment" to (intArrayOf(0x5a, 0x54, 0x48) to intArrayOf(0xec, 0xe2, 0xcc)),
    "sky" to (intArrayOf(0x46, 0x5c, 0x6c) to intArrayOf(0xd4, 0xe9, 0xf6)),
    "coral" to (intArrayOf(0x68, 0x4a, 0x40) to intArrayOf(0xf3, 0xdd, 0xd2)),
    "sage" to (intArrayOf(0x51, 0x5a, 0x53) to intArrayOf(0xd6, 0xec, 0xdb)),
    "lavender" to (intArrayOf(0x56, 0x52, 0x5d) to intArrayOf(0xe2, 0xd9, 0xf4)),
    "rose" to (intArrayOf(0x5d, 0x52, 0x57) to intArrayOf(0xf6, 0xd9, 0xe5))
  )
  /**
   * Only "dark", or "system" while the device is in night mode, counts as dark; "light" and any
   * unknown value give light.
   */
  fun isDark(appearance: String, systemDark: Boolean): Boolean = appearance == "dark" || (appearance == "system" && systemDark)
  /**
   * Infix and binds tighter than ==, so only the night bits are compared; undefined night mode
   * reads as not dark.
   */
  fun systemDark(context: Context): Boolean = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
  fun tokens(prefs: AppPreferences, systemDark: Boolean): ShellTokens {
    val dark = isDark(prefs.appearance, systemDark)
    val palette = prefs.theme to dark
    // Matches on the (theme, dark) pair; "parchment" and any unknown theme fall through to else.
    val tokens = when (palette) {
      "sky" to false -> ShellTokens(rgb(0x16,0x30,0x3f), rgb(0xe6,0xf2,0xfb), rgb(0x18,0x78,0xb0), rgb(0xc2,0xdd,0xef), Color.WHITE)
      "sky" to true -> ShellTokens(rgb(0xd4,0xe9,0xf6), rgb(0x0d,0x19,0x22), rgb(0x48,0xb2,0xe6), rgb(0x21,0x33,0x40), rgb(0x08,0x11,0x19))
      "coral" to false -> ShellTokens(rgb(0x3a,0x24,0x20), rgb(0xfd,0xee,0xe7), rgb(0xd6,0x4e,0x2a), rgb(0xf6,0xcd,0xbc), rgb(0xff,0xfa,0xf8))
      "coral" to true -> ShellTokens(rgb(0xf3,0xdd,0xd2), rgb(0x20,0x13,0x10), rgb(0xf4,0x7e,0x5c), rgb(0x40,0x26,0x1f), rgb(0x15,0x0b,0x09))
      "sage" to false -> ShellTokens(rgb(0x1f,0x32,0x26), rgb(0xe9,0xf2,0xea), rgb(0x3f,0x8c,0x5c), rgb(0xc6,0xdd,0xc9), rgb(0xfb,0xfe,0xfb))
      "sage" to true -> ShellTokens(rgb(0xd6,0xec,0xdb), rgb(0x10,0x1a,0x13), rgb(0x5c,0xb5,0x7e), rgb(0x23,0x34,0x2a), rgb(0x0a,0x12,0x0d))
      "lavender" to false -> ShellTokens(rgb(0x2d,0x24,0x40), rgb(0xef,0xea,0xf8), rgb(0x7a,0x5c,0xc0), rgb(0xd8,0xcd,0xee), rgb(0xfd,0xfb,0xff))
      "lavender" to true -> ShellTokens(rgb(0xe2,0xd9,0xf4), rgb(0x16,0x11,0x1f), rgb(0xa4,0x88,0xe0), rgb(0x2e,0x26,0x40), rgb(0x0d,0x09,0x13))
      "rose" to false -> ShellTokens(rgb(0x3d,0x1f,0x2c), rgb(0xfd,0xea,0xf1), rgb(0xd6,0x4e,0x83), rgb(0xf6,0xc9,0xda), rgb(0xff,0xf8,0xfb))
      "rose" to true -> ShellTokens(rgb(0xf6,0xd9,0xe5), rgb(0x1f,0x10,0x17), rgb(0xec,0x6e,0xa0), rgb(0x3c,0x25,0x30), rgb(0x15,0x0a,0x0f))
      else -> if (dark) ShellTokens(rgb(0xec,0xe2,0xcc), rgb(0x1a,0x16,0x11), rgb(0xc9,0xa8,0x5f), rgb(0x3a,0x30,0x24), rgb(0x0f,0x0d,0x09))
              else ShellTokens(rgb(0x2b,0x21,0x18), rgb(0xf4,0xec,0xdc), rgb(0x9a,0x7b,0x3f), rgb(0xcd,0xbd,0x9a), Color.WHITE)
    }
    // Light mode keeps the palette's ink and ignores textBrightness.
    return if (dark) tokens.copy(ink = inkForBrightness(prefs.theme, prefs.textBrightness)) else tokens
  }
  // Maps the text brightness onto this palette's ink band (unknown palettes use parchment's).
  // Values below 10 are clamped so the text never goes blank.
  fun inkForBrightness(palette: String, brightness: Int): Int {
    // Example: brightness 55 gives t = 0.55, so each channel is low + 55% of the gap, truncated by
    // toInt(); brightness 100 returns the high end exactly.
    val t = (brightness.coerceIn(10, 100)) / 100f
    val band = inkRange[palette] ?: inkRange.getValue("parchment")
    val dark = band.first
    val light = band.second
    val r = (dark[0] + (light[0] - dark[0]) * t).toInt()
    val g = (dark[1] + (light[1] - dark[1]) * t).toInt()
    val b = (dark[2] + (light[2] - dark[2]) * t).toInt()
    return Color.rgb(r, g, b)
  }
    fun rgb(r: Int, g: Int, b: Int): Int = Color.rgb(r, g, b)
    private var vilna: Typeface? = null
    /**
     * The first result is stored, including Typeface.DEFAULT after a failed load, so the asset is
     * never retried.
     */
    fun vilna(context: Context): Typeface = vilna ?: try { Typeface.createFromAsset(context.assets, "public/fonts/PFTVilna_v3.ttf") }catch(e:Exception){ Typeface.DEFAULT } .also{vilna=it}
    /**
     * toInt() truncates, so sub-pixel results round down, e.g. 0.5dp at density 1 gives 0.
     */
    fun dp(context: Context, v: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.resources.displayMetrics).toInt()
    /**
     * The stroke width of 3 is raw pixels and does not scale with density.
     */
    fun tileBackground(tokens: ShellTokens, radiusPx: Float): GradientDrawable = GradientDrawable().apply { setColor(tokens.frame); cornerRadius = radiusPx; setStroke(3, tokens.gold) }
    // Persists appearance, theme and text brightness for the native shell; cached() ignores unknown values.
    fun cache(context: Context, prefs: AppPreferences) { context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).edit().putString(CACHE_APPEARANCE, prefs.appearance).putString(CACHE_THEME, prefs.theme).putInt(CACHE_BRIGHTNESS, prefs.textBrightness).commit() }
    /**
     * Missing or unlisted strings keep AppPreferences' defaults; a stored brightness is clamped to
     * 10..100.
     */
    fun cached(context: Context): AppPreferences = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).let { p -> AppPreferences().also { out -> p.getString(CACHE_APPEARANCE, null)?.takeIf { it in setOf("light","dark","system") }?.let { out.appearance = it }; p.getString(CACHE_THEME, null)?.takeIf { it in setOf("parchment","sky","coral","sage","lavender","rose") }?.let { out.theme = it }; if (p.contains(CACHE_BRIGHTNESS)) out.textBrightness = p.getInt(CACHE_BRIGHTNESS, 100).coerceIn(10,100) } }
}
