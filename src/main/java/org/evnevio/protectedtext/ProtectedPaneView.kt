/*
 * Shows a list of sections as one read-only, right-to-left spannable text inside a vertical
 * ScrollView and maps between scroll position and (section ref, fraction) pairs. render() builds
 * the text with heading and number chrome and records each section's character start; after
 * layout, recomputeOffsets turns those starts into pixel tops and heights. follow() and
 * onScrollChanged read those maps, so they work only after a render has been laid out. applyClip
 * stores rectangles that dispatchDraw uses to draw either inside their union or around punched
 * holes. Leaf panes hand every touch that misses a clickable span to forwardTarget.
 */
package org.evnevio.protectedtext

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.ActionMode
import android.view.ContextMenu
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat

/**
 * Read-only scrolling text pane for protected text. There is no text
 * selection, no long-press, no context menu and no action mode; footnote
 * markers and links stay tappable.
 *
 * The pane can be clipped to a visible band (see [applyClip]).
 */
class ProtectedPaneView(
    context: Context,
    options: DisplayOptions,
) : ScrollView(context) {

    /**
     * Replaced by apply(); touch and visibility code read it on each event, so a new leaf flag
     * takes effect on the next touch.
     */
    var options: DisplayOptions = options
    /**
     * Receives leaf-pane touches that miss clickable spans; while null, those touches are reported
     * as not consumed.
     */
    var forwardTarget: View? = null
    /**
     * Called from onScrollChanged with the section at the top of the viewport and the fraction
     * scrolled through it, clamped to 0..1.
     */
    var onPositionChanged: ((ref: String, fraction: Double) -> Unit)? = null

    /** The pane's current composition, set by the caller alongside render(). */
    var composition: List<Pair<String, String>> = emptyList()

    /**
     * Refs in render order; the top-section search in onScrollChanged relies on this order
     * matching ascending offsets.
     */
    var preparedRefs: List<String> = emptyList()
        private set

    private val textView = NonSelectableTextView(context)
    /**
     * Character index where each ref begins in the built text (at its number chrome if it has
     * one), kept in insertion order.
     */
    private val starts = linkedMapOf<String, Int>()
    /**
     * Pixel top of each section in text-view coordinates, padding included; empty until the posted
     * recompute runs.
     */
    private var offsets: Map<String, Int> = emptyMap()
    /**
     * Pixel distance from each section's top to the next one's, or to the text view's bottom for
     * the last, never below 1.
     */
    private var heights: Map<String, Int> = emptyMap()
    private var renderedSections: List<Pair<String, Section>> = emptyList()
    /**
     * Holds at most one id, because toggleFootnote only ever stores an empty or single-element
     * set.
     */
    private var expandedFootnoteIds: Set<String> = emptySet()
    private var occluded = false
    /**
     * Set while follow() scrolls, so that the programmatic scroll does not echo back through
     * onPositionChanged.
     */
    private var suppressPositionEvents = false

    internal var visibleClip: Rect? = null
        private set
    internal var holeLocals: List<Rect> = emptyList()
        private set

    /** Visible rects in pane-local coordinates, drawn as a union. Empty means
     *  the hole rects are punched out instead. */
    internal var visibleLocals: List<Rect> = emptyList()
        private set

    /** An empty clip hides the pane. */
    internal var clipEmpty: Boolean = false
        private set

    /**
     * Configures the child first and calls apply(options) last, so the background, typeface and
     * padding override the defaults set here.
     */
    init {
        isFillViewport = true
        overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
        textView.textDirection = View.TEXT_DIRECTION_RTL
        ViewCompat.setLayoutDirection(textView, ViewCompat.LAYOUT_DIRECTION_RTL)
        textView.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        // Inter-word justification exists only from API 26; older devices keep plain start
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textView.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
        }
        // Selection, long-press, focus and both action-mode callbacks are shut off together;
        // LinkMovementMethod is still installed so clickable spans react to taps.
        textView.setTextIsSelectable(false)
        textView.isLongClickable = false
        textView.setOnLongClickListener { true }
        textView.isFocusable = false
        textView.isFocusableInTouchMode = false
        textView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        textView.customSelectionActionModeCallback = DenyEverything
        textView.customInsertionActionModeCallback = DenyEverything
        textView.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight hides the link-press highlight that LinkMovementMethod would
        // otherwise draw.
        textView.highlightColor = Color.TRANSPARENT
        // a tap outside any clickable span collapses the expanded footnote
        val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val layout = textView.layout ?: return false
                // The listener sits on the text view, so the event is in its coordinates; only
                // padding and the view's own scroll are adjusted, unlike isFootnoteHit.
                val x = e.x - textView.totalPaddingLeft + textView.scrollX
                val line = layout.getLineForVertical((e.y - textView.totalPaddingTop + textView.scrollY).toInt())
                val offset = layout.getOffsetForHorizontal(line, x)
                val spanned = textView.text as? Spanned
                if (spanned != null &&
                    spanned.getSpans(offset, offset, ClickableSpan::class.java).isNotEmpty()
                ) return false // let the link handler act
                // Re-rendering happens only when something is expanded, so stray taps on a
                // collapsed pane cost nothing.
                if (expandedFootnoteIds.isNotEmpty()) {
                    expandedFootnoteIds = emptySet()
                    applyRenderedText(preserveScroll = true)
                }
                // This value only goes back to the gesture detector; the touch listener still
                // returns false.
                return true
            }
        })
        textView.setOnTouchListener { _, event ->
            taps.onTouchEvent(event)
            false // pass through: links and scrolling still see it
        }
        addView(textView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ))

        // Keeps the child's drawing inside the pane, which the custom clip paths in dispatchDraw
        // build on.
        clipToPadding = true
        clipChildren = true
        apply(options)
    }

    /** Applies display options; already rendered text is re-rendered keeping
     *  the scroll position. */
    fun apply(options: DisplayOptions) {
        this.options = options
        // The same colour is set on the pane and the text view so padding and the text area match.
        val background = SemanticRenderer.background(options)
        setBackgroundColor(background)
        textView.setBackgroundColor(background)
        // leaf panes never scroll by themselves
        isVerticalScrollBarEnabled = !options.leaf
        overScrollMode = if (options.leaf) OVER_SCROLL_NEVER else OVER_SCROLL_IF_CONTENT_SCROLLS
        textView.typeface = SemanticRenderer.typeface(context, options)
        // No extra spacing is added; only the multiplier from the options scales line height.
        textView.setLineSpacing(0f, SemanticRenderer.lineSpacingMultiplier(options))
        textView.setPadding(
            SemanticRenderer.dp(context, options.padding.left).toInt(),
            SemanticRenderer.dp(context, options.padding.top).toInt(),
            SemanticRenderer.dp(context, options.padding.right).toInt(),
            SemanticRenderer.dp(context, options.padding.bottom).toInt(),
        )
        // Re-renders only when there is content, so chrome, sizes and colours baked into spans
        // pick up the new options.
        if (renderedSections.isNotEmpty()) applyRenderedText(preserveScroll = true)
        requestLayout()
    }

    /** Leaf panes never intercept touches for scrolling. */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning false lets the child and forwarded gestures keep every event instead of the
        // ScrollView taking over a drag.
        if (options.leaf) return false
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Length of the current text, 0 when there is none.
     */
    val glyphChars: Int get() = textView.text?.length ?: 0

    /** - parameter local: the chip's visible area in PANE-LOCAL coordinates. */
    fun applyClip(local: Rect?, holes: List<Rect> = emptyList(), visible: List<Rect> = emptyList()) {
        // empty rects are dropped
        holeLocals = holes.filter { it.width() > 0 && it.height() > 0 }
        visibleLocals = visible.filter { it.width() > 0 && it.height() > 0 }
        // With no clip rect, a full-pane rect (at least 1x1) is still set whenever holes or
        // visible rects exist, giving dispatchDraw a base to clip against.
        if (local == null) {
            visibleClip = if (holeLocals.isNotEmpty() || visibleLocals.isNotEmpty())
                Rect(0, 0, width.coerceAtLeast(1), height.coerceAtLeast(1))
            else null
            clipBounds = visibleClip
            // visible rects were given but all of them were empty
            clipEmpty = width < 1 || height < 1 ||
                (visible.isNotEmpty() && visibleLocals.isEmpty())
        } else if (local.width() >= 1 && local.height() >= 1) {
            // A non-empty local rect becomes the clip bounds directly; for example Rect(0, 40,
            // 300, 200) hides the top 40 px.
            visibleClip = local
            clipBounds = local
            clipEmpty = visible.isNotEmpty() && visibleLocals.isEmpty()
        } else {
            // a degenerate clip hides the pane
            visibleClip = null
            // A zero-width or zero-height local rect, such as Rect(0, 0, 0, 50), ends up here.
            clipBounds = null
            clipEmpty = true
        }
        applyVisibility()
        invalidate()
    }

    fun setOccluded(flag: Boolean) {
        occluded = flag
        applyVisibility()
    }

    private fun applyVisibility() {
        // INVISIBLE keeps the pane's layout space while it draws nothing.
        visibility = if (occluded || clipEmpty) INVISIBLE else VISIBLE
        isClickable = !options.leaf
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The canvas is shifted by the pane's own scroll here, so the pane-local rects below are
        // moved by the same amount.
        // visible rects: draw only inside their union
        if (visibleLocals.isNotEmpty()) {
            // WINDING fill makes overlapping rects add up to their union rather than cancelling
            // out.
            val path = Path().apply {
                fillType = Path.FillType.WINDING
                for (r in visibleLocals) {
                    addRect(r.left.toFloat(), r.top.toFloat(),
                        r.right.toFloat(), r.bottom.toFloat(), Path.Direction.CW)
                }
            }
            // Example: with scrollY 300, a rect at top 0 becomes top 300, the row currently shown
            // at the pane's top edge.
            path.offset(scrollX.toFloat(), scrollY.toFloat())
            canvas.save()
            canvas.clipPath(path)
            super.dispatchDraw(canvas)
            canvas.restore()
            return
        }
        if (holeLocals.isEmpty()) {
            super.dispatchDraw(canvas)
            return
        }
        // no visible rects: punch the holes out of the clip bounds
        val path = Path().apply {
            // EVEN_ODD fill leaves out the parts of the base covered by one hole, so the text
            // disappears behind the holes.
            fillType = Path.FillType.EVEN_ODD
            val base = clipBounds ?: Rect(0, 0, width, height)
            addRect(base.left.toFloat(), base.top.toFloat(), base.right.toFloat(), base.bottom.toFloat(), Path.Direction.CW)
            for (h in holeLocals) addRect(h.left.toFloat(), h.top.toFloat(), h.right.toFloat(), h.bottom.toFloat(), Path.Direction.CW)
        }
        path.offset(scrollX.toFloat(), scrollY.toFloat())
        canvas.save()
        canvas.clipPath(path)
        super.dispatchDraw(canvas)
        canvas.restore()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (options.leaf) {
            // A hidden leaf pane reports the touch as not consumed, so views below it can take it.
            if (visibility != View.VISIBLE) return false
            // Span hits go through the normal path so LinkMovementMethod opens the link or
            // footnote.
            if (isFootnoteHit(event)) return super.dispatchTouchEvent(event)
            // everything else goes to the forward target, in its coordinates
            val target = forwardTarget ?: return false
            // A copy is shifted and sent, leaving the caller's event unchanged; the copy is
            // recycled once the target returns.
            val forwarded = MotionEvent.obtain(event)
            val from = IntArray(2)
            val to = IntArray(2)
            getLocationOnScreen(from)
            target.getLocationOnScreen(to)
            // Example: pane at screen (100, 200) and target at (0, 50) shift the event by (+100,
            // +150).
            forwarded.offsetLocation(
                (from[0] - to[0]).toFloat(),
                (from[1] - to[1]).toFloat(),
            )
            val consumed = target.dispatchTouchEvent(forwarded)
            forwarded.recycle()
            return consumed
        }
        return super.dispatchTouchEvent(event)
    }

    /** true when the touch lands on a clickable span. */
    private fun isFootnoteHit(event: MotionEvent): Boolean {
        val layout = textView.layout ?: return false
        val x = event.x - textView.totalPaddingLeft + textView.scrollX
        // The event is in pane coordinates, so the pane's own scroll (from follow()) is added.
        val y = event.y - textView.totalPaddingTop + textView.scrollY + scrollY
        // Touches above or below the laid-out text never count as hits.
        if (y < 0f || y > layout.height) return false
        val line = layout.getLineForVertical(y.toInt())
        val offset = layout.getOffsetForHorizontal(line, x)
        val spanned = textView.text as? Spanned ?: return false
        return spanned.getSpans(offset, offset, ClickableSpan::class.java).isNotEmpty()
    }

    /**
     * A new render collapses footnotes and scrolls back to the top.
     */
    fun render(sections: List<Pair<String, Section>>) {
        renderedSections = sections
        expandedFootnoteIds = emptySet()
        preparedRefs = sections.map { it.first }
        applyRenderedText(preserveScroll = false)
    }

    /**
     * Rebuilds the whole text from renderedSections; one anchor holder is passed to every bits()
     * call, so any state stored in it carries across sections within one build.
     */
    private fun applyRenderedText(preserveScroll: Boolean) {
        val savedScroll = scrollY
        val builder = SpannableStringBuilder()
        starts.clear()
        val anchor = RambamChrome.Holder<RambamRefParts?>(null)
        renderedSections.forEachIndexed { index, (ref, section) ->
            var bitFollows = false
            val bits = RambamChrome.bits(ref, anchor, options, options.chrome, options.labels)
            for (bit in bits) when (bit) {
                is RambamChrome.ChromeBit.SeferHeader,
                is RambamChrome.ChromeBit.TreatiseHeader,
                is RambamChrome.ChromeBit.PerekHeader,
                is RambamChrome.ChromeBit.HalachaHead -> {
                    // A newline goes between parts, never before the first one.
                    if (builder.isNotEmpty()) builder.append("\n")
                    bitFollows = true
                    appendChrome(builder, bit)
                }
                is RambamChrome.ChromeBit.SeifNum -> {
                    if (builder.isNotEmpty()) builder.append("\n")
                    // With a number chrome, the section starts at the number, and the non-breaking
                    // space keeps it on the same line as the first word.
                    starts[ref] = builder.length
                    appendChrome(builder, bit)
                    builder.append("\u00A0")
                }
            }
            // Without a number, the section starts at its body; the newline ends the heading's
            // paragraph so its alignment span does not reach the body.
            if (ref !in starts) {
                if (bitFollows) builder.append("\n")
                starts[ref] = builder.length
            }
            builder.append(SemanticRenderer.spanned(context, section, options, expandedFootnoteIds, ref) { clicked ->
                toggleFootnote(clicked)
            })
            // The separator newline gets a pixel size taken from paragraphSpacing, which sets the
            // height of the gap line; no separator follows the last section.
            if (index < renderedSections.size - 1) {
                val start = builder.length
                builder.append("\n")
                val gap = SemanticRenderer.dp(context, options.paragraphSpacing).toInt()
                builder.setSpan(AbsoluteSizeSpan(gap), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        textView.text = builder
        // The preserved scroll is posted so it is applied after the new text has had a chance to
        // lay out.
        if (preserveScroll) post { scrollTo(0, savedScroll) } else scrollTo(0, 0)
        // Offsets depend on the new layout, so they are computed in a post on the text view rather
        // than right away.
        textView.post { recomputeOffsets() }
    }

    private fun appendChrome(builder: SpannableStringBuilder, bit: RambamChrome.ChromeBit) {
        val start = builder.length
        builder.append(bit.text)
        val role = bit.role
        // The role's size goes through dp() and is set in pixels, as AbsoluteSizeSpan takes pixels
        // by default.
        val scale = SemanticRenderer.dp(context, SemanticRenderer.scale(role, options)).toInt()
        builder.setSpan(AbsoluteSizeSpan(scale), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(SemanticRenderer.color(role, options)), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (SemanticRenderer.isBold(role, options)) {
            builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Numbers stay inline with no alignment; HalachaHead uses normal alignment (the start side
        // under RTL), and the other headings are centred.
        if (bit !is RambamChrome.ChromeBit.SeifNum) {
            val align = if (bit is RambamChrome.ChromeBit.HalachaHead) {
                Layout.Alignment.ALIGN_NORMAL
            } else Layout.Alignment.ALIGN_CENTER
            builder.setSpan(AlignmentSpan.Standard(align), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun toggleFootnote(id: String) {
        // Example: with "a" expanded, tapping "a" collapses everything and tapping "b" shows only
        // "b".
        expandedFootnoteIds = if (id in expandedFootnoteIds) emptySet() else setOf(id)
        applyRenderedText(preserveScroll = true)
    }

    /**
     * Clip, occlusion and scroll state are kept; only content and maps are reset.
     */
    fun clear() {
        textView.text = ""
        preparedRefs = emptyList()
        renderedSections = emptyList()
        expandedFootnoteIds = emptySet()
        starts.clear()
        offsets = emptyMap()
        heights = emptyMap()
    }

    /** Scrolls to the given position inside the section [ref]; false when
     *  the section's offset is not known. */
    fun follow(ref: String, progress: Double): Boolean {
        // Example: top 1200, height 400 and progress 0.25 give 1200 + 100 = 1300, then clamped to
        // 0..(textView.height - height).
        val top = offsets[ref] ?: return false
        val span = heights[ref] ?: 0
        val within = (span * progress.coerceIn(0.0, 1.0)).toInt()
        // clamp to the scrollable range
        val maxScroll = (textView.height - height).coerceAtLeast(0)
        // Position callbacks are muted for 350 ms, so the smooth scroll's intermediate frames are
        // not reported.
        suppressPositionEvents = true
        smoothScrollTo(0, (top + within).coerceIn(0, maxScroll))
        postDelayed({ suppressPositionEvents = false }, 350L)
        return true
    }

    private fun recomputeOffsets() {
        val layout = textView.layout ?: return
        val computed = linkedMapOf<String, Int>()
        for ((ref, start) in starts) {
            // Clamping keeps a stale start valid against shorter text.
            val line = layout.getLineForOffset(start.coerceIn(0, textView.text.length))
            computed[ref] = layout.getLineTop(line) + textView.paddingTop
        }
        offsets = computed
        // Example: tops 0, 500 and 1100 with text height 1500 give heights 500, 600 and 400.
        heights = preparedRefs.mapIndexed { index, ref ->
            val top = computed[ref] ?: 0
            val bottom = if (index + 1 < preparedRefs.size) computed[preparedRefs[index + 1]] else null
            ref to (((bottom ?: textView.height) - top).coerceAtLeast(1))
        }.toMap()
    }

    /**
     * Picks the last ref whose top is at most t + 1; the 1 px slack counts a section as current
     * when a scroll lands just short of its top.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (suppressPositionEvents) return
        var current: String? = null
        for (candidate in preparedRefs) {
            val candidateTop = offsets[candidate] ?: continue
            if (candidateTop > t + 1) break
            current = candidate
        }
        // Above the first top, the first ref is used, and its fraction clamps to 0; example: t 520
        // with tops 0, 500 and 1100 and height 600 gives ref two at 20/600 ≈ 0.033.
        val ref = current ?: preparedRefs.firstOrNull() ?: return
        val top = offsets[ref] ?: return
        val span = heights[ref] ?: return
        if (span <= 0) return
        onPositionChanged?.invoke(ref, ((t - top).toDouble() / span).coerceIn(0.0, 1.0))
    }

    /**
     * A new size rewraps the text, so the pixel tops are recomputed after the next layout.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        textView.post { recomputeOffsets() }
    }

    /**
     * measure() lays out each section body on its own with a fontSize paint; it leaves out heading
     * chrome, expanded footnotes and paragraph gaps, and adds top plus bottom padding to each
     * height.
     */
    companion object {
        /**
         * Height of each section laid out at [widthPx], including the vertical
         * padding, measured with a static layout.
         */
        fun measure(
            context: Context,
            sections: List<Pair<String, Section>>,
            widthPx: Int,
            options: DisplayOptions,
        ): Map<String, Int> {
            // A width of zero or less gives an empty map.
            if (widthPx <= 0) return emptyMap()
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = SemanticRenderer.typeface(context, options)
                textSize = SemanticRenderer.dp(context, options.fontSize)
            }
            val insets = SemanticRenderer.dp(context, options.padding.left).toInt() +
                SemanticRenderer.dp(context, options.padding.right).toInt()
            val verticalInsets = SemanticRenderer.dp(context, options.padding.top).toInt() +
                SemanticRenderer.dp(context, options.padding.bottom).toInt()
            // The text width never drops below 1 px, even when padding is wider than widthPx.
            val textWidth = (widthPx - insets).coerceAtLeast(1)
            val heights = LinkedHashMap<String, Int>()
            for ((ref, section) in sections) {
                val text = SemanticRenderer.spanned(context, section, options, emptySet(), ref)
                val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, textWidth)
                    .setLineSpacing(0f, SemanticRenderer.lineSpacingMultiplier(options))
                    .setIncludePad(true)
                    .setTextDirection(TextDirectionHeuristics.RTL)
                    .build()
                heights[ref] = layout.height + verticalInsets
            }
            return heights
        }
    }

    /** Non-selectable text view that draws footnote boxes under the text. */
    private class NonSelectableTextView(context: Context) : TextView(context) {
        /** Context menus and action modes never start. */
        override fun onCreateContextMenu(menu: ContextMenu?) = Unit

        /**
         * Long clicks are swallowed, so no selection handles or menus can appear.
         */
        override fun performLongClick(): Boolean = false

        override fun startActionMode(callback: ActionMode.Callback?): ActionMode? = null

        override fun startActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? = null

        /**
         * Text is not saved into instance state, so it is rebuilt only through render().
         */
        override fun isSuggestionsEnabled(): Boolean = false

        override fun getFreezesText(): Boolean = false

        /**
         * The footnote boxes are drawn in layout coordinates before super.onDraw, so the glyphs
         * paint over them.
         */
        override fun onDraw(canvas: Canvas) {
            val layout = layout
            val text = text
            if (layout != null && text != null) {
                canvas.save()
                canvas.translate(
                    (totalPaddingLeft - scrollX).toFloat(),
                    (totalPaddingTop - scrollY).toFloat(),
                )
                drawFootnoteBoxes(canvas, layout, text, resources.displayMetrics.density)
                canvas.restore()
            }
            super.onDraw(canvas)
        }

    }

    /** Refuses every action mode. */
    private object DenyEverything : ActionMode.Callback {
        /**
         * Returning false from onCreateActionMode aborts any selection or insertion action mode
         * before it shows.
         */
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false
        override fun onDestroyActionMode(mode: ActionMode?) = Unit
    }
}
