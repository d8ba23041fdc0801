// Stands in for the host's debugger connection of a Maven run through a script, with the argument the script gets.
package org.jetbrains.idea.maven.execution.run

import com.intellij.execution.configurations.RemoteConnection

class MavenRemoteConnectionWrapper(val remoteConnection: RemoteConnection, val scriptArgument: (String) -> String)
