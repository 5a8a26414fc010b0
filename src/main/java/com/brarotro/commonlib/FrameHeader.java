package com.brarotro.commonlib;

/**
 * The fields of one MPEG audio frame header, as Mp3Parse.parseHeader unpacks its 4 bytes.
 */
class FrameHeader {
	int sync;
	int version;
	int layer;
	int protection;
	int bitrateIndex;
	int sampleRateIndex;
	int padding;
	int privateBit;
	int channelMode;
	int modeExtension;
	int copyright;
	int original;
	int emphasis;
}
