/*
 * Refreshes the progress of the factory's player each time it runs.
 */
package app.player

class UpdateRunnable(
    private val owner: UpdateRunnableFactory
) :
    Runnable {
    override fun run() {
        owner.player.updateProgress()
    }
}
