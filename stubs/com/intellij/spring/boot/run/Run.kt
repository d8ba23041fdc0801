// Stands in for the Spring Boot core's run configurations and its messages.
package com.intellij.spring.boot.run

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.module.Module
import java.io.File
import java.util.ResourceBundle

class SpringBootApplicationRunConfiguration(val name: String, val mainClass: String, val module: Module) : RunProfile

object SpringInitializrRunConfigurationService {
  @JvmStatic fun getInstance() = this

  /**
   * A single list for every project, whereas the host keeps run configurations per project in its
   * run manager.
   */
  val configurations = mutableListOf<SpringBootApplicationRunConfiguration>()

  // One for each accepted @SpringBootApplication class in the module's main sources, once a main class.
  fun createRunConfiguration(module: Module, accept: (String) -> Boolean) {
    for (sources in listOf("src/main/java", "src/main/kotlin")) {
      File(module.dir, sources).walk().filter { it.isFile }.forEach { file ->
        val text = file.readText()
        val name = Regex("@SpringBootApplication\\b[\\s\\S]*?\\b(?:class|object)\\s+(\\w+)").find(text)?.groupValues?.get(1) ?: return@forEach
        val mainClass = Regex("^\\s*package\\s+([\\w.]+)", RegexOption.MULTILINE).find(text)?.let { it.groupValues[1] + "." + name } ?: name
        if (accept(mainClass) && configurations.none { it.module.project == module.project && it.mainClass == mainClass }) {
          configurations += SpringBootApplicationRunConfiguration(name, mainClass, module)
        }
      }
    }
  }
}

object SpringBootRunBundle {
  private val bundle = ResourceBundle.getBundle("messages.SpringBootRunBundle")

  @JvmStatic fun message(key: String): String = bundle.getString(key)
}
