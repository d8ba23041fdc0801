/*
 * Tests write a pom, plus any extra files, into a per-test JUnit temporary folder. They open it
 * through ProjectManager, which imports it at once, then check what the registered extensions
 * give: source folders, run configurations, debugger connections and edits written back to
 * pom.xml. Each project in a test gets its own subfolder name, so the poms don't overwrite one
 * another. Run configurations sit in one list shared by every project opened in the JVM, so
 * lookups filter by project or rely on the newest entry being last.
 */
import com.intellij.buildsystem.model.unified.UnifiedCoordinates
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.execution.configurations.JavaParameters
import com.intellij.openapi.extensions.Extensions
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import com.intellij.psi.xml.XmlTag
import com.intellij.spring.boot.application.config.SpringBootReplacementTokenResolver
import com.intellij.spring.boot.options.SpringBootSettings
import com.intellij.spring.boot.run.SpringInitializrRunConfigurationService
import com.intellij.spring.boot.run.starters.SpringBootStartersInlayHintsProviderBase
import com.intellij.spring.boot.starters.SpringBootStarterManager
import com.intellij.spring.boot.starters.SpringBootStarterManager.ManagedDependency
import com.intellij.task.ExecuteRunConfigurationTask
import java.io.File
import org.jetbrains.idea.maven.execution.MavenRemoteConnectionCreator
import org.jetbrains.idea.maven.execution.MavenRunConfiguration
import org.jetbrains.idea.maven.execution.MavenRunnerParameters
import org.jetbrains.idea.maven.execution.build.MavenExecutionEnvironmentProvider
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

// Each extension as plugin.xml registers it, on projects opened from poms written to a temporary folder.
class SpringBootMavenTest {
  /**
   * JUnit injects a fresh folder for each test; every project is a subfolder named by the name
   * argument.
   */
  @TempDir lateinit var dir: File
  /**
   * Binds the process-aot goal in an execution; the AOT test swaps the goal for repackage to show
   * that only process-aot adds the folders.
   */
  private val goal = "<executions><execution><goals><goal>process-aot</goal></goals></execution></executions>"
  /**
   * In the "path TYPE" form that folders() builds, and in that order, since lists are compared
   * whole.
   */
  private val aot = listOf("target/spring-aot/main/sources GENERATED_SOURCE", "target/spring-aot/main/resources RESOURCE")
  /**
   * Matches the stub service's regexes, giving the class name DemoApplication and the main class
   * com.example.DemoApplication.
   */
  private val app = "src/main/java/com/example/DemoApplication.java" to "package com.example;\n@SpringBootApplication\npublic class DemoApplication {}"
  /**
   * A getter, so each use looks the extension up again. single() also fails the test unless
   * plugin.xml registers exactly one.
   */
  private val manager get() = Extensions.get(SpringBootStarterManager::class.java).single()
  private val creator get() = Extensions.get(MavenRemoteConnectionCreator::class.java).single()

  /**
   * For example, boot("2.2.0", "<fork>false</fork>") declares spring-boot-maven-plugin 2.2.0 with
   * fork off and no executions.
   */
  private fun boot(version: String = "3.2.0", config: String = "", executions: String = "") =
    "<build><plugins><plugin><groupId>org.springframework.boot</groupId><artifactId>spring-boot-maven-plugin</artifactId>" +
    "<version>$version</version><configuration>$config</configuration>$executions</plugin></plugins></build>"

  /**
   * The pom goes last, after the extra files and their parent folders. Calling it again on an open
   * project's name overwrites that pom, which the settings and refresh tests use before importing
   * again.
   */
  private fun write(body: String, name: String, vararg files: Pair<String, String>) = File(dir, name).also { root ->
    (files.toList() + ("pom.xml" to "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><artifactId>$name</artifactId>$body</project>"))
      .forEach { (path, text) -> File(root, path).apply { parentFile.mkdirs() }.writeText(text) }
  }

  /**
   * The project comes back already imported.
   */
  private fun open(body: String, name: String, vararg files: Pair<String, String>) =
    ProjectManager.getInstance().loadAndOpen(write(body, name, *files).path)

  private fun folders(project: Project) = MavenProjectsManager.getInstance(project).projects.flatMap { it.folders }.map { "${it.path} ${it.type}" }

  private fun configurations(project: Project) =
    SpringInitializrRunConfigurationService.configurations.filter { it.module.project == project }.map { "${it.name} ${it.mainClass}" }

  /**
   * basePath is never null here, since every project in these tests is opened from a path.
   */
  private fun maven(project: Project, vararg goals: String) = MavenRunConfiguration(project, MavenRunnerParameters(project.basePath!!, goals.toList()))

