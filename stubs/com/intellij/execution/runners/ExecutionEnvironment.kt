// Stands in for the host's execution environment of a run.
package com.intellij.execution.runners

class ExecutionEnvironment
