/*
 * Turns an HTML fragment into paragraph Blocks of role-tagged Runs, and summarizes a list of
 * blocks as counts without text. blocks() has the tokenizer split the input into text, open-tag
 * and close-tag tokens through parseTag. It then walks those tokens with a stack of open elements,
 * entity-decodes each text piece and gives it a role that role() computes from the whole stack. A
 * br tag, or entering or leaving a header span, starts a new paragraph. The Section extensions
 * choose between a section's own blocks and this parser, and drawableCensus counts that same
 * choice.
 */
package org.evnevio.protectedtext

import java.util.Locale

/**
 * The blocks of a section used for drawing and analysis: the blocks that have at least one
 * non-empty run; if there are none, blocks built from the section's flat [Section.anashText];
 * otherwise an empty list.
 */
fun Section.drawableBlocks(): List<Block> {
    // A section whose blocks all have only empty runs falls back to its flat anashText.
    val fromBlocks = blocks.filter { block -> block.runs.any { run -> run.text.isNotEmpty() } }
    if (fromBlocks.isNotEmpty()) return fromBlocks
    val flat = anashText
    // Flat text that is only whitespace gives an empty list rather than blocks of spaces.
    if (!flat.isNullOrBlank()) return AnashText.blocks(flat)
    return emptyList()
}

/** Census computed over the same blocks as [drawableBlocks]. */
fun Section.drawableCensus(): AnashText.Census = AnashText.census(drawableBlocks())

/**
 * Anash subset: block = paragraph, run role =
 * {commentary, italic, emphasis, emphasis-italic, lead-in, header,
 * mitzvah, small, colophon, footnote-marker, footnote}.
 *
 * [census] reports how much text was seen (counts and roles) without
 * carrying any of the text itself.
 */
object AnashText {

    // Type given to every Block that blocks() produces.
    const val PARAGRAPH_TYPE = "paragraph"

    data class Census(
        val blocks: Int,
        val runs: Int,
        val characters: Int,
        val roles: Map<String, Int>,
    )

    // These tags are never pushed onto the stack, so their close tags are ignored as well.
    private val voidTags = setOf("br", "img", "hr", "input", "meta", "link")
    // Everything between the opening and closing tag of these is dropped.
    private val dropContentTags = setOf("script", "style")

    fun blocks(html: String): List<Block> {
        /**
         * Starts with one empty paragraph, so appendText always has a current list to add to.
         */
        val blocks = mutableListOf(mutableListOf<Run>()) // runs per paragraph; the last one is current
        val stack = ArrayDeque<Open>()
        /**
         * Name of the drop-content tag whose close ends skipping; while it is set, text, open tags
         * and breaks are ignored.
         */
        var skipUntil: String? = null

        fun currentRole() = role(stack)

        fun appendText(raw: String) {
            if (skipUntil != null) return
            val decoded = decodeEntities(raw)
            if (decoded.isEmpty()) return
            val role = currentRole()
            val block = blocks.last()
            val last = block.lastOrNull()
            // Adjacent text with the same role is merged: "<b>x</b><strong>y</strong>" gives one
            // emphasis Run "xy", not two.
            if (last != null && last.role == role) {
                block[block.lastIndex] = Run(role, last.text + decoded)
            } else {
                block += Run(role, decoded)
            }
        }

        fun breakParagraph() {
            // An empty current paragraph is reused, so consecutive br tags or header edges never
            // create empty blocks.
            if (skipUntil != null || blocks.last().isEmpty()) return
            blocks.add(mutableListOf())
        }

        for (token in tokenize(html)) {
            when (token) {
                is Token.Text -> appendText(token.value)
                is Token.Open -> {
                    if (skipUntil != null) continue
                    when {
                        token.name in dropContentTags -> {
                            // A self-closing script or style has no content, so skipping is not
                            // started for it.
                            if (!token.selfClosing) skipUntil = token.name
                        }
                        token.name == "br" -> breakParagraph()
                        token.name in voidTags -> Unit
                        else -> {
                            val kind = kind(token.name, token.attrs)
                            // The break comes before the push, so the header's text opens a fresh
                            // paragraph.
                            if (kind == Kind.HEADER) breakParagraph()
                            stack.addLast(Open(token.name, kind))
                            // A self-closing ordinary tag is pushed and popped at once, so it
                            // affects no text.
                            if (token.selfClosing) stack.removeLast()
                        }
                    }
                }
                is Token.Close -> {
                    val pending = skipUntil
                    when {
                        // While skipping, only a close tag with the same name matters; skipping
                        // keeps no nesting depth.
                        pending != null -> if (token.name == pending) skipUntil = null
                        token.name == "br" || token.name in voidTags -> Unit
                        else -> {
                            // Finds the nearest open element with this name; a close tag with no
                            // opener is ignored, and elements still open inside it are closed too,
                            // so "<b><i>x</b>" pops both.
                            val index = stack.indexOfLast { it.name == token.name }
                            if (index >= 0) {
                                // Checks the whole popped range, so a header that an outer close
                                // ends implicitly still breaks the paragraph.
                                val wasHeader = stack.drop(index).any { it.kind == Kind.HEADER }
                                while (stack.size > index) stack.removeLast()
                                if (wasHeader) breakParagraph()
                            }
                        }
                    }
                }
            }
        }
        /**
         * Removes the empty paragraph that a final break leaves behind.
         */
        return blocks
            .filter { it.isNotEmpty() }
            .map { runs -> Block(PARAGRAPH_TYPE, runs.toList()) }
    }

