package unnamed;

/**
 * RDP5 order processor specific duties
 *                
 */
public final class Rdp5OrderProcessor extends OrderLayer {

	public Rdp5OrderProcessor(ChannelList list) {
		super(list);
	}

    /**
    *
    * @param  packet socket input stream
    * @param  compressed whether the orders have to be decompressed first
    * @throws ConnectionException underlying comms error
	 * @throws CryptoException encryption error
	 * @throws ConnectionClosedException connection error
    */
    public final void processOrders(PacketBuffer packet, boolean compressed)
		throws ConnectionException, CryptoException, ConnectionClosedException {
			
		// Always passes the non-secondary form, so a 7-byte header is skipped when compressed is set.
		processOrdersInternal(packet, compressed, false);
    }

    /**
     *
     * @param  packet socket input stream
     * @param  compressed whether the orders have to be decompressed first
     * @param  secondary selects the size of the header to skip
     * @throws ConnectionException underlying comms error
	 * @throws CryptoException encryption error
	 * @throws ConnectionClosedException connection error
     */
    private void processOrdersInternal(PacketBuffer packet, boolean compressed, boolean secondary)
		throws ConnectionException, CryptoException, ConnectionClosedException {

        int updateCode = 0;
        int size;
        Log.debug("Processing RDP 5 order");

        if(compressed) {
          packet.incrementPosition(secondary ? 6 : 7); //skip the header bytes
        }

        int offset = packet.position;

        if (compressed) { //decompress the order
           byte[] data = new byte[packet.size - offset];
           packet.copyToByteArray(data, 0, offset, data.length);
           decompressor.decompress(data);
        }

        // Each order is an opcode byte, a 16-bit length, and then the body.
        while (packet.position < packet.end) {

            updateCode = packet.get8();

			size = packet.getLittleEndian16();

            // This is the end of the order's body. Position is reset to it after the switch, so
            // unhandled opcodes, the ignored types 3 and 6, and handlers that read less or more
            // all leave the next order aligned.
            offset = packet.position + size;

            Log.debug("RDP5: type = "+updateCode);

            switch(updateCode) {
                case 0:
                    int orderCount = packet.getLittleEndian16();
                    handler.handleOrder(packet, offset, orderCount);
					break;
                case 1:
                    // Two bytes of the body are skipped before these handlers read.
                    packet.incrementPosition(2);
                    super.processBitmapUpdate(packet);
					break;
                case 2:
                    packet.incrementPosition(2);
                    super.processPaletteUpdate(packet);				
					break;
                case 3:                    
                case 6:
                    break;
                case 5:
                    super.processNullPointer();
                    break;
                case 9:
                    super.processColorPointer(packet);
					break;
                case 10:
                    super.processCachedPointer(packet);
                    break;

                default:                    
					Log.debug("Unimplemented RDP5 opcode "+updateCode);
			}

            packet.setPosition(offset);
        }
    }

}
