/*
 * One shared INSTANCE hands out a new SoundChannel on each call, every one bound to the player
 * passed in.
 */
package rs.lib.mp.sound;

/** Makes sound channels on a player. */
public final class SoundChannelFactory {
    public static final SoundChannelFactory INSTANCE = new SoundChannelFactory();

    private SoundChannelFactory() {
    }

    public SoundChannel create(SoundPlayer player) {
        return new SoundChannel(player);
    }
}
