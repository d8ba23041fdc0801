// Stands in for the host's file document manager: saving writes the document text to its file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import java.io.File

object FileDocumentManager {
  @JvmStatic fun getInstance() = this

  fun saveDocument(document: Document) = File(document.psiFile.virtualFile.path).writeText(document.text)
}
