/*
 * Unchecked exception thrown by VectorQueue pop and peek when empty.
 */
package util.worker;

public class QueueEmptyException extends RuntimeException
{
}
