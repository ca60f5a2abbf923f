/*
 * All listeners sit in one process-wide copy-on-write list. Posting therefore walks a snapshot,
 * and a listener may unregister during dispatch.
 */
package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/** Hands each posted event to the listeners registered for its class. */
object EventDispatcher {
    private val listeners = CopyOnWriteArrayList<Pair<Class<*>, (Any) -> Unit>>()

    @JvmStatic
    fun <T : Any> register(type: Class<T>, listener: (T) -> Unit): (Any) -> Unit {
        @Suppress("UNCHECKED_CAST")
        val entry = listener as (Any) -> Unit
        listeners.add(type to entry)
        return entry
    }

    @JvmStatic
    fun unregister(listener: (Any) -> Unit) {
        // Matching is by identity, and one call removes every registration of that same reference.
        listeners.removeAll { it.second === listener }
    }

    @JvmStatic
    fun post(event: Any) {
        for ((type, listener) in listeners) {
            // Listeners of a supertype also receive subclass events, in registration order.
            if (type.isInstance(event)) listener(event)
        }
    }
}
