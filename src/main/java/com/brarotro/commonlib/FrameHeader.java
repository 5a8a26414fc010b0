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

	// Made by the parser that reads it; the header keeps only its own fields.
	FrameHeader (Mp3Parse parse) {
	}
}
