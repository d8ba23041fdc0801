// Stands in for the host's imported Maven model: a plugin as the import read it from a pom.
package org.jetbrains.idea.maven.model

import org.jdom.Element

class MavenPlugin(element: Element) {
  val groupId: String = element.getChildTextTrim("groupId") ?: "org.apache.maven.plugins"
  val artifactId: String = element.getChildTextTrim("artifactId")
  val version: String? = element.getChildTextTrim("version")
  val configurationElement: Element? = element.getChild("configuration")
  val executions = element.children("executions").map { Execution(it.children("goals").map { goal -> goal.textTrim }) }

  class Execution(val goals: List<String>)
}

// The child elements of the named child.
fun Element.children(name: String) = getChild(name)?.children.orEmpty().map { it as Element }
