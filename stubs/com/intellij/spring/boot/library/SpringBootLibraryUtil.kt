// Stands in for the Spring Boot core's library versions: a module's Spring Boot version from its pom.
package com.intellij.spring.boot.library

import com.intellij.openapi.module.Module
import org.jetbrains.idea.maven.project.MavenProjectsManager

object SpringBootLibraryUtil {
  /**
   * Only three versions are listed here; the host's enum has more.
   */
  enum class SpringBootVersion(val version: String) { VERSION_2_0_0("2.0.0"), VERSION_2_2_0("2.2.0"), VERSION_3_0_0("3.0.0") }

  // Its org.springframework.boot parent's version, else its spring-boot-maven-plugin's; with neither it is below every version.
  @JvmStatic fun isAtLeastVersion(module: Module, version: SpringBootVersion): Boolean {
    val project = MavenProjectsManager.getInstance(module.project).findProject(module) ?: return false
    val actual = project.parent?.takeIf { it.getChildTextTrim("groupId") == "org.springframework.boot" }?.getChildTextTrim("version")
      ?: project.findPlugin("org.springframework.boot", "spring-boot-maven-plugin")?.version ?: return false
    val have = numbers(actual)
    val want = numbers(version.version)
    return ((0..2).map { have.getOrElse(it) { 0 } - want[it] }.firstOrNull { it != 0 } ?: 0) >= 0
  }

  private fun numbers(version: String) = Regex("\\d+").findAll(version).map { it.value.toInt() }.toList()
}
