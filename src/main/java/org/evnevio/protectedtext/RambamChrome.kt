/*
 * Builds Hebrew heading labels for a run of references of the form "Mishneh Torah, <treatise>
 * <chapter>:<halacha>". parseRef splits each reference, and bits or commentaryBits compare it with
 * the previous reference kept in a caller-owned Holder. They emit sefer, treatise and chapter
 * headers only when those change, then a halacha label. Sefer and treatise names come first from
 * the caller's labels map and then from the built-in English-keyed tables. Numbers are written as
 * Hebrew letters by hebNumber. The caller must reuse one Holder across the whole ordered run,
 * because each call overwrites it.
 */
package org.evnevio.protectedtext

object RambamChrome {
    /**
     * Letter tables indexed by digit, where index 0 is empty so that a zero digit adds nothing;
     * hebHuns spells 500 to 900 with repeated ת.
     */
    private val hebOnes = arrayOf("", "א", "ב", "ג", "ד", "ה", "ו", "ז", "ח", "ט")
    private val hebTens = arrayOf("", "י", "כ", "ל", "מ", "נ", "ס", "ע", "פ", "צ")
    private val hebHuns = arrayOf("", "ק", "ר", "ש", "ת", "תק", "תר", "תש", "תת", "תתק")

    /**
     * Maps the English treatise name, without the "Mishneh Torah, " prefix, to the Hebrew name of
     * the sefer that contains it; resolveSefer uses this when labels gives no sefer.
     */
    private val seferHe = mapOf(
        "Foundations of the Torah" to "ספר המדע",
        "Human Dispositions" to "ספר המדע",
        "Torah Study" to "ספר המדע",
        "Foreign Worship and Customs of the Nations" to "ספר המדע",
        "Repentance" to "ספר המדע",
        "Reading the Shema" to "ספר האהבה",
        "Prayer and the Priestly Blessing" to "ספר האהבה",
        "Tefillin, Mezuzah and the Torah Scroll" to "ספר האהבה",
        "Fringes" to "ספר האהבה",
        "Blessings" to "ספר האהבה",
        "Circumcision" to "ספר האהבה",
        "The Order of Prayer" to "ספר האהבה",
        "Sabbath" to "ספר הזמנים",
        "Eruvin" to "ספר הזמנים",
        "Rest on the Tenth of Tishrei" to "ספר הזמנים",
        "Rest on a Holiday" to "ספר הזמנים",
        "Leavened and Unleavened Bread" to "ספר הזמנים",
        "Shofar, Sukkah and Lulav" to "ספר הזמנים",
        "Sheqel Dues" to "ספר הזמנים",
        "Sanctification of the New Month" to "ספר הזמנים",
        "Fasts" to "ספר הזמנים",
        "Scroll of Esther and Hanukkah" to "ספר הזמנים",
        "Marriage" to "ספר נשים",
        "Divorce" to "ספר נשים",
        "Levirate Marriage and Release" to "ספר נשים",
        "Virgin Maiden" to "ספר נשים",
        "Woman Suspected of Infidelity" to "ספר נשים",
        "Forbidden Intercourse" to "ספר הקדושה",
        "Forbidden Foods" to "ספר הקדושה",
        "Ritual Slaughter" to "ספר הקדושה",
        "Oaths" to "ספר הפלאה",
        "Vows" to "ספר הפלאה",
        "Nazariteship" to "ספר הפלאה",
        "Appraisals and Devoted Property" to "ספר הפלאה",
        "Diverse Species" to "ספר זרעים",
        "Gifts to the Poor" to "ספר זרעים",
        "Heave Offerings" to "ספר זרעים",
        "Tithes" to "ספר זרעים",
        "Second Tithes and Fourth Year's Fruit" to "ספר זרעים",
        "First Fruits and other Gifts to Priests Outside the Sanctuary" to "ספר זרעים",
        "Sabbatical Year and the Jubilee" to "ספר זרעים",
        "The Chosen Temple" to "ספר העבודה",
        "Vessels of the Sanctuary and Those Who Serve Therein" to "ספר העבודה",
        "Admission into the Sanctuary" to "ספר העבודה",
        "Things Forbidden on the Altar" to "ספר העבודה",
        "Sacrificial Procedure" to "ספר העבודה",
        "Daily Offerings and Additional Offerings" to "ספר העבודה",
        "Sacrifices Rendered Unfit" to "ספר העבודה",
        "Service on the Day of Atonement" to "ספר העבודה",
        "Trespass" to "ספר העבודה",
        "Paschal Offering" to "ספר הקרבנות",
        "Festival Offering" to "ספר הקרבנות",
        "Firstlings" to "ספר הקרבנות",
        "Offerings for Unintentional Transgressions" to "ספר הקרבנות",
        "Offerings for Those with Incomplete Atonement" to "ספר הקרבנות",
        "Substitution" to "ספר הקרבנות",
        "Defilement by a Corpse" to "ספר הטהרה",
        "Red Heifer" to "ספר הטהרה",
        "Defilement by Leprosy" to "ספר הטהרה",
        "Those Who Defile Bed or Seat" to "ספר הטהרה",
        "Other Sources of Defilement" to "ספר הטהרה",
        "Defilement of Foods" to "ספר הטהרה",
        "Vessels" to "ספר הטהרה",
        "Immersion Pools" to "ספר הטהרה",
        "Damages to Property" to "ספר נזיקין",
        "Theft" to "ספר נזיקין",
        "Robbery and Lost Property" to "ספר נזיקין",
        "One Who Injures a Person or Property" to "ספר נזיקין",
        "Murderer and the Preservation of Life" to "ספר נזיקין",
        "Sales" to "ספר קנין",
        "Ownerless Property and Gifts" to "ספר קנין",
        "Neighbors" to "ספר קנין",
        "Agents and Partners" to "ספר קנין",
        "Slaves" to "ספר קנין",
        "Hiring" to "ספר משפטים",
        "Borrowing and Deposit" to "ספר משפטים",
        "Creditor and Debtor" to "ספר משפטים",
        "Plaintiff and Defendant" to "ספר משפטים",
        "Inheritances" to "ספר משפטים",
        "The Sanhedrin and the Penalties within Their Jurisdiction" to "ספר שופטים",
        "Testimony" to "ספר שופטים",
        "Rebels" to "ספר שופטים",
        "Mourning" to "ספר שופטים",
        "Kings and Wars" to "ספר שופטים",
    )

