// Stands in for the host's executors (run, debug).
package com.intellij.execution

class Executor(val id: String)