  // The Maven command line when a connection is made, else null.
  private fun debug(project: Project, vararg args: String): String? {
    val parameters = JavaParameters().apply { programParametersList.addAll(args.toList()) }
    // The command line is read after the creator has had its chance to edit the parameters, so any
    // in-place rewrite shows in the result.
    return creator.createRemoteConnection(parameters, maven(project, *args))?.let { parameters.programParametersList.parametersString }
  }

  /**
   * "g:web" gives no version; "g:lombok:1.0" gives version 1.0.
   */
  private fun dependency(coordinates: String, scope: String? = null) =
    coordinates.split(":").let { UnifiedDependency(UnifiedCoordinates(it[0], it[1], it.getOrNull(2)), scope) }

  @Test fun `replacement tokens resolve to and complete from the pom properties, nothing outside a Maven project`() {
    val project = open("<properties><app.name>Demo</app.name><java.version>17</java.version></properties>", "a")
    val resolver = Extensions.get(SpringBootReplacementTokenResolver::class.java).single()
    fun reference(path: String, name: String) = PsiReference(PsiFile(project, VirtualFile(File(dir, path).path)), name)
    // The tag's text is compared without the POM namespace declaration it inherits.
    assertEquals(listOf("<app.name>Demo</app.name>"), resolver.resolve(reference("a/app.properties", "app.name")).map { (it as XmlTag).text })
    assertEquals(listOf<Any>(), resolver.resolve(reference("a/app.properties", "no.such")))
    // Completion offers every property name, in pom order, for empty text.
    assertEquals(listOf("app.name", "java.version"), resolver.getVariants(reference("a/app.properties", "")).map { it.lookupString })
    // app.properties directly in the temporary folder belongs to no Maven project, so it gets
    // neither variants nor targets.
    assertEquals(listOf<Any>(), resolver.getVariants(reference("app.properties", "")) + resolver.resolve(reference("app.properties", "app.name")))
  }

  @Test fun `AOT folders come with the goal in an execution, a pom profile or profiles xml`() {
    assertEquals(aot, folders(open(boot(executions = goal), "a")))
    assertEquals(aot, folders(open("<profiles><profile>${boot(executions = goal)}</profile></profiles>", "b")))
    assertEquals(aot, folders(open("", "c", "profiles.xml" to "<profilesXml><profiles><profile>${boot(executions = goal)}</profile></profiles></profilesXml>")))
    // The same execution with repackage instead of process-aot adds no folders.
    assertEquals(listOf<String>(), folders(open(boot(executions = goal.replace("process-aot", "repackage")), "d")))
  }

  @Test fun `import adds a run configuration for the application class`() {
    assertEquals(listOf("DemoApplication com.example.DemoApplication"), configurations(open(boot(), "a", app)))
  }

  @Test fun `no run configuration with skip, for a pom module, or with the setting off`() {
    // skip set to true, pom packaging and the setting turned off each suppress the configuration.
    assertEquals(listOf<String>(), configurations(open(boot(config = "<skip>true</skip>"), "a", app)))
    assertEquals(listOf<String>(), configurations(open("<packaging>pom</packaging>${boot()}", "b", app)))
    // The project is opened first with a plain pom, so the per-project setting exists and can be
    // turned off before the plugin is imported.
    val project = open("", "c", app)
    SpringBootSettings.getInstance(project).isAutoCreateRunConfiguration = false
    write(boot(), "c")
    MavenProjectsManager.getInstance(project).importProjects()
    assertEquals(listOf<String>(), configurations(project))
  }

  @Test fun `Spring Boot run delegated to Maven is claimed with no Maven environment`() {
    val project = open(boot(), "a", app)
    val provider = Extensions.get(MavenExecutionEnvironmentProvider::class.java).single()
    // last() relies on the configuration added by this test's import being appended after those of
    // earlier tests.
    val task = ExecuteRunConfigurationTask(SpringInitializrRunConfigurationService.configurations.last())
    assertTrue(provider.isApplicable(task))
    assertNull(provider.createExecutionEnvironment(project, task, null))
    // A plain Maven configuration is not claimed, even with the spring-boot:run goal.
    assertFalse(provider.isApplicable(ExecuteRunConfigurationTask(maven(project, "spring-boot:run"))))
  }

  @Test fun `debugging spring-boot run replaces the jvm arguments in place, the agent first`() {
    val line = debug(open(boot(), "a"), "spring-boot:run", "-Dspring-boot.run.jvmArguments=-Xmx512m")!!
    // The jvmArguments property stays in its place with the agent prepended. The space inside
    // makes parametersString quote the parameter.
    assertTrue(line.matches(Regex("spring-boot:run \"-Dspring-boot.run.jvmArguments=-agentlib:jdwp=\\S+ -Xmx512m\"")), line)
  }

