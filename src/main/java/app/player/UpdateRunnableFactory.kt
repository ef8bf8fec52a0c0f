/*
 * Acts as a function object that returns a new UpdateRunnable bound to this player on each call.
 */
package app.player

import com.evnono.player.MusicPlayer

class UpdateRunnableFactory(val player: MusicPlayer) : () -> Runnable {
    override fun invoke(): Runnable {
        return UpdateRunnable(this)
    }
}
