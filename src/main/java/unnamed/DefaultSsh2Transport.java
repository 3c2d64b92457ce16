package unnamed;

/** Placeholder until the SSH-2 packet layer is written. */
public final class DefaultSsh2Transport extends Ssh2Transport {
}
