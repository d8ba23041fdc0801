// Stands in for the host's undoable write commands: runs the action as one command and prints its name.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class WriteCommandAction private constructor() {
  private var name: String? = null

  fun withName(name: String) = apply { this.name = name }

  fun run(action: Runnable) {
    println("command: $name")
    action.run()
  }

  companion object {
    /**
     * Project and files are ignored here, unlike the host, which makes the files writable and
     * records undo for the command.
     */
    @JvmStatic fun writeCommandAction(project: Project, vararg files: PsiFile) = WriteCommandAction()
  }
}
