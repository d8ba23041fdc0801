/*
 * Starts a debugger-attachable Spring Boot process for Maven runs that invoke the run, start or
 * test-run goal, given either by short name or by full plugin coordinates. Both entry points first
 * check the goals, then getConnectionParameters finds the Maven project by working directory, its
 * module and the Spring Boot plugin, decides whether the application forks, and picks any JVM
 * arguments already configured. A null result at any step means no connection. Otherwise the debug
 * agent options from createConnection are merged with those arguments and passed as a single -D
 * parameter. The property names depend on the module's Spring Boot version, switching at 2.0.0.
 */
package com.intellij.spring.boot.maven.shared.run

import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.ParametersList
import com.intellij.execution.configurations.RemoteConnection
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.spring.boot.library.SpringBootLibraryUtil.SpringBootVersion
import com.intellij.spring.boot.library.SpringBootLibraryUtil.isAtLeastVersion
import org.jetbrains.idea.maven.execution.MavenApplicationConfigurationExecutionEnvironmentProvider
import org.jetbrains.idea.maven.execution.MavenRemoteConnectionCreator
import org.jetbrains.idea.maven.execution.MavenRunConfiguration
import org.jetbrains.idea.maven.execution.run.MavenRemoteConnectionWrapper
import org.jetbrains.idea.maven.model.MavenPlugin
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager
import java.util.regex.Pattern

/**
 * Short goal names, compared for exact equality against each goal or program parameter.
 */
private val SPRING_BOOT_GOALS = setOf(
  "spring-boot:run",
  "spring-boot:start",
  "spring-boot:test-run"
)

// Matches goals given with the fully qualified plugin coordinates, optionally with a version.
private val SPRING_BOOT_MAVEN_PLUGIN_PATTERN = Pattern.compile(
  "org[.]springframework[.]boot:spring-boot-maven-plugin(:[\\d.]+)?:(run|start|test-run)"
)

class SpringBootMavenRemoteConnectionCreator: MavenRemoteConnectionCreator() {
  // Pairs the version-dependent property name with the user's argument string; for the name
  // spring-boot.run.jvmArguments, argsPrefix is "-Dspring-boot.run.jvmArguments=".
  private data class RemoteConnectionParams(
    val jvmArgsPropertyName: String,
    val argsString: String,
  ) {
    val argsPrefix = "-D${jvmArgsPropertyName}="
  }

  // Script variant: reads goals from the runner parameters instead of a built command line. The
  // new JavaParameters starts with empty parameter lists, so no existing -D argument is found in
  // it and the argument string comes from Maven properties or defaults to empty; the same object
  // then receives the debug settings from createConnection.
  override fun createRemoteConnectionForScript(runConfiguration: MavenRunConfiguration): MavenRemoteConnectionWrapper? {
    val goals = runConfiguration.runnerParameters.goals
    if (SPRING_BOOT_GOALS.any { it in goals } ||
        goals.any { SPRING_BOOT_MAVEN_PLUGIN_PATTERN.matcher(it).matches() }) {

      val javaParameters = JavaParameters()
      // Null when no Maven project or module matches the working directory or the application is not
      // forked. No connection is created then.
      val params = getConnectionParameters(javaParameters, runConfiguration) ?: return null

      val connection = createConnection(runConfiguration.project, javaParameters)
      val args = createArgsForSpringBoot(javaParameters, params.argsString)

      // The lambda ignores its argument, and args is built once, so every call yields the same -D
      // parameter.
      return MavenRemoteConnectionWrapper(connection) { _ ->
        "-D${params.jvmArgsPropertyName}=${args.parametersString}"
      }
    }
    return null
  }

  // Command-line variant: detects the goals among the program parameters, which
  // doCreateRemoteConnection then rewrites in place.
  override fun createRemoteConnection(javaParameters: JavaParameters, runConfiguration: MavenRunConfiguration): RemoteConnection? {
    val programParametersList = javaParameters.programParametersList
    if (SPRING_BOOT_GOALS.any { it in programParametersList.list } ||
        programParametersList.list.any { SPRING_BOOT_MAVEN_PLUGIN_PATTERN.matcher(it).matches() }) {

      return doCreateRemoteConnection(javaParameters, runConfiguration)
    }

    return null
  }

  // Returns null when no project or module is found, when the run does not fork, or when the
  // plugin configuration has a jvmArguments element and no -D override is given.
  private fun getConnectionParameters(javaParameters: JavaParameters,
                                       runConfiguration: MavenRunConfiguration): RemoteConnectionParams? {
    val programParametersList = javaParameters.programParametersList
    val mavenProject = findMavenProject(runConfiguration) ?: return null
    val plugin = mavenProject.plugins.firstOrNull {
      it.groupId == SPRING_BOOT_PLUGIN_GROUP_ID && it.artifactId == SPRING_BOOT_PLUGIN_ARTIFACT_ID
    }
    // Module lookup and version checks run inside read actions, and findModule yields null while
    // indexes are not ready.
    val module = ReadAction.compute<Module?, RuntimeException> { findModule(mavenProject, runConfiguration.project) } ?: return null
    val jvmArgsPropertyName = ReadAction.compute<String, RuntimeException> { getJvmArgsPropertyName(module) }
    val argsPrefix = "-D$jvmArgsPropertyName="

    // Order of lookup: an existing -D<name>= program parameter wins. For example,
    // "-Dspring-boot.run.jvmArguments=-Xmx1g" gives "-Xmx1g". Next, a plugin jvmArguments element
    // aborts. After that come the Maven property, then the VM -D property, then an empty string.
    val argsStr = ReadAction.compute<String?, RuntimeException> {
      if (fork(javaParameters, module, mavenProject, plugin)) {
        programParametersList.list.indexOfFirst { 
          it.startsWith(argsPrefix)
        }.takeIf { it != -1 }?.let {
          programParametersList[it].substring(argsPrefix.length)
        } ?: if (plugin?.configurationElement?.getChild("jvmArguments")?.value != null) {
          null
        } else {
          mavenProject.properties[jvmArgsPropertyName] // ${run.jvmArguments}
            ?.toString()
          ?: javaParameters.vmParametersList.getPropertyValue(jvmArgsPropertyName) // -Drun.jvmArguments=
          ?: "" // Force spring-boot:run to start a debug process
        }
      } else {
        null
      }
    } ?: return null

    return RemoteConnectionParams(jvmArgsPropertyName, argsStr)
  }

