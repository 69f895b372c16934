package unnamed

import java.lang.reflect.Constructor

/**
 * Recreates a throwable through a reflected constructor. [kind] picks the argument shape:
 * 0 = (message, cause), 1 = (cause), 2 = (message) plus initCause, 3 = () plus initCause.
 * Returns null when the constructor cannot be used.
 */
class ExceptionRecreator(
    val kind: Int,
    private val constructor: Any,
) : (Throwable) -> Throwable? {

    /**
     * Lets newInstance(...)(e) attach e as the cause. initCause throws if the new instance already
     * has a cause, and that failure becomes null.
     */
    private operator fun <E : Throwable> E.invoke(cause: Throwable): Throwable = apply { initCause(cause) }

    /**
     * Any failure, including an unknown kind, comes back as null.
     */
    override fun invoke(e: Throwable): Throwable? = runCatching {
        when (kind) {
            0 -> (constructor as Constructor<Throwable>)
                .newInstance(e.message, e)

            1 -> (constructor as Constructor<Throwable>)
                .newInstance(e)

            2 -> (constructor as Constructor<Throwable>)
                .newInstance(e.message)(e)

            3 -> (constructor as Constructor<Throwable>)
                .newInstance()(e)

            else -> throw NullPointerException()
        }
    }.getOrNull()
}
