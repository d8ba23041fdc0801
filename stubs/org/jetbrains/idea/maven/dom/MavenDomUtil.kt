// Stands in for the host's Maven DOM helpers: the pom models of files on disk and their properties.
package org.jetbrains.idea.maven.dom

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import java.io.File
import org.jetbrains.idea.maven.dom.model.MavenDomProfilesModel
import org.jetbrains.idea.maven.dom.model.MavenDomProjectModel
import org.jetbrains.idea.maven.dom.model.MavenDomProperties
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager

object MavenDomUtil {
  // The deepest Maven project whose folder holds the element's file.
  @JvmStatic fun findContainingProject(element: PsiElement): MavenProject? {
    val path = element.containingFile.virtualFile.path
    return MavenProjectsManager.getInstance(element.project).projects
      .filter { path.startsWith(it.directory + File.separator) }.maxByOrNull { it.directory.length }
  }

  /**
   * Never null here, unlike the host, which gives null for a file that is no pom.
   */
  @JvmStatic fun getMavenDomProjectModel(project: Project, file: VirtualFile): MavenDomProjectModel? =
    MavenDomProjectModel(XmlFile(project, file).rootTag)

  @JvmStatic fun getMavenDomProfilesModel(project: Project, file: VirtualFile): MavenDomProfilesModel? =
    MavenDomProfilesModel(XmlFile(project, file).rootTag)
}

object MavenDomProjectProcessorUtils {
  /**
   * Only this pom's own properties; the host also searches its profiles and parent poms.
   */
  @JvmStatic fun searchProperty(name: String, model: MavenDomProjectModel, project: Project) = findProperty(model.properties, name)

  @JvmStatic fun collectProperties(model: MavenDomProjectModel, project: Project): Set<XmlTag> =
    model.properties.xmlTag?.subTags.orEmpty().toSet()

  @JvmStatic fun findProperty(properties: MavenDomProperties, name: String) = properties.xmlTag?.findFirstSubTag(name)
}
