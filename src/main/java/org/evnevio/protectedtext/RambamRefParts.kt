package org.evnevio.protectedtext

/**
 * A parsed Rambam reference: treatise, perek and seif.
 */
data class RambamRefParts(val treatise: String, val perek: Int, val seif: Int)
