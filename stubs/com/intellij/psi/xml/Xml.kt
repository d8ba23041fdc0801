// Stands in for the host's XML PSI: a file parsed with JDOM and tags over its elements.
package com.intellij.psi.xml

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.io.File
import org.jdom.Element
import org.jdom.input.SAXBuilder
import org.jdom.output.XMLOutputter

class XmlFile(project: Project, virtualFile: VirtualFile) : PsiFile(project, virtualFile) {
  val jdom: org.jdom.Document = SAXBuilder().build(File(virtualFile.path))
  val rootTag get() = XmlTag(jdom.rootElement, this)
}

class XmlTag(val element: Element, override val containingFile: XmlFile) : PsiElement {
  override val project get() = containingFile.project
  val name: String get() = element.name
  val namespace: String get() = element.namespaceURI
  var value: String? get() = element.textTrim
    set(value) { element.text = value }
  // The tag as written in the file, without the namespace declaration that it inherits.
  val text: String get() = XMLOutputter().outputString((element.clone() as Element).setNamespace(null))
  val subTags get() = element.children.map { XmlTag(it as Element, containingFile) }

  fun findFirstSubTag(name: String) = subTags.firstOrNull { it.name == name }

  fun createChildTag(name: String, namespace: String, value: String?, enforceNamespacesDeep: Boolean) =
    XmlTag(Element(name, namespace).setText(value), containingFile)

  /**
   * Here the tag passed in is the one added and returned. In the host the returned tag may be a
   * copy, so later edits belong on the returned one.
   */
  fun add(tag: XmlTag) = tag.also { element.addContent(it.element) }
}
