// Stands in for the Spring Boot core's per-project settings.
package com.intellij.spring.boot.options

import com.intellij.openapi.project.Project

class SpringBootSettings {
  var isAutoCreateRunConfiguration = true

  companion object {
    @JvmStatic fun getInstance(project: Project) = project.service(SpringBootSettings::class.java) { SpringBootSettings() }
  }
}
