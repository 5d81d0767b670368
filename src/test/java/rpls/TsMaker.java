package rpls;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Test data: a small TS (PAT, PMT, PCR and EIT+SDT or SIT) and a playlist in chotBDAV's layout. */
public final class TsMaker {
	public static final int SID = 1024;
	public static final int PMT_PID = 0x100;
	public static final int PCR_PID = 0x101;
	public static final String TITLE = "テスト番組";
	public static final String TEXT = "番組の内容です。";
	public static final String CHANNEL = "テストチャンネル";

	/** A TS of the given length in seconds, with a PCR every 0.1 s and the SI every second. */
	public static byte[] ts(int seconds, boolean sit) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] cc = new int[0x2000];
		// i runs up to seconds * 10 inclusive, giving seconds * 10 + 1 PCRs and seconds * 10
		// intervals.
		for (int i = 0; i <= seconds * 10; i++) {
			if (i % 10 == 0) {
				// PAT: program SID on PMT_PID, with the reserved bits set.
				packets(out, 0, section(0x00, 1, bytes(SID >> 8, SID, 0xe0 | PMT_PID >> 8, PMT_PID)), cc);
				// PMT: the PCR is on PCR_PID, which also carries the one elementary stream (type
				// 0x02).
				packets(out, PMT_PID, section(0x02, SID, bytes(0xe0 | PCR_PID >> 8, PCR_PID, 0xf0, 0,
						0x02, 0xe0 | PCR_PID >> 8, PCR_PID, 0xf0, 0)), cc);
				if (sit) {
					packets(out, 0x1f, sit(), cc);
				} else {
					packets(out, 0x12, eit(), cc);
					packets(out, 0x11, sdt(), cc);
				}
			}
			// adaptation field only, with PCR base = i * 0.1 s in 90 kHz
			long base = 9000L * i + 900000;
			// 9000 ticks are 0.1 s at 90 kHz; the 900,000 offset starts the PCR at 10 s.
			byte[] p = new byte[188];
			java.util.Arrays.fill(p, (byte) 0xff);
			// Adaptation field only (0x20), length 183, PCR flag set; the 33-bit base fills 4
			// bytes and one bit, then six reserved ones (0x7e) and extension 0 follow.
			System.arraycopy(bytes(0x47, PCR_PID >> 8, PCR_PID, 0x20, 183, 0x10, (int) (base >> 25), (int) (base >> 17),
					(int) (base >> 9), (int) (base >> 1), (int) (base << 7 | 0x7e), 0), 0, p, 0, 12);
			out.write(p, 0, 188);
		}
		return out.toByteArray();
	}

	/** The EIT and SDT alone, to add to a TS that ffmpeg made with service id SID. */
	public static byte[] si() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each table gets fresh per-PID counters that start at 0.
		packets(out, 0x12, eit(), new int[0x2000]);
		packets(out, 0x11, sdt(), new int[0x2000]);
		return out.toByteArray();
	}

	/** The ARIB 8-unit code of a text, as the program encodes it. */
	public static byte[] arib(String s) {
		ByteBuffer b = new CodeEncoder().convToJis(s, 255, true, false);
		return java.util.Arrays.copyOf(b.array(), b.position());
	}

	static byte[] eit() {
		// start 2026-12-01 21:00:00 (MJD 61375), duration 00:30:00
		byte[] desc = descriptors(false);
		return section(0x4e, SID, cat(bytes(0x7f, 0xe0, 0, 4, 1, 0x4e, 0, 1, 0xef, 0xbf, 0x21, 0, 0, 0, 0x30, 0,
				0x80 | desc.length >> 8, desc.length), desc));
	}

	static byte[] sdt() {
		byte[] name = arib(CHANNEL);
		byte[] prov = arib("テスト放送");
		// Service descriptor: type 1, provider name, service name; the 3 counts the type byte and
		// the two length bytes.
		byte[] desc = cat(bytes(0x48, 3 + prov.length + name.length, 1, prov.length), prov, bytes(name.length), name);
		byte[] other = bytes(0x04, 0x01, 0xff, 0x80, 0);	// another service first
		// Extension 4 is the transport_stream_id; the body opens with original_network_id and a
		// reserved byte.
		return section(0x42, 4, cat(bytes(0x7f, 0xe0, 0xff), other,
				bytes(SID >> 8, SID, 0xff, 0x80 | desc.length >> 8, desc.length), desc));
	}

	static byte[] sit() {
		// Partial TS time descriptor: version 0, with the same start and duration as the EIT.
		byte[] desc = cat(descriptors(true), bytes(0xc3, 9, 0, 0xef, 0xbf, 0x21, 0, 0, 0, 0x30, 0));
		// SIT: an empty transmission info loop, then the one service with running status 4 (0x80).
		return section(0x7f, 0xffff, cat(bytes(0xf0, 0, SID >> 8, SID, 0x80 | desc.length >> 8, desc.length), desc));
	}

	// short event, two extended event descriptors (the second item runs across both), content
	static byte[] descriptors(boolean service) {
		byte[] name = arib(TITLE);
		byte[] text = arib(TEXT);
		byte[] d = cat(bytes(0x4d, 5 + name.length + text.length, 'j', 'p', 'n', name.length), name,
				bytes(text.length), text);
		byte[] i1 = item(arib("出演者"), arib("山田太郎"));
		byte[] i2 = item(arib("内容"), arib("前半"));
		// An empty description continues the previous item, giving 前半と後半.
		byte[] i3 = item(new byte[0], arib("と後半"));
		// Content nibbles 3/0 and 7/2 become genretype {3,7,0} and genre {0,2,0}; 0x11 marks
		// descriptor 1 of last 1.
		d = cat(d, extended(0x01, cat(i1, i2)), extended(0x11, i3), bytes(0x54, 4, 0x30, 0xff, 0x72, 0xff));
		if (service) {
			byte[] ch = arib(CHANNEL);
			d = cat(d, bytes(0x48, 3 + ch.length, 1, 0, ch.length), ch);
		}
		return d;
	}

	static byte[] item(byte[] desc, byte[] item) {
		return cat(bytes(desc.length), desc, bytes(item.length), item);
	}

	static byte[] extended(int number, byte[] items) {
		// The 6 covers the number byte, the language, the items length and the trailing zero text
		// length.
		return cat(bytes(0x4e, 6 + items.length, number, 'j', 'p', 'n', items.length), items, bytes(0));
	}

	/** A long section: header, body and CRC. */
	public static byte[] section(int tableId, int ext, byte[] body) {
		// The section length counts the 5 header bytes after it, the body and the 4-byte CRC.
		int len = 5 + body.length + 4;
		// 0xb0 sets the syntax indicator; 0xc1 is version 0 and current; section and last section
		// numbers are 0.
		byte[] s = cat(bytes(tableId, 0xb0 | len >> 8, len, ext >> 8, ext, 0xc1, 0, 0), body);
		int crc = crc32(s);
		return cat(s, bytes(crc >> 24, crc >> 16, crc >> 8, crc));
	}

	/**
	 * MPEG-2 CRC-32: polynomial 0x04c11db7, starting from all ones, MSB first, with no final
	 * inversion, so a whole checked section leaves 0.
	 */
	static int crc32(byte[] data) {
		int crc = -1;
		for (byte b : data) {
			for (int i = 7; i >= 0; i--) {
				boolean bit = ((crc >>> 31) ^ (b >> i & 1)) != 0;
				crc = bit ? (crc << 1) ^ 0x04c11db7 : crc << 1;
			}
		}
		return crc;
	}

	static void packets(ByteArrayOutputStream out, int pid, byte[] section, int[] cc) {
		// Pointer field 0: the section starts right after it.
		byte[] data = cat(bytes(0), section);
		for (int pos = 0; pos < data.length; pos += 184) {
			byte[] p = new byte[188];
			java.util.Arrays.fill(p, (byte) 0xff);
			// Payload unit start is set on the first packet only; payload only; the continuity
			// counter of each PID wraps at 16.
			System.arraycopy(bytes(0x47, (pos == 0 ? 0x40 : 0) | pid >> 8, pid, 0x10 | cc[pid]++ & 0x0f), 0, p, 0, 4);
			// The rest of the last packet stays 0xff stuffing.
			System.arraycopy(data, pos, p, 4, Math.min(184, data.length - pos));
			out.write(p, 0, 188);
		}
	}

	/** A playlist as chotBDAV writes it: PlayList at 0x610 with one PlayItem, no marks. */
	public static byte[] rpls(int inTime, int seconds) {
		// Big-endian; the buffer ends 6 zero bytes past 0x630, the second offset written below.
		ByteBuffer b = ByteBuffer.allocate(0x630 + 6);
		b.put("PLST0100".getBytes(StandardCharsets.US_ASCII)).putInt(0x610).putInt(0x630);
		// The play length goes in BCD minutes and seconds at bytes 58 and 59: 600 s gives 0x10 and
		// 0x00.
		b.put(58, (byte) (seconds / 60 / 10 << 4 | seconds / 60 % 10)).put(59, (byte) (seconds % 60 / 10 << 4 | seconds % 10));
		b.position(0x610);
		// Out time = in time + seconds * 45000, for example 4,500,000 + 27,000,000.
		b.putInt(28).putShort((short) 0).putShort((short) 1).putShort((short) 0).putShort((short) 20)
				.put("00001M2TS".getBytes(StandardCharsets.US_ASCII)).putShort((short) 1).put((byte) 0)
				.putInt(inTime).putInt(inTime + seconds * 45000).putInt(2);
		return b.array();
	}

	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			// Only the low 8 bits of each value are kept, so callers can pass shifted ints without
			// masking.
			b[i] = (byte) v[i];
		}
		return b;
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}
}
