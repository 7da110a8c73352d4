package org.evnevio.appshell

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Landing-choreography constants: layout and animation direction for the
 * home rows.
 */
object HomeChoreography {
    // Waiting transforms step by distance from the leader row.
    const val BASE_TRANSLATION = 1.5f
    /**
     * Distance 2 gives translation 1.5 + 4 = 5.5, and the value is capped at MAX_TRANSLATION from
     * distance 5 onward.
     */
    const val TRANSLATION_PER_DISTANCE = 2.0f
    const val SCALE_PER_DISTANCE = 0.00375f
    const val OPACITY_PER_DISTANCE = 0.02f
    const val MAX_TRANSLATION = 10.0f
    /**
     * The scale floor is reached at distance 4 (1 - 0.015), and the opacity floor at distance 4 (1
     * - 0.08).
     */
    const val MIN_SCALE = 0.985f
    const val MIN_OPACITY = 0.92f

    // Release stagger: each row settles within a slice of the overall progress
    // window, starting later and ending later the farther it is from the leader.
    const val START_PER_DISTANCE = 0.08f
    const val END_BASE = 0.45f
    const val END_PER_DISTANCE = 0.08f

    /** Translation, scale and opacity applied to one row. */
    data class Transform(val translation: Float, val scale: Float, val opacity: Float) {
        companion object {
            val IDENTITY = Transform(translation = 0f, scale = 1f, opacity = 1f)
        }
    }

    /** Distance of a row from the leader row. */
    fun distance(index: Int, leaderIndex: Int): Int = abs(index - leaderIndex)

    /** Settle progress for a row given the overall transition progress and its distance. */
    fun itemProgress(transitionProgress: Float, distance: Int): Float {
        val start = START_PER_DISTANCE * distance
        // Capped at 1 so far rows still finish by progress 1. Distance 3 gives start 0.24 and end
        // 0.69, and distance 7 gives start 0.56 and end 1.0.
        val end = min(1f, END_BASE + END_PER_DISTANCE * distance)
        // With zero-width or inverted windows the row snaps to 1 once progress reaches its end, so
        // no division by zero happens.
        return if (end <= start) {
            if (transitionProgress >= end) 1f else 0f
        } else {
            ((transitionProgress - start) / (end - start)).coerceIn(0f, 1f)
        }
    }

    /** Waiting transform for a row, by its distance from the leader. */
    fun waiting(distance: Int): Transform = Transform(
        translation = min(MAX_TRANSLATION, BASE_TRANSLATION + TRANSLATION_PER_DISTANCE * distance),
        scale = max(MIN_SCALE, 1f - SCALE_PER_DISTANCE * distance),
        opacity = max(MIN_OPACITY, 1f - OPACITY_PER_DISTANCE * distance),
    )

    /** Transform for one row: eases from its waiting state to the identity transform. */
    fun apply(progress: Float, distance: Int): Transform {
        // The settle progress lies in 0..1, so easeOut also stays in 0..1. At a settle progress of
        // 0.5 it returns 0.75.
        val eased = easeOut(itemProgress(progress, distance))
        val target = waiting(distance)
        // At eased 0 the row keeps its waiting state, and at eased 1 it reaches IDENTITY.
        return Transform(
            translation = target.translation * (1f - eased),
            scale = target.scale + (1f - target.scale) * eased,
            opacity = target.opacity + (1f - target.opacity) * eased,
        )
    }

    /**
     * Quadratic ease-out. The slope is 2 at t=0 and 0 at t=1, so each row decelerates as it
     * settles.
     */
    fun easeOut(t: Float): Float = 1f - (1f - t) * (1f - t)
}
