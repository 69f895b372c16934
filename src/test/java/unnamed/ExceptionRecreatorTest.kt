/*
 * Checks ExceptionRecreator, which is built from a kind number and a constructor and, when invoked
 * on an exception, builds a new one of that constructor's class with the given exception as cause.
 * Kinds 0 to 3 go with constructors taking (String, Throwable), (Throwable), (String) and nothing.
 * Any other kind, or a constructor that does not fit, gives null.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ExceptionRecreatorTest {

    class NoArgException : Exception()

    /**
     * Its constructor already sets a cause, so a later initCause on it throws.
     */
    class CausedException : Exception(Throwable())

    private val e = IllegalStateException("boom")

    @Test
    fun eachKindRebuildsWithMessageAndCause() {
        val cases = listOf(
            Triple(0, RuntimeException::class.java.getConstructor(String::class.java, Throwable::class.java), "boom"),
            Triple(1, RuntimeException::class.java.getConstructor(Throwable::class.java), e.toString()),
            Triple(2, IllegalArgumentException::class.java.getConstructor(String::class.java), "boom"),
            Triple(3, NoArgException::class.java.getConstructor(), null),
        )
        for ((kind, constructor, message) in cases) {
            // The !! fails the test if the result is null.
            val recreated = ExceptionRecreator(kind, constructor)(e)!!
            assertSame(constructor.declaringClass, recreated.javaClass)
            assertEquals(message, recreated.message)
            // Kinds 2 and 3 get no cause from their constructor, yet the cause must still be e.
            assertSame(e, recreated.cause)
        }
    }

    @Test
    fun unknownKindOrUnusableConstructorGivesNull() {
        assertNull(ExceptionRecreator(4, RuntimeException::class.java.getConstructor())(e))
        // kind 0 with a constructor of another shape
        assertNull(ExceptionRecreator(0, RuntimeException::class.java.getConstructor())(e))
        // kind 3 on an exception that already has a cause: initCause throws
        assertNull(ExceptionRecreator(3, CausedException::class.java.getConstructor())(e))
    }
}
