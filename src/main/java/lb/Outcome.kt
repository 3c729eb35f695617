package lb

import java.io.Serializable

/**
 * Holds either a successful value of type [T] or a [Failure] wrapping a [Throwable].
 */
@JvmInline
public value class Outcome<out T>
/**
 * One field holds either the success value itself or a Failure marker; no separate flag is kept,
 * so success or failure is read from the type of value.
 */
@PublishedApi
internal constructor(
    @PublishedApi
    internal val value: Any?
) : Serializable {

    /**
     * Returns `true` if this instance represents successful outcome.
     * In this case [isFailure] returns `false`.
     */
    public val isSuccess: Boolean get() = value !is Failure

    /**
     * Returns `true` if this instance represents failed outcome.
     * In this case [isSuccess] returns `false`.
     */
    public val isFailure: Boolean get() = value is Failure

    /**
     * Returns the encapsulated [Throwable] exception if this instance represents [failure][isFailure] or `null` if it is [success][isSuccess].
     */
    public fun exceptionOrNull(): Throwable? =
        when (value) {
            is Failure -> value.exception
            else -> null
        }

    /**
     * Declared empty so extension functions can be added on Outcome.Companion.
     */
    public companion object

    /**
     * Holds the exception of a failed outcome.
     */
    internal class Failure(
        @JvmField
        public val exception: Throwable
    ) : Serializable {
        /**
         * Two failures are equal only when their exceptions are equal, so this follows the
         * exception's own equals.
         */
        public override fun equals(other: Any?): Boolean =
            other is Failure && exception == other.exception

        public override fun hashCode(): Int =
            exception.hashCode()

        public override fun toString(): String =
            "Failure($exception)"
    }
}
