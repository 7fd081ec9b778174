/*
 * A Runnable that starts BirdEdgeView's headphone collapse animation.
 */
package com.evlania.bird.view

class CloseHeadPhoneTask(private val view: BirdEdgeView): Runnable {
    override fun run() {
        view.closeHeadPhoneAnim.start()
    }
}
