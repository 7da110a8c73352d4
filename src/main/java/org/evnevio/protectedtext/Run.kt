/*
 * Pairs a text string with a role string, compared by value as a data class.
 */
package org.evnevio.protectedtext

data class Run(val role: String, val text: String)
