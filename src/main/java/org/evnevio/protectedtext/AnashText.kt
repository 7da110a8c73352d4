package org.evnevio.protectedtext

/**
 * The blocks of a section used for drawing and analysis: the blocks that have at least one
 * non-empty run; if there are none, blocks built from the section's flat [Section.anashText];
 * otherwise an empty list.
 */
fun Section.drawableBlocks(): List<Block> {
    // A block whose runs are all empty strings is dropped, so a section of only empty blocks falls
    // back to the flat text.
    val fromBlocks = blocks.filter { block -> block.runs.any { run -> run.text.isNotEmpty() } }
    if (fromBlocks.isNotEmpty()) return fromBlocks
    val flat = anashText
    // Blank flat text such as spaces only counts as absent and gives an empty list.
    if (!flat.isNullOrBlank()) return AnashText.blocks(flat)
    return emptyList()
}

/** Census computed over the same blocks as [drawableBlocks]. */
fun Section.drawableCensus(): AnashText.Census = AnashText.census(drawableBlocks())