  // Builds the debug options on a separate JavaParameters so the run's own VM parameters are left
  // unpatched. It then mutates the given program parameters, so it must run before the command
  // line is used.
  fun doCreateRemoteConnection(javaParameters: JavaParameters, runConfiguration: MavenRunConfiguration): RemoteConnection? {
    val programParametersList = javaParameters.programParametersList

    val params = getConnectionParameters(javaParameters, runConfiguration) ?: return null

    val connectionJavaParameters = JavaParameters()
    val connection = createConnection(runConfiguration.project, connectionJavaParameters)
    val args = createArgsForSpringBoot(connectionJavaParameters, params.argsString)
    
    // For example, the prefix "-Dspring-boot.run.jvmArguments=" followed by the debug agent
    // options and then "-Xmx1g".
    val argsCommandLineArg = params.argsPrefix + args.parametersString

    setProgramParamList(params.argsPrefix, programParametersList, argsCommandLineArg)

    return connection
  }

  // Replaces the first parameter with this prefix, or appends one if none exists, so the property
  // never appears twice. The assignment returns Unit, not null, so the add step runs only when no
  // parameter has the prefix.
  private fun setProgramParamList(argsPrefix: String, programParametersList: ParametersList, argsCommandLineArg: String) {
    programParametersList.list.indexOfFirst {
      it.startsWith(argsPrefix)
    }.takeIf { it != -1 }?.let {
      programParametersList[it] = argsCommandLineArg
    } ?: programParametersList.add(argsCommandLineArg)
  }

  // Debug options from the patched VM parameters come first, and the user's argument string is
  // parsed and added after them.
  private fun createArgsForSpringBoot(parameters: JavaParameters, argsStr: String): ParametersList {
    val args = ParametersList()
    args.addAll(MavenApplicationConfigurationExecutionEnvironmentProvider.patchVmParameters(parameters.vmParametersList))
    args.addParametersString(argsStr)
    return args
  }

  // Requires an exact string match between the project directory and the working directory; a
  // blank path yields null.
  private fun findMavenProject(configuration: MavenRunConfiguration): MavenProject? {
    val workingDirectory: String = configuration.runnerParameters.workingDirPath
    if (workingDirectory.isBlank()) {
      return null
    }

    val projectsManager = MavenProjectsManager.getInstance(configuration.project)
    return projectsManager.projects
        .find { it.directory == workingDirectory }
  }

  private fun findModule(mavenProject: MavenProject, project: Project) = try {
    MavenProjectsManager.getInstance(project).findModule(mavenProject)
  } catch (e: IndexNotReadyException) {
    null
  }

  // From 3.0.0 on the run always forks. Earlier versions take the first non-null of: a program -D
  // property, the plugin's fork element, a Maven property, or a VM -D property.
  // toBooleanStrictOrNull accepts only "true" or "false", so "TRUE" falls through to the version
  // default; version 2.1 with no setting therefore gives false and no connection.
  private fun fork(javaParameters: JavaParameters, module: Module, mavenProject: MavenProject, mavenPlugin: MavenPlugin?): Boolean {
    if (isAtLeastVersion(module, SpringBootVersion.VERSION_3_0_0)) {
      return true
    }

    val forkPropertyName = getForkPropertyName(module)
    val forkStr =
      javaParameters.programParametersList.getPropertyValue(forkPropertyName)
      ?: mavenPlugin?.configurationElement?.getChild("fork")?.value
      ?: mavenProject.properties[forkPropertyName]?.toString()
      ?: javaParameters.vmParametersList.getPropertyValue(forkPropertyName)

    val fork = forkStr?.toBooleanStrictOrNull()
    if (fork != null) {
      return fork
    }

    // Without an explicit setting, fork only on 2.2 and later
    return isAtLeastVersion(module, SpringBootVersion.VERSION_2_2_0)
  }

  // The property names switch to the spring-boot.run prefix from 2.0.0 on.
  private fun getForkPropertyName(module: Module) = if (isAtLeastVersion(module, SpringBootVersion.VERSION_2_0_0)) {
    "spring-boot.run.fork"
  } else {
    "fork"
  }

  private fun getJvmArgsPropertyName(module: Module) = if (isAtLeastVersion(module, SpringBootVersion.VERSION_2_0_0)) {
    "spring-boot.run.jvmArguments"
  } else {
    "run.jvmArguments"
  }
}
