package unnamed;

/** Placeholder until the SSH-2 packet layer is written. */
public abstract class Ssh2Transport {
}
