package com.solrelio.wrapped.weblink.core.commandhandling;

//Weblink command that can be send over connection
//(command is received from the WebSocket point of view).
public class KeyboardCommand extends Command {

	//Creates new instance of the command.
	public KeyboardCommand(short key, int buttonState) {
		// 6-byte payload: a 2-byte key at offset 8, then a 4-byte button state at offset 10.
		super((short)0x11, 6);
		if (isValid()) {
			buffer.setShort(Command.headerSize, key);
			buffer.setInt(Command.headerSize + 2, buttonState);
		}
	}
}
