/*
 * Describes one home-screen button; voiceLabel prefers the accessibility label, then "title,
 * subtitle", then the title alone.
 */
package org.evnevio.appshell

data class HomeButtonModel(
    val id: String,
    val title: String,
    val subtitle: String?,
    val enabled: Boolean,
    val order: Int,
    val accessibilityLabel: String?,
) {
    val voiceLabel: String
        get() = when {
            !accessibilityLabel.isNullOrEmpty() -> accessibilityLabel
            !subtitle.isNullOrEmpty() -> "$title, $subtitle"
            else -> title
        }
}
