/*
 * Represents a MIDI short message whose status, first and second data bytes live in one int, in
 * bits 0-7, 8-15 and 16-23. Every accessor and setter reads or rewrites that int instead of the
 * superclass byte array. The status byte is checked through getDataLength, which throws
 * InvalidMidiDataException for a status it does not know.
 */
package evraRix.helperClasses;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;

/**
 * A MIDI short message that keeps status and data bytes packed in one int
 */

class FastShortMessage extends ShortMessage{
	private int packedMsg;
	
	public FastShortMessage(int packedMsg) throws InvalidMidiDataException{
		super();
		this.packedMsg=packedMsg;
		// Called only to check the low byte; its result is dropped.
		getDataLength(packedMsg&0xFF);		
	}
	
	public FastShortMessage(ShortMessage msg){
		// Packs the source message without checking its status byte.
		this.packedMsg = msg.getStatus()|(msg.getData1()<<8)|(msg.getData2()<<16);
	}
	
	int getPackedMsg(){
		return packedMsg;
	}

	public byte[] getMessage() {
		int length=0;

		try {
			length = (getDataLength(packedMsg&0xff) + 1);
		} catch (InvalidMidiDataException e) {
		}		
		// An unknown status leaves length at 0, which gives an empty array; note on 0x90 has two
		// data bytes, so three bytes are returned.
		byte[] returnedArray = new byte[length];
		if (length > 0) {
			returnedArray[0] = (byte) (packedMsg&0xff);
			if (length > 1) {
				returnedArray[1] = (byte) ((packedMsg&0xff00)>>8);
				if(length>2){
				returnedArray[2] = (byte) ((packedMsg&0xff0000)>>16);
				}
			}
		}
		return returnedArray;
	}

	public int getLength() {
		try {
			return (getDataLength(packedMsg&0xff) + 1);
		} catch (InvalidMidiDataException e) {
		}
		return 0;
	}

	public void setMessage(int status) throws InvalidMidiDataException {
		int dataLength = getDataLength(status); // check if status byte is OK
		if (dataLength != 0) {
			super.setMessage(status); // superclass reports status bytes that need data
		}
		// Replaces only the status byte and keeps both data bytes.
		packedMsg = (packedMsg&0xffff00)|(status&0xFF);
	}

	public void setMessage(int status, int data1, int data2) throws InvalidMidiDataException {
		getDataLength(status); // check if status byte is OK
		packedMsg = (status&0xff)|((data1&0xff)<<8)|((data2&0xff)<<16);
	}

	public void setMessage(int command, int channel, int data1, int data2) throws InvalidMidiDataException {
		getDataLength(command); // check if command byte is OK
		// Example: command 0x90 with channel 3 yields status 0x93; bits outside each field are
		// masked away.
		packedMsg = ((command&0xf0)|(channel&0xf)|((data1&0xff)<<8)|((data2&0xff)<<16));				
	}

	public int getChannel() {
		return packedMsg&0xf;
	}

	public int getCommand() {
		return packedMsg&0xF0;
	}

	public int getData1() {
		return (packedMsg&0xff00)>>8;
	}

	public int getData2() {
		return (packedMsg&0xff0000)>>16;
	}

	public int getStatus() {
		return packedMsg&0xFF;
	}

	public Object clone() {
		try {
			return new FastShortMessage(packedMsg);
		} catch (InvalidMidiDataException e) {
		}
		return null;
	}	
}