    /**
     * Counts and role histogram only; the result holds no text.
     */
    fun census(blocks: List<Block>): Census {
        val roles = mutableMapOf<String, Int>()
        var runs = 0
        // Counts String.length, so each character outside the Basic Multilingual Plane adds 2.
        var characters = 0
        for (block in blocks) for (run in block.runs) {
            runs++
            characters += run.text.length
            // Two commentary runs and one italic run give roles {commentary=2, italic=1}.
            roles[run.role] = (roles[run.role] ?: 0) + 1
        }
        return Census(blocks.size, runs, characters, roles)
    }

    private enum class Kind {
        BOLD, ITALIC, FOOTNOTE_MARKER, FOOTNOTE, LEAD_IN, HEADER, COLOPHON, MITZVAH, SMALL, PASSTHROUGH
    }

    private data class Open(val name: String, val kind: Kind)

    private fun kind(tag: String, attrs: Map<String, String>): Kind {
        /**
         * Classes are split on whitespace, so "lead-in header" holds both, and the order of the
         * checks below makes lead-in win.
         */
        val classes = (attrs["class"] ?: "").split(Regex("\\s+")).filter { it.isNotEmpty() }.toSet()
        return when (tag) {
            "strong", "b" -> Kind.BOLD
            "em", "i" -> if (classes.contains("footnote")) Kind.FOOTNOTE else Kind.ITALIC
            "sup" -> Kind.FOOTNOTE_MARKER
            "span" -> when {
                classes.contains("lead-in") -> Kind.LEAD_IN
                classes.contains("header") -> Kind.HEADER
                classes.contains("colophon") -> Kind.COLOPHON
                classes.contains("mitzvah") -> Kind.MITZVAH
                else -> Kind.PASSTHROUGH
            }
            "small" -> Kind.SMALL
            else -> Kind.PASSTHROUGH
        }
    }

    // Outermost span role wins; a footnote marker overrides everything, a footnote all but a marker.
    private fun role(stack: Collection<Open>): String {
        var block: String? = null
        var bold = false
        var italic = false
        // The stack is walked from outermost to innermost: "<small><b>x</b></small>" gives
        // "small", because any span-like role hides bold, while "<b><i>x</i></b>" gives
        // "emphasis-italic".
        for (open in stack) when (open.kind) {
            Kind.FOOTNOTE_MARKER -> block = "footnote-marker"
            Kind.FOOTNOTE -> if (block != "footnote-marker") block = "footnote"
            Kind.LEAD_IN -> if (block == null) block = "lead-in"
            Kind.HEADER -> if (block == null) block = "header"
            Kind.COLOPHON -> if (block == null) block = "colophon"
            Kind.MITZVAH -> if (block == null) block = "mitzvah"
            Kind.SMALL -> if (block == null) block = "small"
            Kind.BOLD -> bold = true
            Kind.ITALIC -> italic = true
            Kind.PASSTHROUGH -> Unit
        }
        return block ?: when {
            bold && italic -> "emphasis-italic"
            bold -> "emphasis"
            italic -> "italic"
            else -> "commentary"
        }
    }

    // --- tokenizer: tags/text only; comments dropped; never throws on input

    private sealed class Token {
        data class Text(val value: String) : Token()
        data class Open(val name: String, val attrs: Map<String, String>, val selfClosing: Boolean) : Token()
        data class Close(val name: String) : Token()
    }

    private fun tokenize(html: String): List<Token> {
        val out = mutableListOf<Token>()
        var i = 0
        val length = html.length
        while (i < length) {
            if (html[i] != '<') {
                val next = html.indexOf('<', i)
                val end = if (next < 0) length else next
                out += Token.Text(html.substring(i, end))
                i = end
                continue
            }
            if (html.startsWith("<!--", i)) {
                // An unterminated comment swallows the rest of the input.
                val end = html.indexOf("-->", i + 4)
                i = if (end < 0) length else end + 3
                continue
            }
            val tag = parseTag(html, i)
            if (tag != null) {
                out += tag.first
                i = tag.second
            } else {
                // When parseTag rejects a tag, only the '<' is emitted; the text after it is
                // scanned again as ordinary text.
                out += Token.Text("<") // stray '<' is literal text
                i++
            }
        }
        return out
    }

