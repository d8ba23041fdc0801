// Stands in for the host's Maven import: reads the poms on disk into projects and modules, then runs the configurators.
package org.jetbrains.idea.maven.project

import com.intellij.openapi.extensions.Extensions
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.io.StringReader
import java.util.Properties
import org.jdom.Element
import org.jdom.Namespace
import org.jdom.input.SAXBuilder
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.idea.maven.importing.MavenAfterImportConfigurator
import org.jetbrains.idea.maven.importing.MavenModuleType
import org.jetbrains.idea.maven.importing.MavenProjectWithModules
import org.jetbrains.idea.maven.importing.MavenWorkspaceConfigurator
import org.jetbrains.idea.maven.importing.ModuleWithType
import org.jetbrains.idea.maven.model.MavenPlugin
import org.jetbrains.idea.maven.model.children

class MavenProject(val file: VirtualFile, text: String) {
  // The imported model has no namespaces, as the host's does.
  private val pom = noNamespace(SAXBuilder().build(StringReader(text)).rootElement)
  val directory: String = File(file.path).parent
  val artifactId: String = pom.getChildTextTrim("artifactId") ?: File(directory).name
  val packaging: String = pom.getChildTextTrim("packaging") ?: "jar"
  val parent: Element? = pom.getChild("parent")
  val modulePaths = pom.children("modules").map { it.textTrim }
  /**
   * Only this pom's own properties, uninterpolated; the host takes them from the resolved model,
   * so parent and profile properties count too.
   */
  val properties = Properties().apply { pom.children("properties").forEach { put(it.name, it.textTrim) } }
  /**
   * Only plugins declared in this pom's own build; the host's resolved model also carries those
   * inherited from parent poms.
   */
  val plugins = pom.getChild("build")?.children("plugins").orEmpty().map { MavenPlugin(it) }
  var folders = emptyList<MavenWorkspaceConfigurator.AdditionalFolder>()

  fun findPlugin(groupId: String, artifactId: String) = plugins.firstOrNull { it.groupId == groupId && it.artifactId == artifactId }

  private fun noNamespace(element: Element): Element = element.apply {
    namespace = Namespace.NO_NAMESPACE
    children.forEach { noNamespace(it as Element) }
  }
}

class MavenProjectsManager(private val project: Project) {
  var imported = emptyList<MavenProjectWithModules>()
    private set
  val projects get() = imported.map { it.mavenProject }
  // Each pom's text at its last import, to tell which projects changed.
  private val importedPoms = HashMap<String, String>()

  fun isMavenizedModule(module: Module) = findProject(module) != null

  fun findProject(module: Module) = imported.firstOrNull { it.modules[0].module == module }?.mavenProject

  fun findModule(mavenProject: MavenProject) = imported.firstOrNull { it.mavenProject == mavenProject }?.modules?.get(0)?.module?.takeIf { it in project.modules }

  /**
   * Ignores the given projects and re-imports all of them at once; the host updates just those,
   * and its promise settles later.
   */
  fun forceUpdateProjects(projects: Collection<MavenProject>): Promise<*> {
    importProjects()
    return Promises.resolvedPromise<Any>()
  }

  // The root pom and, through <modules>, the poms below it: a module each, a pom packaging making an aggregator.
  fun importProjects() {
    val read = mutableListOf<MavenProjectWithModules>()
    fun read(dir: File) {
      val pom = File(dir, "pom.xml").takeIf { it.isFile } ?: return
      val text = pom.readText()
      val mavenProject = MavenProject(VirtualFile(pom.path), text)
      val type = if (mavenProject.packaging == "pom") MavenModuleType.AGGREGATOR else MavenModuleType.SINGLE_MODULE
      read += MavenProjectWithModules(mavenProject, importedPoms.put(pom.path, text) != text,
                                      listOf(ModuleWithType(module(mavenProject.artifactId, mavenProject.directory), type)))
      mavenProject.modulePaths.forEach { read(File(dir, it)) }
    }
    read(File(project.basePath!!))
    imported = read
    // A folder with no pom opens as one plain module.
    if (read.isEmpty()) module(File(project.basePath).name, project.basePath)
    for (it in read) {
      it.mavenProject.folders = Extensions.get(MavenWorkspaceConfigurator::class.java)
        .flatMap { configurator -> configurator.getAdditionalFolders(MavenWorkspaceConfigurator.FoldersContext(it.mavenProject)).toList() }
    }
    val context = MavenAfterImportConfigurator.Context(project, read)
    Extensions.get(MavenAfterImportConfigurator::class.java).forEach { it.afterImport(context) }
  }

  private fun module(name: String, dir: String) =
    project.modules.find { it.dir == dir } ?: Module(name, project, dir).also { project.modules += it }

  companion object {
    @JvmStatic fun getInstance(project: Project) = project.service(MavenProjectsManager::class.java) { MavenProjectsManager(project) }
  }
}
