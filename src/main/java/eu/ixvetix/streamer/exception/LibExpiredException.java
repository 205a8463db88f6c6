/*
 * A checked exception that adds no fields or methods to Exception.
 */
package eu.ixvetix.streamer.exception;

public class LibExpiredException extends Exception {
}
