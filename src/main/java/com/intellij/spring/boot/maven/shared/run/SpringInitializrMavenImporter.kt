/*
 * After a Maven import, creates Spring Boot run configurations for changed projects that use the
 * Spring Boot Maven plugin, but only when the auto-create setting is enabled. Projects whose
 * plugin skip value is exactly "true" are left out, and only modules whose type contains main
 * sources get a configuration. Creation runs inside one read action and passes a filter that
 * accepts every candidate.
 */
package com.intellij.spring.boot.maven.shared.run

import com.intellij.openapi.application.runReadAction
import com.intellij.spring.boot.options.SpringBootSettings
import com.intellij.spring.boot.run.SpringInitializrRunConfigurationService
import org.jetbrains.idea.maven.importing.MavenAfterImportConfigurator
import org.jetbrains.idea.maven.importing.MavenApplicableConfigurator
import org.jetbrains.idea.maven.importing.hasChanges

/**
 * The remote connection creator also uses these coordinates to find the plugin among a project's
 * plugins.
 */
const val SPRING_BOOT_PLUGIN_GROUP_ID = "org.springframework.boot"
const val SPRING_BOOT_PLUGIN_ARTIFACT_ID = "spring-boot-maven-plugin"

class SpringInitializrMavenImporter : MavenApplicableConfigurator(SPRING_BOOT_PLUGIN_GROUP_ID, SPRING_BOOT_PLUGIN_ARTIFACT_ID),
                                      MavenAfterImportConfigurator {
  override fun afterImport(context: MavenAfterImportConfigurator.Context) {
    if (!SpringBootSettings.getInstance(context.project).isAutoCreateRunConfiguration) {
      return
    }

    // Skip is compared as the literal string "true", so any other value, or none, keeps the
    // project.
    val applicableChangedProjects = context.mavenProjectsWithModules.filter {
      it.hasChanges() &&
      isApplicable(it.mavenProject) &&
      findConfigValue(it.mavenProject, "skip") != "true"
    }
    val changedModulesWithMainSources = applicableChangedProjects.flatMap {
      it.modules
    }.filter { it.type.containsMain }.map { it.module  }

    runReadAction {
      for (module in changedModulesWithMainSources) {
        SpringInitializrRunConfigurationService.getInstance().createRunConfiguration(module) { true }
      }
    }
  }
}
