/*
 * Accepts Maven run-configuration tasks whose profile is a Spring Boot application run
 * configuration, without building an environment for them.
 */
package com.intellij.spring.boot.maven.shared.run

import com.intellij.execution.Executor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration
import com.intellij.task.ExecuteRunConfigurationTask
import org.jetbrains.idea.maven.execution.build.MavenExecutionEnvironmentProvider

class SpringBootMavenExecutionEnvironmentProvider : MavenExecutionEnvironmentProvider {
  override fun isApplicable(task: ExecuteRunConfigurationTask): Boolean {
    return task.runProfile is SpringBootApplicationRunConfiguration
 }

  /**
   * Returns null for every task, including those accepted by isApplicable.
   */
  override fun createExecutionEnvironment(project: Project, task: ExecuteRunConfigurationTask, executor: Executor?): ExecutionEnvironment? {
    return null
  }
}
