// Stands in for the host's extension point for runs whose build and run are delegated to Maven.
package org.jetbrains.idea.maven.execution.build

import com.intellij.execution.Executor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.intellij.task.ExecuteRunConfigurationTask

interface MavenExecutionEnvironmentProvider {
  fun isApplicable(task: ExecuteRunConfigurationTask): Boolean

  fun createExecutionEnvironment(project: Project, task: ExecuteRunConfigurationTask, executor: Executor?): ExecutionEnvironment?
}
