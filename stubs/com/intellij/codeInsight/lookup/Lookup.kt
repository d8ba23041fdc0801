// Stands in for the host's completion items.
package com.intellij.codeInsight.lookup

import com.intellij.psi.xml.XmlTag
import javax.swing.Icon

open class LookupElement(val lookupString: String)

class LookupElementBuilder private constructor(lookupString: String, val icon: Icon?) : LookupElement(lookupString) {
  fun withIcon(icon: Icon?) = LookupElementBuilder(lookupString, icon)

  companion object {
    // The item is named after the element.
    @JvmStatic fun create(element: XmlTag) = LookupElementBuilder(element.name, null)
  }
}
