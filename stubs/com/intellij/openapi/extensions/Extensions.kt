// Stands in for the host's plug-in loader: creates once each class that META-INF/plugin.xml registers.
package com.intellij.openapi.extensions

import org.jdom.Element
import org.jdom.input.SAXBuilder

object Extensions {
  private val registered: List<Pair<Element, Any>> by lazy {
    val root = SAXBuilder().build(javaClass.getResource("/META-INF/plugin.xml")).rootElement
    root.getChildren("extensions").flatMap { (it as Element).children }.map {
      it as Element
      val type = Class.forName(it.getAttributeValue("implementation") ?: it.getAttributeValue("implementationClass"))
      // Package-private and internal classes are registered too.
      it to type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    }
  }

  // The extensions of a type; with a language, only those registered for it.
  fun <T> get(type: Class<T>, language: String? = null): List<T> = registered
    .filter { (e, o) -> type.isInstance(o) && (language == null || e.getAttributeValue("language") == language) }
    .map { type.cast(it.second) }
}
