// Stand-in for Anko (not served by any registry): doAsync runs the block on a background thread.
package org.jetbrains.anko

import kotlin.concurrent.thread

/**
 * Returns a Thread, where Anko returns a Future.
 */
fun <T> T.doAsync(task: T.() -> Unit): Thread = thread(isDaemon = true) { task() }
