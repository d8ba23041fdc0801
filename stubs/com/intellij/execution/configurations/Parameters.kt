// Stands in for the host's run parameters and debugger connections.
package com.intellij.execution.configurations

interface RunProfile

class JavaParameters {
  val programParametersList = ParametersList()
  val vmParametersList = ParametersList()
}

class ParametersList {
  val list = mutableListOf<String>()
  // Joined with spaces, a parameter with a space quoted.
  val parametersString get() = list.joinToString(" ") { if (' ' in it) "\"$it\"" else it }

  operator fun get(index: Int) = list[index]

  operator fun set(index: Int, parameter: String) {
    list[index] = parameter
  }

  fun add(parameter: String) = list.add(parameter)

  fun addAll(parameters: List<String>) = list.addAll(parameters)

  // Split on white space, a double-quoted part kept whole.
  fun addParametersString(parameters: String?) {
    Regex("(\"[^\"]*\"|\\S)+").findAll(parameters.orEmpty()).forEach { list += it.value.replace("\"", "") }
  }

  // The value of -Dname=value, or null.
  fun getPropertyValue(name: String) = list.firstOrNull { it.startsWith("-D$name=") }?.substringAfter('=')
}

class RemoteConnection(val host: String, val port: Int)
