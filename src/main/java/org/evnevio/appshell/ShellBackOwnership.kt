package org.evnevio.appshell

/**
 * Decides whether the shell, rather than the system, consumes a back press.
 */
object ShellBackOwnership {
  // The shell handles back itself while the config overlay is shown, or while a Reader/Editor
  // layer is presented; otherwise back is left to the system.
  fun shouldHandle(presented: ShellPresented, configOverlay: Boolean): Boolean =
    configOverlay || presented == ShellPresented.READER || presented == ShellPresented.EDITOR
}
