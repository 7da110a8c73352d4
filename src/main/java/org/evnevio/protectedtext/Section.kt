package org.evnevio.protectedtext

/**
 * A section read from a protected package: its schema version, ref and
 * content blocks, with optional anash text and anchor ref.
 */
data class Section(
    val schema: Int,
    val ref: String,
    val blocks: List<Block>,
    val anashText: String? = null,
    val anchorRef: String? = null,
)
