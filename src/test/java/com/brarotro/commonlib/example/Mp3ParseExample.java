package com.brarotro.commonlib.example;

import com.brarotro.commonlib.ISendDataCallBack;
import com.brarotro.commonlib.Mp3Parse;

/**
 * Does a caller's part: file info, then the frames from a start frame, streamed on a worker
 * thread and pulled one at a time. Arguments: an MP3 file's path and an optional start frame.
 */
public class Mp3ParseExample {
	public static void main(String[] args) throws InterruptedException {
		String path = args[0];
		int start = args.length > 1 ? Integer.parseInt(args[1]) : 1;

		long[] sent = new long[2];
		ISendDataCallBack callback = (data, frame) -> {
			sent[0]++;
			sent[1] += data.length;
		};
		Mp3Parse parse = new Mp3Parse(callback);

		int result = parse.parseMp3FileInfo(path);
		if (0 != result) {
			System.out.println("parseMp3FileInfo: " + result);
			return;
		}
		System.out.println("frames: " + parse.getFrames() + ", duration: " + parse.getDuration()
				+ " s, frame duration: " + parse.getFrameDuration() + " ms, frame size: "
				+ parse.getframe_size() + ", first frame at: " + (int) parse.getframe_offset());

		int[] streamed = new int[1];
		Thread worker = new Thread(() -> streamed[0] = parse.parseMp3FileSeek(start));
		worker.start();
		worker.join();
		System.out.println("streamed from frame " + start + ": " + sent[0] + " frames, " + sent[1]
				+ " bytes, result " + streamed[0]);

		long frames = 0;
		long bytes = 0;
		result = parse.parseOpen(start);
		if (0 == result) {
			for (byte[] frame = parse.parseGetNextFrame(); null != frame; frame = parse.parseGetNextFrame()) {
				frames++;
				bytes += frame.length;
			}
			result = parse.parseGetReason();
			parse.parseClose();
		}
		System.out.println("pulled from frame " + start + ": " + frames + " frames, " + bytes
				+ " bytes, result " + result);
	}
}
