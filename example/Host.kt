// Plays the host for one command: opens DIR as a project, which imports it, then calls the registered extensions.
import com.intellij.buildsystem.model.unified.UnifiedCoordinates
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.execution.Executor
import com.intellij.execution.configurations.JavaParameters
import com.intellij.openapi.extensions.Extensions
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import com.intellij.psi.xml.XmlTag
import com.intellij.spring.boot.application.config.SpringBootReplacementTokenResolver
import com.intellij.spring.boot.run.SpringInitializrRunConfigurationService
import com.intellij.spring.boot.run.starters.SpringBootStartersInlayHintsProviderBase
import com.intellij.spring.boot.starters.SpringBootStarterManager
import com.intellij.task.ExecuteRunConfigurationTask
import icons.OpenapiIcons
import java.io.File
import org.jetbrains.idea.maven.execution.MavenRemoteConnectionCreator
import org.jetbrains.idea.maven.execution.MavenRunConfiguration
import org.jetbrains.idea.maven.execution.MavenRunnerParameters
import org.jetbrains.idea.maven.execution.build.MavenExecutionEnvironmentProvider
import org.jetbrains.idea.maven.project.MavenProjectsManager

/**
 * Takes DIR, then an optional command and its arguments. args[0] must be present; with no command,
 * or an unknown one, only the module and run configuration listing is printed.
 */
fun main(args: Array<String>) {
  // Made canonical so that the project path, the files resolved from it and the Maven base folder
  // all name one absolute folder.
  val dir = File(args[0]).canonicalPath
  // Opening imports at once, so the modules, their folders and the run configurations read below
  // already exist.
  val project = ProjectManager.getInstance().loadAndOpen(dir)
  val maven = MavenProjectsManager.getInstance(project)
  for (module in project.modules) {
    // A module is matched through the first module of each imported entry. A module that no entry
    // claims prints as plain and lists no folders.
    val imported = maven.imported.find { it.modules[0].module == module }
    println("module ${module.name}: ${imported?.modules?.get(0)?.type ?: "plain"}")
    imported?.mavenProject?.folders?.forEach { println("  folder ${it.path}: ${it.type}") }
  }
  // The service's list holds the configurations of every open project, so only this project's are
  // kept; the run command picks from them.
  val configurations = SpringInitializrRunConfigurationService.configurations.filter { it.module.project == project }
  configurations.forEach { println("run configuration ${it.name}: ${it.mainClass}") }
  val rest = args.drop(2)
  // hints lists only the providers registered for the XML language, each with its settings key id.
  when (args.getOrNull(1)) {
    "resolve", "complete" -> {
      val file = PsiFile(project, VirtualFile(File(dir).resolve(rest[0]).path))
      val resolvers = Extensions.get(SpringBootReplacementTokenResolver::class.java)
      if (args[1] == "complete") {
        // Completion asks every resolver with empty text. An item is marked only when its icon is
        // the very repository logo object, compared by identity.
        resolvers.flatMap { it.getVariants(PsiReference(file, "")) }
          .forEach { println(it.lookupString + if ((it as? LookupElementBuilder)?.icon === OpenapiIcons.RepositoryLibraryLogo) " [repository icon]" else "") }
      } else {
        // A token is @name@ with no @ or white space in the name: in "v=@project.version@" the
        // match is @project.version@ and the name is project.version. Only the first target over
        // all resolvers is printed, and it must be an XmlTag or nothing.
        Regex("@([^@\\s]+)@").findAll(File(file.virtualFile.path).readText()).forEach { token ->
          val tag = resolvers.flatMap { it.resolve(PsiReference(file, token.groupValues[1])) }.firstOrNull() as XmlTag?
          println("${token.value} -> ${tag?.text ?: "unresolved"}")
        }
      }
    }
    "debug", "debug-script" -> {
      val configuration = MavenRunConfiguration(project, MavenRunnerParameters(dir, rest))
      val creators = Extensions.get(MavenRemoteConnectionCreator::class.java)
      if (args[1] == "debug") {
        // The creator may rewrite these parameters in place, so the command line printed after the
        // connection shows its edits. The first creator that gives a connection wins.
        val parameters = JavaParameters().apply { programParametersList.addAll(rest) }
        val connection = creators.firstNotNullOfOrNull { it.createRemoteConnection(parameters, configuration) }
        println("connection: ${connection?.let { "${it.host}:${it.port}" } ?: "none"}")
        println("mvn ${parameters.programParametersList.parametersString}")
      } else {
        // The script form has no parameters to edit; the wrapper instead turns the joined
        // arguments into the script's argument.
        val wrapper = creators.firstNotNullOfOrNull { it.createRemoteConnectionForScript(configuration) }
        println("connection: ${wrapper?.remoteConnection?.let { "${it.host}:${it.port}" } ?: "none"}")
        wrapper?.let { println("script argument: ${it.scriptArgument(rest.joinToString(" "))}") }
      }
    }
    "run" -> {
      val configuration = configurations.first { it.name == rest[0] }
      val task = ExecuteRunConfigurationTask(configuration)
      // The first provider that finds the task applicable claims it. A claim with a null
      // environment is reported as a run by the host.
      val provider = Extensions.get(MavenExecutionEnvironmentProvider::class.java).firstOrNull { it.isApplicable(task) }
      val environment = provider?.createExecutionEnvironment(project, task, Executor("Run"))
      println("${configuration.name}: claimed by ${provider?.javaClass?.simpleName ?: "none"}, Maven environment: ${environment ?: "none"}")
      if (environment == null) println("run by the host as a Spring Boot application: ${configuration.mainClass}")
    }
    "add-starters", "add-managed", "refresh" -> {
      // Only the first module and the first registered manager are used; a project without modules
      // throws here.
      val module = project.modules.first()
      val manager = Extensions.get(SpringBootStarterManager::class.java).first()
      val supported = manager.supports(module)
      println("supported: $supported")
      // G:A[:V[:SCOPE]], an empty part being none.
      val parts = rest.map { it.split(":").map { part -> part.ifEmpty { null } } }
      // add-starters and add-managed do nothing for an unsupported module, but refresh always
      // runs. A promise not yet succeeded at this moment, pending included, prints rejected.
      when (args[1]) {
        "add-starters" -> if (supported) {
          manager.addDependencies(module, parts.map { UnifiedDependency(UnifiedCoordinates(it[0], it[1], it.getOrNull(2)), it.getOrNull(3)) })
          manager.refresh(module)
        }
        "add-managed" -> if (supported) {
          // Each argument needs all four parts, the fourth naming the version property.
          // "g:bom:2:bom.version" manages g:bom at 2 through bom.version. Fewer parts, or an empty
          // fourth, throws.
          manager.addManagedDependencies(module, parts.map {
            SpringBootStarterManager.ManagedDependency(UnifiedDependency(UnifiedCoordinates(it[0], it[1], it[2]), null), it[3]!!)
          })
        }
        else -> println("refresh: ${if (manager.refresh(module).isSucceeded) "went through" else "rejected"}")
      }
    }
    "hints" -> Extensions.get(SpringBootStartersInlayHintsProviderBase::class.java, "XML")
      .forEach { println("${it.javaClass.simpleName}: ${it.getKey().id}") }
  }
}
