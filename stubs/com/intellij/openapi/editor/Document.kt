// Stands in for the host's editor document: the text of a file, read from disk.
package com.intellij.openapi.editor

import com.intellij.psi.PsiFile
import java.io.File

class Document(val psiFile: PsiFile) {
  var text = File(psiFile.virtualFile.path).readText()
}
