package org.evnevio.protectedtext

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

/**
 * Marks a footnote run. It leaves the paint unchanged; the box behind the
 * run is painted by [drawFootnoteBoxes].
 */
class FootnoteBoxSpan(val fillColor: Int, val strokeColor: Int, val cornerRadiusPx: Float, val padYPx: Float, val padXPx: Float) :
    CharacterStyle(), UpdateAppearance {
    /**
     * Nothing changes on the paint; the UpdateAppearance marker only asks for a redraw when the
     * span changes.
     */
    override fun updateDrawState(tp: TextPaint) {}
}

/**
 * Paints every FootnoteBoxSpan run in [text]: a filled, then stroked, rounded
 * rect spanning the full layout width from the run's first line to its last,
 * padded vertically by the span's padYPx.
 */
fun drawFootnoteBoxes(canvas: Canvas, layout: Layout,
                      text: CharSequence, density: Float) {
    val spanned = text as? Spanned ?: return
    val spans = spanned.getSpans(0, text.length, FootnoteBoxSpan::class.java)
    if (spans.isEmpty()) return
    // Both paints are made once per call and recolored for each span.
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { style = Paint.Style.FILL }
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { style = Paint.Style.STROKE; strokeWidth = density.coerceAtLeast(1f) }
    for (span in spans) {
        val s = spanned.getSpanStart(span)
        val e = spanned.getSpanEnd(span)
        // Spans that are detached or empty are skipped, since they give no lines to box.
        if (s < 0 || e <= s) continue
        val firstLine = layout.getLineForOffset(s)
        // The box ends on the line of the run's last character, e-1, so a run ending exactly at a
        // line break does not pull in the next line.
        val lastLine = layout.getLineForOffset((e - 1).coerceAtLeast(s))
        val top = layout.getLineTop(firstLine) - span.padYPx
        val bottom = layout.getLineBottom(lastLine) + span.padYPx
        // The box spans the full layout width from x=0, whatever horizontal extent the run has.
        val rect = RectF(0f, top, layout.width.toFloat(), bottom)
        fill.color = span.fillColor
        stroke.color = span.strokeColor
        // The fill is drawn first so the stroke lands on top of it.
        canvas.drawRoundRect(rect, span.cornerRadiusPx, span.cornerRadiusPx, fill)
        canvas.drawRoundRect(rect, span.cornerRadiusPx, span.cornerRadiusPx, stroke)
    }
}
