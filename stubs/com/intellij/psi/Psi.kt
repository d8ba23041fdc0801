// Stands in for the host's PSI: files of a project on disk, references into them, and their documents.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.xml.XmlFile
import org.jdom.output.XMLOutputter

interface PsiElement {
  val project: Project
  val containingFile: PsiFile
}

open class PsiFile(override val project: Project, val virtualFile: VirtualFile) : PsiElement {
  override val containingFile get() = this
}

class PsiReference(val element: PsiElement, val canonicalText: String)

object PsiDocumentManager {
  @JvmStatic fun getInstance(project: Project) = this

  /**
   * Each call builds a new document read from disk, whereas the host keeps one document per file.
   */
  fun getDocument(file: PsiFile): Document? = Document(file)

  // Writes the edited XML tree into the document text.
  fun doPostponedOperationsAndUnblockDocument(document: Document) {
    (document.psiFile as? XmlFile)?.let { document.text = XMLOutputter().outputString(it.jdom) }
  }
}
