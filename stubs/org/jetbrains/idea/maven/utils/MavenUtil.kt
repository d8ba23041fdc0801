// Stands in for the host's Maven file helpers.
package org.jetbrains.idea.maven.utils

import com.intellij.openapi.vfs.VirtualFile
import java.io.File

object MavenUtil {
  // The profiles.xml beside the pom, if there is one.
  @JvmStatic fun findProfilesXmlFile(pom: VirtualFile) =
    File(File(pom.path).parent, "profiles.xml").takeIf { it.isFile }?.let { VirtualFile(it.path) }
}
