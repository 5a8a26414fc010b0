/*
 * Exercises Mp3Parse against small MP3 files built on the fly: identical constant-bitrate frames
 * written to a temporary folder, each carrying its own number at byte MARK_AT. The tests check
 * file info, streaming through the callback, seeking, pausing, pulling frames one at a time and
 * the negative result codes. Recorder collects what a stream sends, and its onFrame hook lets a
 * test call SeekTo, Pause or stop from inside the stream's own thread. openHandles relies on
 * Linux's /proc to check that the file is closed after a stream returns.
 */
package com.brarotro.commonlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mp3ParseTest {
	// MPEG-1 Layer III, 128 kbps, 44.1 kHz, joint stereo, no padding: 417 bytes a frame.
	static final byte[] HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64};
	/**
	 * 144 * 128000 / 44100 is 417.96, which truncates to 417 when the padding bit is 0.
	 */
	static final int FRAME = 417;
	// Where a Xing or Info tag stands in the first frame: header plus 32 bytes of side information.
	static final int TAG_AT = 36;
	// Each test frame carries its own number here.
	static final int MARK_AT = 100;

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Records what a stream hands the callback, then runs onFrame on the stream's thread. */
	static class Recorder implements ISendDataCallBack {
		/**
		 * The lists are synchronized because send runs on the stream's thread while the test reads
		 * them on its own thread.
		 */
		final List<Integer> frames = Collections.synchronizedList(new ArrayList<>());
		final List<Integer> marks = Collections.synchronizedList(new ArrayList<>());
		/**
		 * The field is volatile so that a hook set by the test thread is seen by the stream
		 * thread.
		 */
		volatile IntConsumer onFrame = frame -> { };

		@Override
		public void send(byte[] data, int frame) {
			// Each send must carry exactly one frame's bytes.
			assertEquals(FRAME, data.length);
			frames.add(frame);
			// The & 0xFF reads the mark as unsigned, so marks up to 255 come back positive.
			marks.add(data[MARK_AT] & 0xFF);
			// The hook runs after the frame is recorded, so a SeekTo or Pause inside it affects
			// only the frames that follow.
			onFrame.accept(frame);
		}
	}

	/**
	 * The frames sit back to back with zeros between headers: frames(2) puts headers at 0 and 417
	 * and marks 1 and 2 at bytes 100 and 517.
	 */
	static byte[] frames(int count) {
		byte[] out = new byte[count * FRAME];
		for (int i = 0; i < count; i++) {
			System.arraycopy(HEADER, 0, out, i * FRAME, 4);
			out[i * FRAME + MARK_AT] = (byte) (i + 1);
		}
		return out;
	}

	/**
	 * Each word sets only the low byte of a big-endian 4-byte field after the tag, so values stay
	 * below 256. With "Info", 1, 100, byte 43 gets 1 (flags) and byte 47 gets 100 (frame count).
	 */
	static byte[] withTag(byte[] audio, String tag, int... words) {
		byte[] out = audio.clone();
		System.arraycopy(tag.getBytes(StandardCharsets.US_ASCII), 0, out, TAG_AT, 4);
		for (int i = 0; i < words.length; i++) {
			out[TAG_AT + 7 + 4 * i] = (byte) words[i];
		}
		return out;
	}

	String write(byte[]... parts) throws IOException {
		File file = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (byte[] part : parts) {
				out.write(part);
			}
		}
		return file.getPath();
	}

	/** How many of this process's file descriptors are open on path, as Linux's /proc shows them. */
	static int openHandles(String path) throws IOException {
		// The canonical path is needed because /proc links resolve to real paths, which can differ
		// from the temporary folder's given path.
		String real = new File(path).getCanonicalPath();
		int count = 0;
		// Listing the folder opens a descriptor of its own, and the catch skips that descriptor.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				count += Files.readSymbolicLink(fd.toPath()).toString().equals(real) ? 1 : 0;
			} catch (IOException e) {
				// The descriptor that listed the folder is closed by now.
			}
		}
		return count;
	}

	static List<Integer> range(int from, int to) {
		List<Integer> out = new ArrayList<>();
		for (int i = from; i <= to; i++) {
			out.add(i);
		}
		return out;
	}

	@Test
	public void fileInfoDescribesAConstantBitrateFile() throws Exception {
		Mp3Parse parse = new Mp3Parse(null);
		// 40 frames of 8 * 417 / 128 = 26.06 ms each make about 1042 ms, so the expected
		// whole-second duration is 1.
		assertEquals(0, parse.parseMp3FileInfo(write(frames(40))));
		assertEquals(40, parse.getFrames());
		assertEquals(1, parse.getDuration());
		assertEquals(8.0f * FRAME / 128, parse.getFrameDuration(), 1e-4f);
		assertEquals(FRAME, parse.getframe_size());
		assertEquals(0, parse.getframe_offset(), 0);
		assertFalse(parse.isVbr());
		// At offset 1 the bytes 00 00 01 00 are read big-endian, giving 256.
		assertEquals(256, parse.byteArrayToInt(new byte[] {9, 0, 0, 1, 0}, 1));
	}

	@Test
	public void parseMp3FileSendsEveryFrameNumberedFromOne() throws Exception {
		Recorder recorder = new Recorder();
		assertEquals(0, new Mp3Parse(recorder).parseMp3File(write(frames(40))));
		assertEquals(range(1, 40), recorder.frames);
		assertEquals(range(1, 40), recorder.marks);
	}

	@Test
	public void streamStartsAtAFrameAndSeekToJumps() throws Exception {
		Recorder recorder = new Recorder();
		Mp3Parse parse = new Mp3Parse(recorder);
		String path = write(frames(40));
		assertEquals(0, parse.parseMp3FileInfo(path));
		// A seek made during frame 32 takes effect at the next frame, so 33 to 35 are skipped.
		recorder.onFrame = frame -> {
			if (frame == 32) {
				parse.SeekTo(36);
			}
		};
		assertEquals(0, parse.parseMp3FileSeek(30));
		List<Integer> expected = new ArrayList<>(Arrays.asList(30, 31, 32));
		expected.addAll(range(36, 40));
		assertEquals(expected, recorder.frames);
		assertEquals(expected, recorder.marks);
		// Each return closes the file: at the end, and when the start frame is not found.
		assertEquals(-8, parse.parseMp3FileSeek(41));
		assertEquals(0, openHandles(path));
	}

	@Test
	public void pauseHoldsTheStreamUntilResumeOrStop() throws Exception {
		Recorder recorder = new Recorder();
		Mp3Parse parse = new Mp3Parse(recorder);
		String path = write(frames(40));
		Semaphore paused = new Semaphore(0);
		// The semaphore tells the test thread that the pause has been requested inside frame 2.
		recorder.onFrame = frame -> {
			if (frame == 2) {
				parse.Pause();
				paused.release();
			}
		};
		int[] result = {99};
		Thread stream = new Thread(() -> result[0] = parse.parseMp3File(path));
		stream.start();
		assertTrue(paused.tryAcquire(5, TimeUnit.SECONDS));
		// Still being alive after 300 ms shows that the stream is blocked by the pause and has not
		// finished.
		stream.join(300);
		assertTrue(stream.isAlive());
		assertEquals(range(1, 2), recorder.frames);
		parse.Resume();
		stream.join(5000);
		assertFalse(stream.isAlive());
		assertEquals(0, result[0]);
		assertEquals(range(1, 40), recorder.frames);

		recorder.frames.clear();
		stream = new Thread(() -> result[0] = parse.parseMp3File(path));
		stream.start();
		assertTrue(paused.tryAcquire(5, TimeUnit.SECONDS));
		// Stopping while paused ends the stream with result 0 after only frames 1 and 2.
		parse.SetStopFlag(true);
		stream.join(5000);
		assertFalse(stream.isAlive());
		assertEquals(0, result[0]);
		assertEquals(range(1, 2), recorder.frames);

		recorder.frames.clear();
		recorder.onFrame = frame -> { };
		// The flag is cleared before the full stream that follows.
		parse.SetStopFlag(false);
		assertEquals(0, parse.parseMp3File(path));
		assertEquals(range(1, 40), recorder.frames);
	}

	@Test
	public void framesArePulledOneAtATime() throws Exception {
		byte[] audio = frames(40);
		Mp3Parse parse = new Mp3Parse(null);
		assertEquals(0, parse.parseMp3FileInfo(write(audio)));
		// Opening at frame 3 should yield bytes 834 to 1250 first.
		assertEquals(0, parse.parseOpen(3));
		assertArrayEquals(Arrays.copyOfRange(audio, 2 * FRAME, 3 * FRAME), parse.parseGetNextFrame());
		assertEquals(0, parse.parseSeektoFrame(39));
		assertEquals(39, parse.parseGetNextFrame()[MARK_AT]);
		assertEquals(40, parse.parseGetNextFrame()[MARK_AT]);
		assertNull(parse.parseGetNextFrame());
		// Reason 0 means the null came from a plain end of file.
		assertEquals(0, parse.parseGetReason());
		// Seeking after the end, or after parseClose, is expected to return -10.
		assertEquals(-10, parse.parseSeektoFrame(1));

		assertEquals(0, parse.parseOpen(1));
		parse.parseClose();
		assertEquals(-10, parse.parseSeektoFrame(1));
	}

	@Test
	public void badFilesAreRefusedWithTheirCodes() throws Exception {
		String[] paths = {
			new File(tmp.getRoot(), "missing.mp3").getPath(),
			write(new byte[100]),
			write(new byte[1000]),
			write(withTag(frames(40), "Xing")),
		};
		// The expected codes are -3 for a missing file, -2 for files of zeros with no frame
		// header, and -6 for a Xing-tagged file, which alone reports isVbr.
		int[] codes = {-3, -2, -2, -6};
		for (int i = 0; i < paths.length; i++) {
			Recorder recorder = new Recorder();
			Mp3Parse parse = new Mp3Parse(recorder);
			assertEquals(paths[i], codes[i], parse.parseMp3FileInfo(paths[i]));
			assertEquals(paths[i], codes[i], parse.parseMp3File(paths[i]));
			assertEquals(codes[i] == -6, parse.isVbr());
			assertEquals(Collections.emptyList(), recorder.frames);
		}
	}

	@Test
	public void id3TagsAreSkippedAndTrimmed() throws Exception {
		// ID3v2 size bytes 00 00 02 01: 257 bytes of tag after its 10-byte header.
		byte[] id3v2 = new byte[267];
		// The size bytes hold 7 bits each: 2 * 128 + 1 = 257, and 257 + 10 = 267, the expected
		// offset of the first frame.
		System.arraycopy(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 2, 1}, 0, id3v2, 0, 10);
		byte[] id3v1 = new byte[128];
		// The trailing 128-byte TAG block must not count as a frame or end the pull with an error.
		System.arraycopy(new byte[] {'T', 'A', 'G'}, 0, id3v1, 0, 3);
		String path = write(id3v2, frames(40), id3v1);

		Recorder recorder = new Recorder();
		Mp3Parse parse = new Mp3Parse(recorder);
		assertEquals(0, parse.parseMp3FileInfo(path));
		assertEquals(40, parse.getFrames());
		assertEquals(267, parse.getframe_offset(), 0);
		assertEquals(0, parse.parseMp3File(path));
		assertEquals(range(1, 40), recorder.marks);
		assertEquals(0, parse.parseOpen(39));
		assertEquals(39, parse.parseGetNextFrame()[MARK_AT]);
		assertEquals(40, parse.parseGetNextFrame()[MARK_AT]);
		assertNull(parse.parseGetNextFrame());
		assertEquals(0, parse.parseGetReason());
	}

	@Test
	public void infoTagGivesTheFrameCountAndSampleDuration() throws Exception {
		Mp3Parse parse = new Mp3Parse(null);
		// Flags 1: a frame count follows, here 100 frames besides the one that holds the tag.
		assertEquals(0, parse.parseMp3FileInfo(write(withTag(frames(40), "Info", 1, 100))));
		// The Info count of 100, plus the frame holding the tag, gives 101.
		assertEquals(101, parse.getFrames());
		assertEquals(1000f * 1152 / 44100, parse.getFrameDuration(), 1e-4f);
		// 101 frames of 1152 / 44100 s (26.12 ms each) make 2638 ms, so the expected duration is
		// 2.
		assertEquals(2, parse.getDuration());
		assertFalse(parse.isVbr());
	}

	@Test
	public void streamingAndOpeningNeedFileInfo() throws Exception {
		Recorder recorder = new Recorder();
		Mp3Parse parse = new Mp3Parse(recorder);
		assertEquals(-1, parse.parseMp3FileSeek(1));
		assertEquals(-1, parse.parseOpen(1));
		assertEquals(Collections.emptyList(), recorder.frames);
	}

	@Test
	public void seekingReachesTheLastFrameAndNoFurther() throws Exception {
		Recorder recorder = new Recorder();
		Mp3Parse parse = new Mp3Parse(recorder);
		assertEquals(0, parse.parseMp3FileInfo(write(frames(40))));
		assertEquals(0, parse.parseOpen(40));
		assertEquals(40, parse.parseGetNextFrame()[MARK_AT]);
		assertEquals(-8, parse.parseOpen(41));

		// SeekTo past the end is ignored; SeekTo(0) starts again at frame 1.
		recorder.onFrame = frame -> {
			// The list size is used because frame numbers repeat once SeekTo(0) restarts the
			// stream.
			if (recorder.frames.size() == 1) {
				parse.SeekTo(41);
			} else if (recorder.frames.size() == 2) {
				parse.SeekTo(0);
			}
		};
		assertEquals(0, parse.parseMp3FileSeek(38));
		List<Integer> expected = new ArrayList<>(Arrays.asList(38, 39));
		expected.addAll(range(1, 40));
		assertEquals(expected, recorder.marks);
	}

	@Test
	public void pullingStopsWithTheReasonForANull() throws Exception {
		byte[] audio = frames(40);
		Mp3Parse parse = new Mp3Parse(null);
		// Zero bytes in place of frame 3: a bad header.
		Arrays.fill(audio, 2 * FRAME, 3 * FRAME, (byte) 0);
		assertEquals(0, parse.parseMp3FileInfo(write(audio)));
		assertEquals(0, parse.parseOpen(1));
		parse.parseGetNextFrame();
		parse.parseGetNextFrame();
		assertNull(parse.parseGetNextFrame());
		assertEquals(-9, parse.parseGetReason());

		// A last frame cut short.
		assertEquals(0, parse.parseMp3FileInfo(write(frames(40), Arrays.copyOf(HEADER, 200))));
		assertEquals(0, parse.parseOpen(40));
		assertEquals(40, parse.parseGetNextFrame()[MARK_AT]);
		assertNull(parse.parseGetNextFrame());
		assertEquals(-4, parse.parseGetReason());

		// The open file failing under the reader.
		assertEquals(0, parse.parseOpen(1));
		// The file field is package-visible, so the test can close it under the reader to force
		// the -7 read failure.
		parse.file.close();
		assertNull(parse.parseGetNextFrame());
		assertEquals(-7, parse.parseGetReason());
	}
}
