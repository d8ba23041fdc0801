// Stands in for the host's task that runs a run configuration.
package com.intellij.task

import com.intellij.execution.configurations.RunProfile

class ExecuteRunConfigurationTask(val runProfile: RunProfile)
