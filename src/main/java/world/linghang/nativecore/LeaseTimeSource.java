/*
 * Callback handed to engine factories; returns a Unix time in milliseconds.
 */
package world.linghang.nativecore;

public interface LeaseTimeSource {
    long upperUnixMillis();
}