    /**
     * The lazy treatise group, followed by \s+, leaves out trailing spaces: "Mishneh Torah,
     * Sabbath 3:12" gives "Sabbath", "3" and "12".
     */
    private val refPattern = Regex("^Mishneh Torah,\\s+(.+?)\\s+(\\d+):(\\d+)$")

    /**
     * Fallback Hebrew treatise titles; a treatise missing from this table keeps its English name
     * in the header.
     */
    private val treatiseHe = mapOf(
        "Fasts" to "הלכות תעניות",
        "Scroll of Esther and Hanukkah" to "הלכות מגילה וחנוכה",
        "Foundations of the Torah" to "הלכות יסודי התורה",
        "Human Dispositions" to "הלכות דעות",
        "Torah Study" to "הלכות תלמוד תורה",
        "Foreign Worship and Customs of the Nations" to "הלכות עבודה זרה וחוקות הגויים",
        "Repentance" to "הלכות תשובה",
        "Sabbath" to "הלכות שבת",
        "Eruvin" to "הלכות עירובין",
        "Rest on the Tenth of Tishrei" to "הלכות שביתת עשור",
        "Rest on a Holiday" to "הלכות שביתת יום טוב",
        "Leavened and Unleavened Bread" to "הלכות חמץ ומצה",
        "Shofar, Sukkah and Lulav" to "הלכות שופר וסוכה ולולב",
        "Sheqel Dues" to "הלכות שקלים",
        "Sanctification of the New Month" to "הלכות קידוש החודש",
    )

    /**
     * Mutable box that lets bits and commentaryBits carry the last parsed reference from one call
     * to the next.
     */
    class Holder<T>(var value: T)