    /** Parse a tag starting at html[start] == '<'; returns token and index after '>'. */
    private fun parseTag(html: String, start: Int): Pair<Token, Int>? {
        var i = start + 1
        if (i >= html.length) return null
        val isClose = html[i] == '/'
        if (isClose) i++
        if (i >= html.length || html[i] == '!') return null // <!doctype ...> etc.
        // Input such as "a < 3" is not a tag, so its '<' stays literal.
        if (!html[i].isLetter()) return null
        var j = i
        while (j < html.length && (html[j].isLetterOrDigit() || html[j] == '-')) j++
        val name = html.substring(i, j).lowercase(Locale.ROOT)
        if (name.isEmpty()) return null
        val attrs = linkedMapOf<String, String>()
        var selfClosing = false
        while (true) {
            while (j < html.length && html[j].isWhitespace()) j++
            if (j >= html.length) return null
            // Attributes and the self-closing flag are discarded for close tags.
            if (html[j] == '>') return Pair(if (isClose) Token.Close(name) else Token.Open(name, attrs, selfClosing), j + 1)
            if (html[j] == '/') {
                // A '/' anywhere among the attributes marks the tag self-closing, not only one
                // just before '>'.
                selfClosing = true
                j++
                continue
            }
            // An attribute that does not start with a letter, such as a stray quote, rejects the
            // whole tag.
            if (!html[j].isLetter()) return null
            var k = j
            while (k < html.length && (html[k].isLetterOrDigit() || html[k] == '-')) k++
            val attr = html.substring(j, k).lowercase(Locale.ROOT)
            j = k
            while (j < html.length && html[j].isWhitespace()) j++
            if (j < html.length && html[j] == '=') {
                j++
                while (j < html.length && html[j].isWhitespace()) j++
                if (j >= html.length) return null
                if (html[j] == '"' || html[j] == '\'') {
                    val quote = html[j]
                    val valueStart = j + 1
                    var valueEnd = valueStart
                    while (valueEnd < html.length && html[valueEnd] != quote) valueEnd++
                    attrs[attr] = html.substring(valueStart, valueEnd)
                    // An unterminated quote consumes the rest of the input, and the next pass of
                    // the loop then rejects the tag.
                    j = if (valueEnd < html.length) valueEnd + 1 else valueEnd
                } else {
                    val valueStart = j
                    // An unquoted value ends at whitespace or '>', so "class=a>" gives "a".
                    while (j < html.length && !html[j].isWhitespace() && html[j] != '>') j++
                    attrs[attr] = html.substring(valueStart, j)
                }
            } else {
                attrs[attr] = "" // boolean attribute
            }
        }
    }

    /** Named, decimal, and hex entities; unknown entities pass through verbatim. */
    fun decodeEntities(raw: String): String {
        // Text with no '&' is returned as the same string without copying.
        if (!raw.contains('&')) return raw
        val out = StringBuilder(raw.length)
        var i = 0
        while (i < raw.length) {
            if (raw[i] == '&') {
                // Takes the first ';' anywhere after the '&', so in "&a b;" the candidate "a b"
                // fails, and the '&' is copied literally while scanning moves on.
                val semicolon = raw.indexOf(';', i + 1)
                if (semicolon > i) {
                    val inner = raw.substring(i + 1, semicolon)
                    val decoded = decodeEntity(inner)
                    if (decoded != null) {
                        out.append(decoded)
                        i = semicolon + 1
                        continue
                    }
                }
            }
            out.append(raw[i])
            i++
        }
        return out.toString()
    }

    private fun decodeEntity(inner: String): String? {
        if (inner.startsWith("#")) {
            val number = inner.substring(1)
            // Both "x" and "X" select hex, so "&#X41;" also gives "A".
            val code = if (number.startsWith("x", ignoreCase = true)) {
                number.substring(1).toIntOrNull(16)
            } else {
                // Decimal "&#-5;" parses to -5 and is then rejected by the range check.
                number.toIntOrNull()
            }
            // Values above 0x10FFFF would make Character.toChars throw, so they are left
            // undecoded; "&#x41;" gives "A".
            if (code == null || code !in 0..0x10FFFF) return null
            return String(Character.toChars(code))
        }
        // Only these six names are decoded; "&copy;" is left as it is.
        return when (inner) {
            "amp" -> "&"
            "lt" -> "<"
            "gt" -> ">"
            "quot" -> "\""
            "apos" -> "'"
            "nbsp" -> "\u00A0"
            else -> null
        }
    }
}
