package app.upgrade

/**
 * The core script's answer to an initialisation: go to a core script at a URL (timeout in
 * seconds), roll back to the bundled one, use these placements, or fail.
 */
internal sealed class UpgradeResult {
    class Migrate(val url: String, val timeout: Long) : UpgradeResult()
    object Rollback : UpgradeResult()
    class Placements(val placementJson: String) : UpgradeResult()
    object Failure : UpgradeResult()
}
