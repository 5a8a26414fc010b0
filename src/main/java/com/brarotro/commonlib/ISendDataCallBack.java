package com.brarotro.commonlib;

/**
 * Implemented by the library's caller: Mp3Parse hands it each frame it streams.
 */
public interface ISendDataCallBack {
	// data holds one whole frame, header included; frame is its number, counting from 1.
	void send(byte[] data, int frame);
}
