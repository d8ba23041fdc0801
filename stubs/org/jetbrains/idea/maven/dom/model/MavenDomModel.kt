// Stands in for the host's Maven DOM model: the parts of pom.xml and profiles.xml that are walked or written.
package org.jetbrains.idea.maven.dom.model

import com.intellij.psi.xml.XmlTag
import com.intellij.util.xml.DomElement
import com.intellij.util.xml.GenericDomValue

/**
 * Every getter builds a fresh view over the pom's tags. The lists read only tags that already
 * exist. addDependency creates the dependencies tag if it is missing, then appends an empty
 * dependency tag for the caller to fill.
 */
class MavenDomProjectModel(tag: XmlTag) : DomElement(null, tag.name, tag) {
  val profiles get() = MavenDomProfiles(this)
  val properties get() = MavenDomProperties(this)
  val dependencies get() = MavenDomDependencies(this)
  val dependencyManagement get() = MavenDomDependencyManagement(this)
}

class MavenDomProfilesModel(tag: XmlTag) : DomElement(null, tag.name, tag) {
  val profiles get() = MavenDomProfiles(this).profiles
}

class MavenDomProfiles(parent: DomElement) : DomElement(parent, "profiles") {
  val profiles get() = list("profile") { MavenDomProfile(this, it) }
}

class MavenDomProfile(parent: DomElement, tag: XmlTag) : DomElement(parent, tag.name, tag) {
  val build get() = MavenDomBuild(this)
}

class MavenDomBuild(parent: DomElement) : DomElement(parent, "build") {
  val plugins get() = MavenDomPlugins(this)
}

class MavenDomPlugins(parent: DomElement) : DomElement(parent, "plugins") {
  val plugins get() = list("plugin") { MavenDomPlugin(this, it) }
}

class MavenDomPlugin(parent: DomElement, tag: XmlTag) : DomElement(parent, tag.name, tag) {
  val groupId get() = value("groupId")
  val artifactId get() = value("artifactId")
  val executions get() = MavenDomPluginExecutions(this)
}

class MavenDomPluginExecutions(parent: DomElement) : DomElement(parent, "executions") {
  val executions get() = list("execution") { MavenDomPluginExecution(this, it) }
}

class MavenDomPluginExecution(parent: DomElement, tag: XmlTag) : DomElement(parent, tag.name, tag) {
  val goals get() = MavenDomGoals(this)
}

class MavenDomGoals(parent: DomElement) : DomElement(parent, "goals") {
  val goals get() = list("goal") { GenericDomValue<String>(this, it.name, it) }
}

class MavenDomProperties(parent: DomElement) : DomElement(parent, "properties")

class MavenDomDependencyManagement(parent: DomElement) : DomElement(parent, "dependencyManagement") {
  val dependencies get() = MavenDomDependencies(this)
}

class MavenDomDependencies(parent: DomElement) : DomElement(parent, "dependencies") {
  val dependencies get() = list("dependency") { MavenDomDependency(this, it) }

  fun addDependency() = ensureTagExists().let { MavenDomDependency(this, it.add(it.createChildTag("dependency", it.namespace, null, false))) }
}

class MavenDomDependency(parent: DomElement, tag: XmlTag) : DomElement(parent, tag.name, tag) {
  val groupId get() = value("groupId")
  val artifactId get() = value("artifactId")
  val version get() = value("version")
  val type get() = value("type")
  val scope get() = value("scope")
}
