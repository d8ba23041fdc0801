// Stands in for the host's DOM: typed views over XML tags, whose tags are made when a value is written.
package com.intellij.util.xml

import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

/**
 * Each view finds its tag by name under its parent's tag and keeps the first match; writing a
 * value creates any missing tags up the chain.
 */
open class DomElement(private val parent: DomElement?, private val tagName: String, private var tag: XmlTag? = null) {
  val xmlTag: XmlTag? get() = tag ?: parent?.xmlTag?.findFirstSubTag(tagName)?.also { tag = it }
  val file: XmlFile get() = parent?.file ?: tag!!.containingFile

  fun ensureTagExists(): XmlTag = xmlTag
    ?: parent!!.ensureTagExists().let { it.add(it.createChildTag(tagName, it.namespace, null, false)) }.also { tag = it }

  protected fun <T> list(name: String, create: (XmlTag) -> T) = xmlTag?.subTags.orEmpty().filter { it.name == name }.map(create)

  protected fun value(name: String) = GenericDomValue<String>(this, name)
}

class GenericDomValue<T>(parent: DomElement, name: String, tag: XmlTag? = null) : DomElement(parent, name, tag) {
  var stringValue: String? get() = xmlTag?.value
    set(value) { ensureTagExists().value = value }
}

object DomUtil {
  @JvmStatic fun getFile(element: DomElement) = element.file
}