    /**
     * Each bit pairs display text with a fixed role string that the renderer can use to style it.
     */
    sealed class ChromeBit {
        abstract val role: String
        abstract val text: String
        data class SeferHeader(override val text: String) : ChromeBit() { override val role = "sefer-header" }
        data class TreatiseHeader(override val text: String) : ChromeBit() { override val role = "treatise-header" }
        data class PerekHeader(override val text: String) : ChromeBit() { override val role = "perek-header" }
        data class HalachaHead(override val text: String) : ChromeBit() { override val role = "halacha-head" }
        data class SeifNum(override val text: String) : ChromeBit() { override val role = "seif-num" }
    }

    /**
     * Adds the Hebrew numeral mark: gershayim before the last letter of a multi-letter number,
     * geresh after a single letter.
     */
    private fun insertGershayim(body: String): String {
        // 15 and 16 are written as טו and טז
        val fixed = body.replace("יה", "טו").replace("יו", "טז")
        // Example: 15 arrives as "יה", becomes "טו" and returns "ט״ו"; 3 arrives as "ג" and
        // returns "ג׳"; an empty string (n = 0) is returned unchanged.
        return when {
            fixed.length > 1 -> fixed.dropLast(1) + "״" + fixed.last()
            fixed.length == 1 -> fixed + "׳"
            else -> fixed
        }
    }

    /**
     * Splits n into thousands and then hundreds, tens and ones digits, and looks each digit up in
     * its table. Example: 1234 gives thousands 1, then h = 2, t = 3, o = 4, which yields "א׳ "
     * plus "רל״ד".
     */
    fun hebNumber(n: Int): String {
        val thousands = n / 1000
        val rest = n % 1000
        val prefix = if (thousands > 0) "${hebOnes[thousands]}׳ " else ""
        val h = rest / 100
        val t = (rest % 100) / 10
        val o = rest % 10
        // Only the hundreds, tens and ones part gets gershayim; trim removes the space after the
        // thousands prefix when that part is empty.
        return (prefix + insertGershayim("${hebHuns[h]}${hebTens[t]}${hebOnes[o]}")).trim()
    }

    /**
     * Returns null when the string does not fit refPattern as a whole.
     */
    fun parseRef(ref: String): RambamRefParts? {
        val match = refPattern.matchEntire(ref) ?: return null
        val treatise = match.groupValues[1]
        // toIntOrNull gives null for a digit run too long for Int, so such a reference is rejected
        // instead of throwing.
        val perek = match.groupValues[2].toIntOrNull() ?: return null
        val seif = match.groupValues[3].toIntOrNull() ?: return null
        return RambamRefParts(treatise, perek, seif)
    }

    /**
     * Produces the bits for a source reference, ending in a seif number such as "ג.". An
     * unparsable reference yields an empty list and leaves previous unchanged.
     */
    fun bits(
        ref: String,
        previous: Holder<RambamRefParts?>,
        options: DisplayOptions,
        labels: Map<String, Map<String, String>> = emptyMap(),
    ): List<ChromeBit> {
        val parts = parseRef(ref) ?: return emptyList()
        val out = mutableListOf<ChromeBit>()
        val seferHeader = resolveSefer(parts.treatise, labels)
        // The first call of a run sees null here, so every available header is emitted for it.
        val prev = previous.value
        val prevSefer = prev?.let { resolveSefer(it.treatise, labels) }
        val sameTreatise = prev?.treatise == parts.treatise
        val sameChapter = prev?.let { it.treatise == parts.treatise && it.perek == parts.perek } == true
        // A header is shown when its level differs from the previous reference. The chapter
        // comparison also requires the same treatise, so chapter 1 of a new treatise still gets a
        // chapter header.
        val showSefer = prev == null || seferHeader != prevSefer
        val showTreatise = !sameTreatise || prev == null
        val showPerek = !sameChapter

        // resolveSefer can return null for a treatise with no label and no table entry, and then
        // no sefer header is emitted.
        if (showSefer && !seferHeader.isNullOrEmpty()) {
            out.add(ChromeBit.SeferHeader(seferHeader))
        }
        if (showTreatise) {
            out.add(ChromeBit.TreatiseHeader(resolveTreatiseHe(parts.treatise, labels)))
        }
        if (showPerek) {
            out.add(ChromeBit.PerekHeader("פרק ${hebNumber(parts.perek)}"))
        }
        // The seif label is always added, even when no header changed.
        out.add(ChromeBit.SeifNum("${hebNumber(parts.seif)}."))
        // Updating previous here makes the next call compare against this reference, so callers
        // must pass references in display order.
        previous.value = parts
        return out
    }

