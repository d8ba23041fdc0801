// Stands in for the host's dependency editing: writes a dependency into the module's pom.xml and saves it.
package com.intellij.externalSystem

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.idea.maven.dom.MavenDomUtil
import org.jetbrains.idea.maven.project.MavenProjectsManager

/**
 * Writes the dependency straight into the module's pom.xml and saves it, returning silently when
 * the module has no Maven project; getInstance gives one object for every project.
 */
object DependencyModifierService {
  @JvmStatic fun getInstance(project: Project) = this

  fun addDependency(module: Module, dependency: UnifiedDependency) {
    val file = MavenProjectsManager.getInstance(module.project).findProject(module)?.file ?: return
    val model = MavenDomUtil.getMavenDomProjectModel(module.project, file)!!
    val written = model.dependencies.addDependency()
    dependency.coordinates.let {
      written.groupId.stringValue = it.groupId
      written.artifactId.stringValue = it.artifactId
      it.version?.let { version -> written.version.stringValue = version }
    }
    dependency.scope?.let { written.scope.stringValue = it }
    val documents = PsiDocumentManager.getInstance(module.project)
    val document = documents.getDocument(model.file)!!
    documents.doPostponedOperationsAndUnblockDocument(document)
    FileDocumentManager.getInstance().saveDocument(document)
  }
}
