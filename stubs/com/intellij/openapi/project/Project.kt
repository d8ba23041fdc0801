// Stands in for the host's project model: an open project, its modules and per-project services.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import org.jetbrains.idea.maven.project.MavenProjectsManager

class Project(val basePath: String?) {
  val modules = mutableListOf<Module>()
  private val services = HashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> service(type: Class<T>, create: () -> T) = services.getOrPut(type, create) as T
}

object ProjectManager {
  @JvmStatic fun getInstance() = this

  val openProjects = mutableListOf<Project>()

  // Opening a folder always imports it, as the host does for a Maven folder.
  fun loadAndOpen(path: String) = Project(path).also {
    openProjects += it
    MavenProjectsManager.getInstance(it).importProjects()
  }
}

class IndexNotReadyException : RuntimeException()
