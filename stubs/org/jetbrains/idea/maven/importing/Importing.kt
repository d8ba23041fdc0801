// Stands in for the host's Maven import extension points.
package org.jetbrains.idea.maven.importing

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.util.stream.Stream
import org.jetbrains.idea.maven.project.MavenProject

interface MavenWorkspaceConfigurator {
  fun getAdditionalFolders(context: FoldersContext): Stream<AdditionalFolder>

  class FoldersContext(val mavenProject: MavenProject)

  class AdditionalFolder(val path: String, val type: FolderType)

  enum class FolderType { GENERATED_SOURCE, RESOURCE }
}

interface MavenAfterImportConfigurator {
  fun afterImport(context: Context)

  class Context(val project: Project, val mavenProjectsWithModules: List<MavenProjectWithModules>)
}

abstract class MavenApplicableConfigurator(private val groupId: String, private val artifactId: String) {
  fun isApplicable(mavenProject: MavenProject) = mavenProject.findPlugin(groupId, artifactId) != null

  // The text of that child of the plugin's <configuration>.
  fun findConfigValue(mavenProject: MavenProject, name: String): String? =
    mavenProject.findPlugin(groupId, artifactId)?.configurationElement?.getChildTextTrim(name)
}

class MavenProjectWithModules(val mavenProject: MavenProject, internal val changed: Boolean, val modules: List<ModuleWithType>)

class ModuleWithType(val module: Module, val type: MavenModuleType)

/**
 * Only two kinds here; the host also has kinds for compound, main-only and test-only modules.
 */
enum class MavenModuleType(val containsMain: Boolean) { SINGLE_MODULE(true), AGGREGATOR(false) }

// New, or its pom changed since the last import.
fun MavenProjectWithModules.hasChanges() = changed
