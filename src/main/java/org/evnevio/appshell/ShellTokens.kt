/*
 * Five colour ints forming one palette that ShellAppearance.tokens() returns.
 */
package org.evnevio.appshell

data class ShellTokens(val ink: Int, val parch: Int, val gold: Int, val line: Int, val frame: Int)