  @Test fun `debug connection follows the goal, fork, version and configuration rules`() {
    val boot3 = open(boot(), "a")
    // Plain goals give no connection, while the run goal written as full plugin coordinates does.
    assertNull(debug(boot3, "clean", "install"))
    assertNotNull(debug(boot3, "org.springframework.boot:spring-boot-maven-plugin:3.2.0:run"))
    // For 2.2.0, fork false gives none; 2.1.0 gives none; plain 2.2.0 gives a connection.
    assertNull(debug(open(boot("2.2.0", "<fork>false</fork>"), "b"), "spring-boot:run"))
    assertNull(debug(open(boot("2.1.0"), "c"), "spring-boot:run"))
    assertNotNull(debug(open(boot("2.2.0"), "d"), "spring-boot:run"))
    // jvmArguments already set in the pom's configuration gives no connection.
    assertNull(debug(open(boot(config = "<jvmArguments>-Xmx1g</jvmArguments>"), "e"), "spring-boot:run"))
    // On 1.5.0 with fork true, the agent goes into the run.jvmArguments property.
    debug(open(boot("1.5.0", "<fork>true</fork>"), "f"), "spring-boot:run").let { assertTrue(it!!.startsWith("spring-boot:run -Drun.jvmArguments=-agentlib"), it) }
    // Runs last because it clears boot3's modules, after which there is no connection.
    assertNull(debug(boot3.apply { modules.clear() }, "spring-boot:run"))
  }

  @Test fun `debugging through a script gives the script the jvm arguments property`() {
    val wrapper = creator.createRemoteConnectionForScript(maven(open(boot(), "a"), "spring-boot:run"))!!
    val argument = wrapper.scriptArgument("")
    // The script argument ends with the port of the connection the wrapper reports.
    assertTrue(argument.matches(Regex("-Dspring-boot.run.jvmArguments=-agentlib:jdwp=\\S+:${wrapper.remoteConnection.port}")), argument)
  }

  @Test fun `starters are written into the pom, a compile scope as none`() {
    val project = open("", "a")
    manager.addDependencies(project.modules[0], listOf(dependency("g:web", "compile"), dependency("g:lombok:1.0", "provided")))
    val pom = File(dir, "a/pom.xml").readText()
    // The compile scope and a missing version are left out of the written dependency, while
    // provided and 1.0 are written.
    assertTrue(pom.contains("<artifactId>web</artifactId></dependency><dependency><groupId>g</groupId><artifactId>lombok</artifactId><version>1.0</version><scope>provided</scope>"), pom)
  }

  @Test fun `managed dependencies are imported BOMs with version properties, existing ones left alone`() {
    val project = open("<properties><old.version>1</old.version></properties><dependencyManagement><dependencies>" +
      "<dependency><groupId>g</groupId><artifactId>managed</artifactId></dependency></dependencies></dependencyManagement>", "a")
    // bom.version is new, managed already appears in dependencyManagement, and old.version already
    // exists as a property.
    manager.addManagedDependencies(project.modules[0], listOf(ManagedDependency(dependency("g:bom:2"), "bom.version"),
      ManagedDependency(dependency("g:managed:3"), "managed.version"), ManagedDependency(dependency("g:other:4"), "old.version")))
    val pom = File(dir, "a/pom.xml").readText()
    // Only the new property is added. old.version keeps 1 and is not overwritten with other's 4.
    assertTrue(pom.contains("<properties><old.version>1</old.version><bom.version>2</bom.version></properties>"), pom)
    assertTrue(pom.contains("<dependency><groupId>g</groupId><artifactId>bom</artifactId><version>\${bom.version}</version><type>pom</type><scope>import</scope></dependency>"), pom)
    // The existing managed entry gets no property and no change.
    assertFalse(pom.contains("managed.version"), pom)
  }

  @Test fun `refresh imports the pom again, and is rejected off Maven`() {
    val project = open("", "a")
    // The pom is rewritten after opening, so the AOT folders can only come from the refresh
    // importing it again.
    write(boot(executions = goal), "a")
    assertTrue(manager.refresh(project.modules[0]).isSucceeded)
    assertEquals(aot, folders(project))
    // A folder with no pom is a module the manager does not support, and its refresh is rejected.
    val plain = ProjectManager.getInstance().loadAndOpen(File(dir, "plain").apply { mkdir() }.path).modules.single()
    assertFalse(manager.supports(plain))
    assertFalse(manager.refresh(plain).isSucceeded)
  }

  @Test fun `the starters inlay hints provider for XML has the Maven key`() {
    assertEquals(listOf("spring.boot.generate.starters.maven"),
                 Extensions.get(SpringBootStartersInlayHintsProviderBase::class.java, "XML").map { it.getKey().id })
  }
}
