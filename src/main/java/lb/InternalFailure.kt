/*
 * Declares an Error that carries only a message.
 */
package lb

public class InternalFailure(message: String): Error(message)
