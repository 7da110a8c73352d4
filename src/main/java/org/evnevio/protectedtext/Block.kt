package org.evnevio.protectedtext

/** A block of text: its type and its runs. */
data class Block(val type: String, val runs: List<Run>)