    /**
     * Same header logic as bits, but it ends with a "הלכה" label instead of a numbered seif.
     */
    fun commentaryBits(
        ref: String,
        previous: Holder<RambamRefParts?>,
        options: DisplayOptions,
        labels: Map<String, Map<String, String>> = emptyMap(),
    ): List<ChromeBit> {
        val parts = parseRef(ref) ?: return emptyList()
        val out = mutableListOf<ChromeBit>()
        val seferHeader = resolveSefer(parts.treatise, labels)
        val prev = previous.value
        val prevSefer = prev?.let { resolveSefer(it.treatise, labels) }
        val sameTreatise = prev?.treatise == parts.treatise
        val sameChapter = prev?.let { it.treatise == parts.treatise && it.perek == parts.perek } == true
        val showSefer = prev == null || seferHeader != prevSefer
        val showTreatise = !sameTreatise || prev == null
        val showPerek = !sameChapter

        if (showSefer && !seferHeader.isNullOrEmpty()) {
            out.add(ChromeBit.SeferHeader(seferHeader))
        }
        if (showTreatise) {
            out.add(ChromeBit.TreatiseHeader(resolveTreatiseHe(parts.treatise, labels)))
        }
        if (showPerek) {
            out.add(ChromeBit.PerekHeader("פרק ${hebNumber(parts.perek)}"))
        }
        // Example: seif 12 becomes "הלכה י״ב".
        out.add(ChromeBit.HalachaHead("הלכה ${hebNumber(parts.seif)}"))
        previous.value = parts
        return out
    }

    /**
     * Dispatches on the chrome name; any name other than the two shown yields no bits and leaves
     * previous untouched.
     */
    fun bits(
        ref: String,
        previous: Holder<RambamRefParts?>,
        options: DisplayOptions,
        chrome: String,
        labels: Map<String, Map<String, String>> = emptyMap(),
    ): List<ChromeBit> = when (chrome) {
        "rambam-source" -> bits(ref, previous, options, labels)
        "rambam-commentary" -> commentaryBits(ref, previous, options, labels)
        else -> emptyList()
    }

    /**
     * Looks up labels first under the bare name, then under the prefixed name, and finally, if the
     * input was itself prefixed, under the name with the prefix removed; the first hit wins.
     */
    private fun labelEntry(treatise: String, labels: Map<String, Map<String, String>>): Map<String, String>? {
        labels[treatise]?.let { return it }
        labels["Mishneh Torah, $treatise"]?.let { return it }
        if (treatise.startsWith("Mishneh Torah, ")) {
            return labels[treatise.removePrefix("Mishneh Torah, ")]
        }
        return null
    }

    private fun resolveSefer(treatise: String, labels: Map<String, Map<String, String>>): String? {
        // An empty "sefer" label counts as missing, so the built-in table is used instead.
        labelEntry(treatise, labels)?.get("sefer")?.takeIf { it.isNotEmpty() }?.let { return it }
        val name = if (treatise.startsWith("Mishneh Torah, ")) treatise.removePrefix("Mishneh Torah, ") else treatise
        return seferHe[name]
    }

    private fun resolveTreatiseHe(treatise: String, labels: Map<String, Map<String, String>>): String {
        labelEntry(treatise, labels)?.get("treatiseHe")?.takeIf { it.isNotEmpty() }?.let { return it }
        val short = if (treatise.startsWith("Mishneh Torah, ")) treatise.removePrefix("Mishneh Torah, ") else treatise
        // Falls back to the built-in table and then to the English name, so a treatise header
        // always has some text.
        return treatiseHe[short] ?: short
    }
}
