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
    * @param  update bselect update type
    * @throws ConnectionException underlying comms error
	 * @throws CryptoException encryption error
	 * @throws ConnectionClosedException connection error
    */
    public final void processOrders(PacketBuffer packet, boolean update)
		throws ConnectionException, CryptoException, ConnectionClosedException {
			
		// Always passes the non-secondary form, so a 7-byte header is skipped when update is set.
		processOrdersInternal(packet, update, false);
    }

    /**
     *
     * @param  packet socket input stream
     * @param  update whether the orders have to be decompressed first
     * @param  secondary selects the size of the header to skip
     * @throws ConnectionException underlying comms error
	 * @throws CryptoException encryption error
	 * @throws ConnectionClosedException connection error
     */
    private void processOrdersInternal(PacketBuffer packet, boolean update, boolean secondary)
		throws ConnectionException, CryptoException, ConnectionClosedException {

        int drawOpcode = 0;
        int offsetTrigger;
        Log.debug("Processing RDP 5 order");

        if(update) {
          packet.incrementPosition(secondary ? 6 : 7); //skip the header bytes
        }

        int offset = packet.position;

        if (update) { //decompress the order
           byte[] data = new byte[packet.size - offset];
           packet.copyToByteArray(data, 0, offset, data.length);
           decompressor.decompress(data);
        }

        // Each order is an opcode byte, a 16-bit length, and then the body.
        while (packet.position < packet.end) {

            drawOpcode = packet.get8();

			offsetTrigger = packet.getLittleEndian16();

            // This is the end of the order's body. Position is reset to it after the switch, so
            // unhandled opcodes, the ignored types 3 and 6, and handlers that read less or more
            // all leave the next order aligned.
            offset = packet.position + offsetTrigger;

            Log.debug("RDP5: type = "+drawOpcode);

            switch(drawOpcode) {
                case 0:
                    int fieldFlags = packet.getLittleEndian16();
                    handler.handleOrder(packet, offset, fieldFlags);
					break;
                case 1:
                    // Two bytes of the body are skipped before these handlers read.
                    packet.incrementPosition(2);
                    super.processCmdOrder(packet);
					break;
                case 2:
                    packet.incrementPosition(2);
                    super.processRawOrder(packet);				
					break;
                case 3:                    
                case 6:
                    break;
                case 5:
                    super.processPersistentOrder();
                    break;
                case 9:
                    super.processThreeOrder(packet);
					break;
                case 10:
                    super.processThreeColorOrder(packet);
                    break;

                default:                    
					Log.debug("Unimplemented RDP5 opcode "+drawOpcode);
			}

            packet.setPosition(offset);
        }
    }

}
