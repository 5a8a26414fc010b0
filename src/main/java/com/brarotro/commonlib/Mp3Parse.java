/*
 * Reads MPEG audio files frame by frame: each 4-byte header is decoded and the frame length
 * computed from it, and whole frames are then either pushed to a callback or pulled one at a time
 * through readNextFrame. readFileInfo must succeed first, since it fills frameOffset, frameSize,
 * frames, duration, frameDuration, filePath and hasId3v1, and sendFrames and openAndSeek return -1
 * while any of these is unset. In push mode the loop sends a frame and then blocks on a
 * ConditionVariable; Pause closes it, and Resume or SetStopFlag opens it. SeekTo posts a target
 * that the push loop picks up on its next turn. Failures come back as negative codes, such as -2
 * for an unusable file, -4 for a short read, -5 when stopped and -6 for a VBR file.
 */
package com.brarotro.commonlib;

import android.os.ConditionVariable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Mp3Parse {
	/**
	 * Receives each frame's bytes, header included, and its 1-based frame number; when null, the
	 * push loops still read frames but neither send nor block.
	 */
	ISendDataCallBack callback;
	/**
	 * Checked by every scan loop; once true, findFrameOffset returns -5 and the push loops end.
	 */
	boolean stopped = false;

	String filePath = "";

	// 当前文件信息
	int frameSize = 0;
	int frameOffset = 0;
	/**
	 * Frame count; when an Info tag was present, this includes one extra frame.
	 */
	int frames = 0;
	/**
	 * Whole seconds, truncated.
	 */
	int duration = 0;
	/**
	 * Milliseconds per frame.
	 */
	float frameDuration = 0;
	boolean vbr = false;
	/**
	 * When true, the last 128 bytes are left out of the length limit in sendFrames and
	 * openAndSeek.
	 */
	boolean hasId3v1 = false;

	// 定位信号
	volatile boolean seekRequested = false;
	/**
	 * 1-based frame; sendFrames turns values of 0 or less into 1 when it applies them.
	 */
	int seekTarget = -1;

	// 逐帧读取时打开的文件
	RandomAccessFile file = null;
	/**
	 * End of the audio data for pull mode, with any ID3v1 tag left out.
	 */
	long fileLength = 0;
	/**
	 * Why readNextFrame last returned null: 0 at the end of data, -4 short read, -9 invalid
	 * header, -7 exception.
	 */
	int reason = 0;

	/**
	 * Accepts 0..frames and silently ignores anything else; only the sendFrames loop reads the
	 * request, while pull mode uses parseSeektoFrame.
	 */
	public void SeekTo(int frame) {
		if (frame >= 0 && frame <= frames) {
			// The target is written before the volatile flag, so a thread that sees the flag sees it.
			seekTarget = frame;
			seekRequested = true;
		}
	}

	//通知后台线程停止解析
	public void SetStopFlag (boolean stopFlag) {
		// The flag is set before the condition is opened, so a push loop woken from block()
		// already sees stopped; nulling condition makes the next scan create a fresh, open one.
		setStopped(stopFlag);
		try {
			if (null != condition) {
				condition.open();
				condition = null;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	//在线程内部使用，打开文件等待快速定位
	public int parseOpen (int seekto) {
		return openAndSeek(seekto);
	}

	public void parseClose () {
		closeFile();
	}

	public int parseSeektoFrame (int frame) {
		return seekFrame(frame);
	}

	/**
	 * Pull mode: after parseOpen or parseSeektoFrame, each call returns one whole frame; null
	 * means either the end or a failure, told apart by parseGetReason.
	 */
	public byte[] parseGetNextFrame () {
		return readNextFrame();
	}

	public int parseGetReason() {
		return getReason();
	}

	//在线程内部使用，打开文件并开始解析
	public int parseMp3File (String filepath) {
		return scanFile(filepath);
	}

	//在线程内部使用，打开文件并开始定位解析
	public int parseMp3FileSeek (int frame) {
		return sendFrames(frame);
	}

	//获得文件信息
	public int parseMp3FileInfo (String filepath) {
		return readFileInfo(filepath);
	}

	public int getFrames() {
		return frames;
	}

	public int getDuration() {
		return duration;
	}

	public boolean isVbr() {
		return vbr;
	}

	public float getFrameDuration() {
		return frameDuration;
	}

	public int getframe_size() {
		return frameSize;
	}

	public float getframe_offset() {
		return frameOffset;
	}

	public Mp3Parse (ISendDataCallBack send) {
		callback = send;
	}

	/**
	 * Closes the condition so the push loop blocks after its next send; does nothing before a scan
	 * has created the condition.
	 */
	public void Pause() {
		closeCondition();
	}

	public void Resume() {
		openCondition();
	}

	/**
	 * Created in the open state by sendFrames or scanFile when it is null; the push loops block on
	 * it after each sent frame.
	 */
	ConditionVariable condition = null;

	//停止标志
	void setStopped (boolean stopped) {
		this.stopped = stopped;
	}

	//关闭锁
	void closeCondition () {
		try {
			if (condition != null) {
				condition.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	//开启锁
	void openCondition () {
		try {
			if (condition != null) {
				condition.open();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Pushes frames from the given 1-based frame to the end of the audio data. Returns 0 at the
	 * end or on stop, -1 when file info is missing or a header is invalid, -4 on a short read, -8
	 * when the frame is not found, and -7 on an exception. The finally block closes input on every
	 * path.
	 */
	int sendFrames (int frame) {
		if (frameSize <= 0 || duration <= 0 || frames <= 0 || frameDuration <= 0 || !new File(filePath).exists())
			return -1;

		// Created already open so the first block() passes straight through.
		if (null == condition) {
			condition = new ConditionVariable();
			condition.open();
		}

		RandomAccessFile input = null;
		long length = 0;
		int currentOffset = 0;
		int currentLength = 0;
		int currentFrame = 1;
		FrameHeader header = null;

		try {
			length = new File(filePath).length();
			input = new RandomAccessFile(filePath, "r");

			if (hasId3v1) {
				length -= 128;
			}

			currentOffset = frameOffset;

			// Frames 0 and 1 start at frameOffset; any later frame is found by walking headers
			// with findFrameOffset.
			if (frame > 1) {
				currentFrame = frame;
				currentOffset = findFrameOffset(input, length, frame);
			}

			if (0 > currentOffset) {
				return -8;
			}
			input.seek(currentOffset);

			byte[] buff = null;
			int bytesRead = 0;
			while (!stopped) {
				if (seekRequested) {
					// The flag is cleared before the seek is applied, so a SeekTo that arrives
					// during findFrameOffset is kept for the next turn.
					seekRequested = false;
					if (seekTarget <= 0) {
						seekTarget = 1;
					}
					currentOffset = findFrameOffset(input, length, seekTarget);
					if (0 > currentOffset)
						return -8;
					input.seek(currentOffset);
					currentFrame = seekTarget;
				}
				buff = new byte[4];
				bytesRead = input.read(buff);

				if (4 != bytesRead) {
					if (null != input) {
						input.close();
						input = null;
					}
					return -4;
				}

				header = parseHeader(buff);
				if (!isValidHeader(header)) {
					return -1;
				}
				// Steps back over the 4 header bytes so that buff starts with the header.
				input.seek(input.getFilePointer() - 4);
				currentLength = (int) frameLength(header);
				buff = new byte[currentLength];
				bytesRead = input.read(buff);

				if (currentLength != bytesRead) {
					if (null != input) {
						input.close();
						input = null;
					}
					return -4;
				}
				if (null != callback) {
					callback.send(buff, currentFrame);

					try {
						// Returns at once while the condition is open; after Pause it waits until
						// Resume or SetStopFlag opens it.
						condition.block();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (stopped) {
						return 0;
					}
				}
				// Stops once the pointer reaches the audio end; e.g. with length 1000, a frame
				// ending at byte 1000 is sent and then 0 is returned.
				if ((int)input.getFilePointer() >= length) {
					return 0;
				}
				currentFrame++;
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -7;
		} finally {
			if (null != input) {
				try {
					input.close();
				}catch(IOException e1){
					e1.printStackTrace();
				}
			}
		}
	}

	//打开文件并定位
	int openAndSeek(int frame) {
		if (frameSize <= 0 || duration <= 0 || frames <= 0 || frameDuration <= 0 || !new File(filePath).exists())
			return -1;

		closeFile();

		long currentOffset = 0;

		try {
			fileLength = new File(filePath).length();
			file = new RandomAccessFile(filePath, "r");

			if (hasId3v1) {
				fileLength -= 128;
			}

			currentOffset = frameOffset;

			if (frame > 1) {
				currentOffset = findFrameOffset(file, fileLength, frame);
			}

			if (0 > currentOffset) {
				closeFile();
				return -8;
			}
			file.seek(currentOffset);
		} catch (Exception e) {
			e.printStackTrace();
			closeFile();
			return -7;
		}
		return 0;
	}

	void closeFile() {
		try {
			if (null != file) {
				file.close();
				// Nulling file makes readNextFrame return null and seekFrame return -10 until the
				// next openAndSeek.
				file = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns -10 when no file is open; on any failure the file is closed, so later reads return
	 * null.
	 */
	int seekFrame (int frame) {
		if (null == file) {
			return -10;
		}

		long currentOffset = 0;

		try {
			currentOffset = frameOffset;
			if (frame > 1) {
				currentOffset = findFrameOffset(file, fileLength, frame);
			}
			if (0 > currentOffset) {
				closeFile();
				return -8;
			}
			file.seek(currentOffset);
		} catch (Exception e) {
			e.printStackTrace();
			closeFile();
			return -7;
		}
		return 0;
	}

	/**
	 * On success reason keeps its previous value; it is set only on the null paths.
	 */
	byte[] readNextFrame() {
		try {
			if (null == file) {
				return null;
			}
			if ((int)file.getFilePointer() >= fileLength) {
				reason = 0;
				closeFile();
				return null;
			}

			byte buff[] = null;
			int bytesRead = 0;
			int currentLength = 0;

			FrameHeader header = null;
			buff = new byte[4];
			bytesRead = file.read(buff);

			if (4 != bytesRead) {
				reason = -4;
				closeFile();
				return null ;
			}

			header = parseHeader(buff);
			if (!isValidHeader(header)) {
				reason = -9;
				closeFile();
				return null ;
			}
			currentLength = (int) frameLength(header);
			// Rewinds to the header so the returned frame includes it.
			file.seek(file.getFilePointer() - 4);
			buff = new byte[currentLength];
			bytesRead = file.read(buff);

			if (currentLength != bytesRead) {
				reason = -4;
				closeFile();
				return null ;
			}
			return buff;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception.
		closeFile();
		reason = -7;
		return null;
	}
		
	int getReason () {
		return reason;
	}

	/**
	 * Walks headers from frameOffset, counting frames, and returns the byte offset of the
	 * requested 1-based frame, leaving input positioned there. For example, with frame 3 the first
	 * two headers are counted and skipped, and the third is returned. Frame 1 or less yields the
	 * first header's offset. Returns -4 on a short read, -8 when frameSize bytes from a header
	 * would pass length, -7 on an exception, and -1 when an invalid header comes before the
	 * target.
	 */
	int findFrameOffset (RandomAccessFile input, long length, int frame) {
		Exception exception = null;
		int lastFound = -1;
		FrameHeader header = null;
		int currentLength = 0;
		int bytesRead = 0;
		byte[] buff = null;
		int currentFrame = 0;

		try {
			input.seek(frameOffset);

			while (!stopped) {
				buff = new byte[4];
				bytesRead = input.read(buff);

				if (4 != bytesRead) {
					return -4;
				}

				header = parseHeader(buff);
				if (!isValidHeader(header)) {
					break;
				}

				if (length < input.getFilePointer() - 4 + frameSize) {
					return -8;
				}

				currentLength = (int) frameLength(header);
				currentFrame++;
				if (currentFrame >= frame) {
					lastFound = (int)(input.getFilePointer() - 4);
					input.seek(input.getFilePointer() - 4);
					break;
				} else {
					// The 4 header bytes have already been read, so only the rest of the frame is
					// skipped.
					input.skipBytes (currentLength - 4);
				}
			}
		} catch (Exception e) {
			exception = e;
		}

		if (null != exception) {
			exception.printStackTrace();
			return -7;
		}

		// Stopping takes precedence even when the frame was found.
		if (stopped) {
			return -5;
		}

		return lastFound;
	}

	/**
	 * Push mode driven directly by a path: finds the first frame, refuses Xing or VBRI files with
	 * -6, and then sends every frame to the end. Returns 0 at the end or on stop within the send
	 * loop, and -5 when stopped during the sync search.
	 */
	int scanFile (String filename) {
		boolean foundSync = false;
		FrameHeader header = null;
		int currentLength = 0;
		int bytesRead = 0;
		byte[] buff = null;
		RandomAccessFile input = null;
		long length = 0;

		if (null == condition) {
			condition = new ConditionVariable();
			condition.open();
		}

		try {
			File file = new File(filename);
			if (!file.exists()) {
				return -3;
			}
			length = file.length();

			int id3v2Size = 0;
			int currentFrame = 0;
			int currentOffset = 0;

			input = new RandomAccessFile(filename, "r");
			// Files of 128 bytes or less are rejected before the tag check reads the last 128
			// bytes.
			if (length <= 128) {
				if (null != input) {
					input.close();
					input = null;
				}
				return -2;
			}

			// ID3v1 标签位于文件末尾 128 字节
			input.seek(length - 128);
			buff = new byte[4];
			bytesRead = input.read(buff);

			// Only the first three bytes are compared.
			if (buff[0] == 'T' && buff[1] == 'A' && buff[2] == 'G') {
				length -= 128;
			}

			input.seek(0);
			buff = new byte[4];
			bytesRead = input.read(buff);

			// The ID3v2 size lives in bytes 6-9: 4 bytes have been read, and 2 more are skipped.
			if (buff[0] == 'I' && buff[1] == 'D' && buff[2] == '3') {
				input.skipBytes (2);
				buff = new byte[4];
				bytesRead = input.read(buff);
				id3v2Size = 0;
				// Synchsafe size with 7 bits per byte, plus the 10-byte header; e.g. bytes 00 00
				// 02 01 give 2*128+1+10 = 267, the offset just past the tag.
				id3v2Size += (buff[0] & 0x7F) * 2097152;
				id3v2Size += (buff[1] & 0x7F) * 16384;
				id3v2Size += (buff[2] & 0x7F) * 128;
				id3v2Size += (buff[3] & 0x7F);
				id3v2Size += 10;

				if (id3v2Size > length) {
					if (null != input) {
						input.close();
						input = null;
					}
					return -2;
				}
				input.seek(id3v2Size);
				buff = new byte[4];
				bytesRead = input.read(buff);

				header = parseHeader(buff);
				// When no valid header follows the tag, the sync search continues from just after
				// those 4 bytes.
				foundSync = isValidHeader(header);
			} else {
				input.seek(0);
			}

			while (!foundSync) {
				if (stopped) {
					break;
				}
				buff = new byte[4];
				bytesRead = input.read(buff);

				if (4 != bytesRead) {
					if (null != input) {
						input.close();
						input = null;
					}
					return -4;
				}

				header = parseHeader(buff);
				if (!isValidHeader(header)) {
					// Stepping back 3 moves the 4-byte window forward by one byte.
					input.seek(input.getFilePointer() - 3);
				} else {
					foundSync = true;
				}
				// Ends the search when fewer than 4 bytes remain before the audio end.
				if ((int)input.getFilePointer() + 4 > length) {
					break;
				}
			}

			if (stopped) {
				if (null != input) {
					input.close();
					input = null;
				}
				return -5;
			}

			if (!foundSync) {
				if (null != input) {
					input.close();
					input = null;
				}
				return -2;
			}

			currentOffset = (int)input.getFilePointer() - 4;
			currentLength = (int) frameLength(header);

			// A Xing, VBRI or Info tag sits right after the side information: 32 bytes for MPEG 1
			// stereo and 17 for mono, 17 for MPEG 2 and 2.5 stereo and 9 for mono. The 4 header bytes are
			// already consumed here.
			if (3 == header.version) {
				if (3 == header.channelMode) {
					input.skipBytes(17);
				} else {
					input.skipBytes(32);
				}
			} else if (2 == header.version || 0 == header.version) {
				if (3 == header.channelMode) {
					input.skipBytes(9);
				} else {
					input.skipBytes(17);
				}
			}

			buff = new byte[4];
			bytesRead = input.read(buff);

			// Xing 或 VBRI 头表示 VBR 文件，不支持
			if ((buff[0] == 'X' && buff[1] == 'i' && buff[2] == 'n' && buff[3] == 'g') ||
				(buff[0] == 'V' && buff[1] == 'B' && buff[2] == 'R' && buff[3] == 'I')) {
				if (null != input) {
					input.close();
					input = null;
				}
				return -6;
			}

			// 发送第一帧
			currentFrame = 1;
			buff = new byte[currentLength];
			// Seeks back to the frame start because the pointer has moved past the side
			// information.
			input.seek(currentOffset);
			bytesRead = input.read(buff);

			if (currentLength != bytesRead) {
				if (null != input) {
					input.close();
					input = null;
				}
				return -4;
			}
			// The first frame is sent without blocking on the condition.
			if (null != callback)
				callback.send(buff, currentFrame);

			currentFrame++;

			while (!stopped) {
				buff = new byte[4];
				bytesRead = input.read(buff);
				if (4 != bytesRead) {
					if (null != input) {
						input.close();
						input = null;
					}
					return -4;
				}
				header = parseHeader(buff);
				// A mid-stream invalid header ends the scan with -9; there is no resync.
				if (!isValidHeader(header)) {
					if (null != input) {
						input.close();
						input = null;
					}
					return -9;
				}

				currentLength = (int) frameLength(header);
				input.seek(input.getFilePointer() - 4);
				buff = new byte[currentLength];
				bytesRead = input.read(buff);

				if (currentLength != bytesRead) {
					if (null != input) {
						input.close();
						input = null;
					}
					return -4;
				}
				if (null != callback) {
					callback.send(buff, currentFrame);

					try {
						condition.block();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (stopped) {
						break;
					}
				}

				if ((int)input.getFilePointer() >= length) {
					break;
				}

				currentFrame++;
			}
			if (null != input) {
				input.close();
				input = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (null != input) {
				try {
					input.close();
				}catch(IOException e1){
					e1.printStackTrace();
				}
				input = null;
			}
			return -7;
		}
		return 0;
	}

	/**
	 * Sets frames, duration, frameDuration, frameOffset, frameSize and filePath, which the other
	 * parse calls need. Only Layer III files without Xing/VBRI succeed. hasId3v1 is set here for
	 * each file.
	 */
	int readFileInfo (String filename) {
		RandomAccessFile input = null;
		boolean foundInfo = false;
		boolean foundSync = false;
		FrameHeader header = null;
		int currentLength = 0;
		int bytesRead = 0;
		byte[] buff = null;
		int sync = 0;
		int totalFrames = 0;
		long length = 0;

		try {
			File file = new File(filename);
			if (!file.exists()) {
				return -3;
			}
			length = file.length();
			int id3v2Size = 0;
			int currentOffset = 0;

			input = new RandomAccessFile(filename, "r");
			if (length <= 128) {
				if (null != input) {
					input.close();
					input = null;
				}
				return -2;
			}

			// ID3v1 标签位于文件末尾 128 字节
			input.seek(length - 128);
			buff = new byte[4];
			bytesRead = input.read(buff);

			// Stored for later use by sendFrames and openAndSeek.
			hasId3v1 = buff[0] == 'T' && buff[1] == 'A' && buff[2] == 'G';
			if (hasId3v1) {
				length -= 128;
			}

			input.seek(0);
			buff = new byte[4];
			bytesRead = input.read(buff);

			if (buff[0] == 'I' && buff[1] == 'D' && buff[2] == '3') {
				input.skipBytes(2);
				buff = new byte[4];
				bytesRead = input.read(buff);
				id3v2Size = 0;
				id3v2Size += (buff[0] & 0x7F) * 2097152;
				id3v2Size += (buff[1] & 0x7F) * 16384;
				id3v2Size += (buff[2] & 0x7F) * 128;
				id3v2Size += (buff[3] & 0x7F);
				id3v2Size += 10;

				if (id3v2Size > length) {
					if (null != input) {
						input.close();
						input = null;
					}

					return -2;
				}
				input.seek(id3v2Size);
				buff = new byte[4];
				bytesRead = input.read(buff);
				// Holds the first header as a big-endian int, the reference for the matching loop
				// below.
				sync = 0;
				sync = (sync << 8) + (buff[0] & 0xFF);
				sync = (sync << 8) + (buff[1] & 0xFF);
				sync = (sync << 8) + (buff[2] & 0xFF);
				sync = (sync << 8) + (buff[3] & 0xFF);

				header = parseHeader(buff);
				foundSync = isValidHeader(header);
			} else {
				input.seek(0);
			}

			while (!foundSync) {
				if (stopped) {
					break;
				}
				buff = new byte[4];
				bytesRead = input.read(buff);

				if (4 != bytesRead) {
					if (null != input) {
						input.close();
						input = null;
					}
					return -4;
				}

				header = parseHeader(buff);
				if (!isValidHeader(header)) {
					input.seek(input.getFilePointer() - 3);
				} else {
					sync = 0;
					sync = (sync << 8) + (buff[0] & 0xFF);
					sync = (sync << 8) + (buff[1] & 0xFF);
					sync = (sync << 8) + (buff[2] & 0xFF);
					sync = (sync << 8) + (buff[3] & 0xFF);
					foundSync = true;
				}
				if ((int)input.getFilePointer() + 4 > length) {
					break;
				}
			}

			if (stopped) {
				if (null != input) {
					input.close();
					input = null;
				}
				return -5;
			}

			if (!foundSync) {
				if (null != input) {
					input.close();
					input = null;
				}
				return -2;
			}

			currentOffset = (int)input.getFilePointer() - 4;
			int nextFrameOffset = currentOffset;
			currentLength = (int) frameLength(header);

			if (3 == header.version) {
				if (3 == header.channelMode) {
					input.skipBytes(17);
				} else {
					input.skipBytes(32);
				}
			} else if (2 == header.version || 0 == header.version) {
				if (3 == header.channelMode) {
					input.skipBytes(9);
				} else {
					input.skipBytes(17);
				}
			}

			buff = new byte[4];
			bytesRead = input.read(buff);

			// Xing 或 VBRI 头表示 VBR 文件，不支持
			vbr = (buff[0] == 'X' && buff[1] == 'i' && buff[2] == 'n' && buff[3] == 'g') ||
				(buff[0] == 'V' && buff[1] == 'B' && buff[2] == 'R' && buff[3] == 'I');
			if (vbr) {
				if (null != input) {
					input.close();
					input = null;
				}
				return -6;
			}

			// An Info tag does not stop parsing: it may supply the frame count, and it switches
			// the duration formula below.
			foundInfo = buff[0] == 'I' && buff[1] == 'n' && buff[2] == 'f' && buff[3] == 'o';

			if (foundInfo) {
				buff = new byte[4];
				bytesRead = input.read(buff);

				if (4 != bytesRead) {
					if (null != input) {
						input.close();
						input = null;
					}
					return -4;
				}
				// 标志位最低位表示后面跟有总帧数
				if (1 == (readInt(buff) & 1)) {
					bytesRead = input.read(buff);
					if (4 != bytesRead) {
						if (null != input) {
							input.close();
							input = null;
						}
						return -4;
					}
					totalFrames = readInt(buff);
				}
			}

			// frameOffset ends as nextFrameOffset: the first frame when the second frame matches
			// at once, otherwise the last non-matching frame skipped.
			input.seek(nextFrameOffset + currentLength);
			// 查找与第一帧头部（版本、层、采样率）一致的帧
			while (true) {
				buff = new byte[4];
				bytesRead = input.read(buff);
				if (4 != bytesRead) {
					if (null != input) {
						input.close();
						input = null;
					}
					return -4;
				}
				header = parseHeader(buff);
				if (!isValidHeader(header)) {
					input.seek(input.getFilePointer() - 3);
					continue;
				}
				int current = ((buff[0] & 0xFF) << 24) + ((buff[1] & 0xFF) << 16)
						+ ((buff[2] & 0xFF) << 8) + (buff[3] & 0xFF);
				// The mask keeps bits 31-17 and 11-10, that is sync, version, layer and
				// sample-rate index; bitrate, padding, channel mode and the other bits may differ.
				if ((current & ~0x1F3FFL) == (sync & ~0x1F3FFL)) {
					break;
				}
				nextFrameOffset = (int)input.getFilePointer() - 4;
				input.skipBytes((int) frameLength(header) - 4);
			}

			int currentBitrate = 0;
			float currentDuration = 0;

			currentLength = (int) frameLength(header);
			// versionIndexes maps header versions 3, 2 and 0 to 1, 2 and 3; layerIndexes maps
			// header layer 1 to 3, which is Layer III here.
			int verIdx = versionIndexes[header.version];
			int lIdx = layerIndexes[header.layer];

			// Only Layer III is accepted; other layers return -2.
			if (3 != lIdx) {
				if (null != input) {
					input.close();
					input = null;
				}
				return -2;
			}

			currentBitrate = bitrateTable[verIdx - 1][lIdx- 1][header.bitrateIndex];
			int sampleRate = sampleRateTable[verIdx - 1][header.sampleRateIndex];
			if (foundInfo) {
				// With Info, ms = 1000*samples/rate, e.g. 1000*1152/44100 ≈ 26.12; otherwise ms =
				// 8*bytes/kbps, e.g. 8*417/128 ≈ 26.06.
				currentDuration = (float) (1000.0 * samplesPerFrameTable[verIdx - 1][lIdx - 1] / sampleRate);
			} else {
				currentDuration = (float) (8.0 * currentLength / currentBitrate);
			}

			if (0 == totalFrames) {
				// Estimate from the byte span; e.g. (4170000 - 0)/417 = 10000 frames.
				totalFrames = (int) ((length - nextFrameOffset) / currentLength);
			}

			int totalDuration = (int) ((double) totalFrames * currentDuration);
			frames = totalFrames;
			if (foundInfo) {
				// One frame is added whenever Info was seen, whether the count came from the tag
				// or from the estimate.
				frames += 1;
			}

			// Truncated to seconds; e.g. 261224 ms becomes 261.
			duration = totalDuration / 1000;
			frameDuration = currentDuration;

			frameOffset = nextFrameOffset;
			frameSize = currentLength;
			filePath = filename;

			if (null != input) {
				input.close();
				input = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (null != input) {
				try {
					input.close();
				}catch(IOException e1){
					e1.printStackTrace();
				}
				input = null;
			}
			return -7;
		}

		return 0;
	}

	final int[] versionIndexes = {3, 0, 2, 1};
	final int[] layerIndexes = {0, 3, 2, 1};
	/**
	 * Kilobits per second, indexed [verIdx-1][lIdx-1][bitrateIndex]; indexes 0 and 15 are rejected
	 * by isValidHeader.
	 */
	final int[][][] bitrateTable =
	{
		{
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, -1},
			{ 0, 32, 48, 56,  64,  80,  96, 112, 128, 160, 192, 224, 256, 320, 384, -1},
			{ 0, 32, 40, 48,  56,  64,  80,  96, 112, 128, 160, 192, 224, 256, 320, -1}
		},

		{
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, -1},
			{ 0, 32, 48, 56,  64,  80,  96, 112, 128, 160, 192, 224, 256, 320, 384, -1},
			{ 0,  8, 16, 24,  32,  40,  48,  56,  64,  80,  96, 112, 128, 144, 160, -1}
		},

		{
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, -1},
			{ 0, 32, 48, 56,  64,  80,  96, 112, 128, 160, 192, 224, 256, 320, 384, -1},
			{ 0,  8, 16, 24,  32,  40,  48,  56,  64,  80,  96, 112, 128, 144, 160, -1}
		}

	};

	/**
	 * Hertz, indexed [verIdx-1][sampleRateIndex]; index 3 holds 0 and is rejected by
	 * isValidHeader.
	 */
	final int[][] sampleRateTable =
	{
		{ 44100, 48000, 32000, 0 },
		{ 22050, 24000, 16000, 0 },
		{ 11025, 12000, 8000, 0  }
	};

	/**
	 * Samples per frame, indexed [verIdx-1][lIdx-1]; used only for the Info duration.
	 */
	final int[][] samplesPerFrameTable = 
	{
		{ 384, 1152, 1152 },
		{ 384, 1152,  576 },
		{ 384, 1152,  576 }
	};

	/**
	 * Big-endian read of bytes pos..pos+3; e.g. 00 00 01 02 gives 258.
	 */
	public int byteArrayToInt(byte[] bytes, int pos) {
		int value = 0;
		// 由高位到低位
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (bytes[i + pos] & 0x000000FF) << shift;// 往高位游
		}
		return value;
	}

	int readInt(byte[] data) {
		return byteArrayToInt(data , 0);
	}

	/**
	 * Bytes = 144000*kbps/Hz for MPEG 1 and 72000*kbps/Hz otherwise, plus padding, with integer
	 * division; e.g. 144000*128/44100 = 417.
	 */
	long frameLength(FrameHeader header) {
		int length = 0;
		int verIdx = versionIndexes[header.version];
		int lIdx = layerIndexes[header.layer];
		int bitrate = bitrateTable[verIdx - 1][lIdx - 1][header.bitrateIndex];
		int sampleRate = sampleRateTable[verIdx - 1][header.sampleRateIndex];

		if (1 == verIdx) {
			length = 144000 * bitrate / sampleRate + header.padding;
		} else {
			length = 72000 * bitrate / sampleRate + header.padding;
		}

		return length;
	}

	/**
	 * Rejects a sync other than 2047 (11 set bits), reserved version 1, layer 0, bitrate indexes 0
	 * and 15, and sample-rate index 3, so the table lookups in frameLength stay in range.
	 */
	boolean isValidHeader(FrameHeader header) {
		if (2047 != header.sync) {
			return false;
		}
		if (1 == header.version) {
			return false;
		}
		if (0 == header.layer) {
			return false;
		}
		if ((0 == header.bitrateIndex) || (15 == header.bitrateIndex)) {
			return false;
		}
		if (3 == header.sampleRateIndex) {
			return false;
		}
		return true;
	}

	FrameHeader parseHeader(byte[] headerData) {
		if ((null == headerData) || (4 != headerData.length)) {
			return null;
		}
		FrameHeader header = new FrameHeader();
		int b0 = headerData[0] & 0xFF; 
		int b1 = headerData[1] & 0xFF; 
		int b2 = headerData[2] & 0xFF; 
		int b3 = headerData[3] & 0xFF; 

		header.sync             = (b0 << 3) + ((b1 & 0xE0) >> 5);
		header.version          = (b1 & 0x18) >> 3;
		header.layer            = (b1 &   0x6) >> 1;
		header.protection       = (b1 &   0x1) >> 0;
		header.bitrateIndex     = (b2 &  0xF0) >> 4;
		header.sampleRateIndex  = (b2 &   0xC) >> 2;
		header.padding          = (b2 &   0x2) >> 1;
		header.privateBit       = (b2 &   0x1) >> 0;
		header.channelMode      = (b3 &  0xC0) >> 6;
		header.modeExtension    = (b3 &  0x30) >> 4;
		header.copyright        = 0;
		header.original         = 0;
		header.emphasis         = 0;
		return header;
	}
}
