/*
 * Adds the Spring Boot AOT output folders under target to a Maven module's generated-source and
 * resource roots when the spring-boot-maven-plugin has an execution bound to the process-aot goal.
 * The imported Maven model is checked first. If it has no such execution, the code finds the open
 * IDE project whose base path is a prefix of the pom path. It then scans that project's pom
 * profiles and profiles.xml through the Maven DOM inside a blocking read action.
 */
package com.intellij.spring.boot.maven.shared

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.util.stream.Stream
import org.jetbrains.idea.maven.dom.MavenDomUtil
import org.jetbrains.idea.maven.dom.model.MavenDomPlugin
import org.jetbrains.idea.maven.importing.MavenWorkspaceConfigurator
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.utils.MavenUtil

class SpringBootProcessAotConfigurator : MavenWorkspaceConfigurator {
  private val aotGoal = "process-aot"

  override fun getAdditionalFolders(context: MavenWorkspaceConfigurator.FoldersContext): Stream<MavenWorkspaceConfigurator.AdditionalFolder> {
    // Without a process-aot execution the stream is empty, so folders are added only for modules
    // that run AOT processing.
    if (!hasAot(context.mavenProject)) return Stream.empty()
    return Stream.of(MavenWorkspaceConfigurator.AdditionalFolder("target/spring-aot/main/sources", MavenWorkspaceConfigurator.FolderType.GENERATED_SOURCE),
                     MavenWorkspaceConfigurator.AdditionalFolder("target/spring-aot/main/resources", MavenWorkspaceConfigurator.FolderType.RESOURCE))
  }

  private fun hasAot(mavenProject: MavenProject): Boolean {
    val plugin = mavenProject.findPlugin("org.springframework.boot", "spring-boot-maven-plugin")
    // Goals are matched exactly against the plugin's executions in the imported model; the DOM
    // fallback below reads the XML profiles instead.
    val execution = plugin?.executions?.firstOrNull { it.goals.contains(aotGoal) }
    if (execution != null) {
      return true
    }
    // Find the open IDE project that contains this Maven project's pom
    val project = ProjectManager.getInstance().openProjects.firstOrNull { openProject ->
      val basePath = openProject.basePath
      // This is a plain string prefix test, so base path /w/app also matches /w/app2/pom.xml, and
      // the first matching open project wins.
      if (basePath == null) false else mavenProject.file.path.startsWith(basePath)
    } ?: return false
    // The Maven DOM is PSI-backed and must be read under a read action; computeBlocking waits
    // until it can acquire one.
    return ReadAction.computeBlocking<Boolean, RuntimeException> {
      hasPluginGoalInAnyProfile(project, mavenProject)
    }
  }

  /**
   * Returns true on the first matching profile, checking pom profiles before profiles.xml, and
   * returns false when neither source yields a match.
   */
  fun hasPluginGoalInAnyProfile(ideaProject: Project, mavenProject: MavenProject): Boolean {
    val domModel = MavenDomUtil.getMavenDomProjectModel(ideaProject, mavenProject.file)
    if (domModel != null) {
      domModel.profiles.profiles.forEach { profile ->
        if (profile.build.plugins.plugins.any { isPluginWithGoal(it) } ) {
          return true
        }
      }
    }
    val profilesXml = MavenUtil.findProfilesXmlFile(mavenProject.file)
    // An absent profiles.xml gives an empty list; a DOM model that can't be built gives null,
    // which the safe call below skips.
    val profiles = if (profilesXml != null) MavenDomUtil.getMavenDomProfilesModel(ideaProject, profilesXml)?.profiles else emptyList()
    profiles?.forEach { profile ->
      if (profile.build.plugins.plugins.any { isPluginWithGoal(it) }) return true
    }
    return false
  }

  /**
   * The groupId and artifactId must both match exactly before any execution's goals are compared
   * with process-aot.
   */
  private fun isPluginWithGoal(p: MavenDomPlugin): Boolean {
    if (p.groupId.stringValue != "org.springframework.boot") return false
    if (p.artifactId.stringValue != "spring-boot-maven-plugin") return false
    return p.executions.executions.any { exec -> exec.goals.goals.any { goal -> goal.stringValue == aotGoal } }
  }
}
