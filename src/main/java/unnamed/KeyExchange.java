/*
 * Computes a DSA-style signature. init picks the key and random source, and process turns a digest
 * into r = third^k mod first mod second and s = k^-1 (digest + connection*r) mod second, with a
 * fresh k for each call. process casts to ConnectionTask, so it needs init with forSigning true.
 */
package unnamed;

public final class KeyExchange {

    public FlaggedOption keyParams;
    public RandomSource random;

    public final void init(boolean forSigning, KeyTuple parameters) {
        if (forSigning) {
            // A CacheHolder supplies its own random source and wraps the key in delegate.
            if (parameters instanceof CacheHolder) {
                CacheHolder holder = (CacheHolder) parameters;
                this.random = holder.getCache();
                this.keyParams = (ConnectionTask) holder.delegate;
            } else {
                this.random = new RandomSource();
                this.keyParams = (ConnectionTask) parameters;
            }
        } else {
            this.keyParams = (PublicKeyParams) parameters;
        }
    }

    // Returns the pair {r, s} for the given message digest
    public final BigNumber[] process(byte[] data) {
        BigNumber message = new BigNumber(1, data);
        CompositeKey key = this.keyParams.handler;
        int bitLength = key.second.bitLength();
        BigNumber k;
        // Draws candidates of second's bit length until one is below second.
        while ((k = new BigNumber(bitLength, this.random)).compareTo(key.second) >= 0) {
        }
        BigNumber r = key.third.modPow(k, key.first).mod(key.second);
        BigNumber s = k.modInverse(key.second).multiply(message.add(((ConnectionTask) this.keyParams).connection.multiply(r))).mod(key.second);
        BigNumber[] result = new BigNumber[2];
        result[0] = r;
        result[1] = s;
        return result;
    }
}
