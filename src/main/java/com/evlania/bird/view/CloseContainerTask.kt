/*
 * A Runnable that starts BirdEdgeView's container collapse animation.
 */
package com.evlania.bird.view

class CloseContainerTask(private val view: BirdEdgeView): Runnable {
    override fun run() {
        view.closeContainerAnim.start()
    }
}
