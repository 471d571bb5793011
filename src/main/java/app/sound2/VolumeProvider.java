/*
 * Single-method source of a volume level, read through run.
 */
package app.sound2;

public interface VolumeProvider {
    float run();
}
