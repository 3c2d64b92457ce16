package unnamed;

public final class CompositeKey implements KeyTuple {
	
	/** 
	 * Key components 
	 */
	public Bitmap first, second, third;
	
	/** 
	 * Create a new Key from three elements
	 * @param   first first element
	 * @param   second second element
	 * @param   third third element
	 */
	public CompositeKey(Bitmap first, Bitmap second, Bitmap third) {
		this.third = third;
		this.first = first;
		this.second = second;		
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public final boolean equals(Object other) 
	{
		if(!(other instanceof CompositeKey)) {
			return false;
		}
		
		CompositeKey key = (CompositeKey) other;
        
		if(key.first.equals(first) && key.second.equals(second)
			&& key.third.equals(third)) {
			return true;
		}
		
		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public final int hashCode() {
		// XOR ignores order, so permuted keys share a hash, but equals still tells them apart. All
		// three components must be non-null here and in equals.
		return first.hashCode() ^ second.hashCode() ^ third.hashCode();
	}	
}
