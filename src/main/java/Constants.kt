/**
 * Compile-time constants shared by the app and inlined at each use.
 */
object Constants {
    // update server address
    const val updateUrl = "https://updates.example"

    // site address
    const val siteUrl = "https://site.example"

    // agent name, empty here
    const val agentName = ""
}
