/*
 * Checked exception that carries only a message, with no cause.
 */
package app.mobility;

public final class CollectorException extends Exception
{
  public CollectorException(String message)
  {
    super(message);
  }
}
