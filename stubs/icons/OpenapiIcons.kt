// Stands in for the host's icons: a blank one.
package icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object OpenapiIcons {
  @JvmField val RepositoryLibraryLogo: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
}
