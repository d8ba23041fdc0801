// Stands in for the host's Maven run configurations and their debugger connections.
package org.jetbrains.idea.maven.execution

import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.ParametersList
import com.intellij.execution.configurations.RemoteConnection
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.project.Project
import java.net.ServerSocket
import org.jetbrains.idea.maven.execution.run.MavenRemoteConnectionWrapper

class MavenRunnerParameters(val workingDirPath: String, val goals: List<String>)

class MavenRunConfiguration(val project: Project, val runnerParameters: MavenRunnerParameters) : RunProfile

abstract class MavenRemoteConnectionCreator {
  abstract fun createRemoteConnectionForScript(runConfiguration: MavenRunConfiguration): MavenRemoteConnectionWrapper?

  abstract fun createRemoteConnection(javaParameters: JavaParameters, runConfiguration: MavenRunConfiguration): RemoteConnection?

  // The debugger listens on a free local port, and the debug agent option goes into the given VM parameters.
  protected fun createConnection(project: Project, parameters: JavaParameters): RemoteConnection {
    val port = ServerSocket(0).use { it.localPort }
    parameters.vmParametersList.add("-agentlib:jdwp=transport=dt_socket,server=n,suspend=y,address=localhost:$port")
    return RemoteConnection("localhost", port)
  }
}

object MavenApplicationConfigurationExecutionEnvironmentProvider {
  fun patchVmParameters(vmParameters: ParametersList): List<String> = vmParameters.list.toList()
}
