/*
 * Lists the three layers the shell can present.
 */
package org.evnevio.appshell

enum class ShellPresented { HOME, READER, EDITOR }
