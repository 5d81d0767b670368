/*
 * Drives PacketConv.fileConvert on small files in a temporary directory and checks the 192-byte
 * packets it writes. Mode 0 reads 188-byte packets and gives each one a timestamp prefix spread
 * between its PCRs; mode 1 reads 192-byte packets and keeps their prefix counter running across
 * wraps. A conversion fails when it was aborted before the call or when the input has no PAT.
 */
package rpls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PacketConvTest {
	@TempDir
	Path dir;

	@Test
	void everyPacketGetsATimestampInterpolatedFromThePcr() throws Exception {
		byte[] ts = TsMaker.ts(20, false);
		Path in = dir.resolve("in.ts");
		Path out = dir.resolve("out.m2ts");
		Files.write(in, ts);
		assertTrue(new PacketConv().fileConvert(in.toString(), out.toString(), 0, new JLabel()));

		byte[] m2ts = Files.readAllBytes(out);
		assertEquals(ts.length / 188 * 192, m2ts.length);
		long prev = -1;
		long firstPcr = -1;
		long lastPcr = -1;
		for (int p = 0; p < m2ts.length; p += 192) {
			// Each 188-byte packet follows its 4-byte prefix unchanged, so its byte 3 reappears at
			// byte 7.
			assertEquals(ts[p / 192 * 188 + 3], m2ts[p + 7]);
			// Only the low 30 bits of the prefix hold the timestamp.
			long stamp = RplsParam.get4Byte(m2ts, p) & 0x3fffffffL;
			assertTrue(stamp >= prev, "timestamp at packet " + p / 192);
			prev = stamp;
			if (RplsParam.getPid(m2ts, p + 4) == TsMaker.PCR_PID) {
				firstPcr = firstPcr < 0 ? stamp : firstPcr;
				lastPcr = stamp;
			}
		}
		// 200 PCR intervals of 0.1 s, in 27 MHz ticks
		assertEquals(200 * 2_700_000L, lastPcr - firstPcr);

		// a stream with a single PCR has no interval to spread
		Files.write(in, TsMaker.ts(0, false));
		assertTrue(new PacketConv().fileConvert(in.toString(), out.toString(), 0, new JLabel()));
	}

	@Test
	void mode1CounterKeepsCountingAfterEightyWraps() throws Exception {
		// 192-byte packets whose 13-bit prefix counter goes back (a wrap, one second) every second packet
		byte[] in = new byte[200 * 192];
		for (int p = 0; p < in.length; p += 192) {
			System.arraycopy(TsMaker.bytes(0, 0, p / 192 % 2 == 0 ? 0x20 : 0x10, 0, 0x47, 0x1f, 0xff, 0x10), 0, in, p, 8);
		}
		Path src = dir.resolve("in.m2ts");
		Path out = dir.resolve("out.m2ts");
		Files.write(src, in);
		assertTrue(new PacketConv().fileConvert(src.toString(), out.toString(), 1, new JLabel()));
		byte[] m2ts = Files.readAllBytes(out);
		// Packets 197 and 199 carry the same prefix with one wrap between them, so their stamps
		// must differ by exactly one second at 27 MHz.
		int last = RplsParam.get4Byte(m2ts, 199 * 192);
		int before = RplsParam.get4Byte(m2ts, 197 * 192);
		assertEquals(27_000_000, (last - before) & 0x3fffffff);
	}

	@Test
	void streamWithoutPatOrAbortedFails() throws Exception {
		Path in = dir.resolve("in.ts");
		Files.write(in, TsMaker.ts(20, false));
		PacketConv pc = new PacketConv();
		// Aborting before the call makes the next conversion return false.
		pc.abortConvert();
		assertFalse(pc.fileConvert(in.toString(), dir.resolve("a.m2ts").toString(), 0, new JLabel()));

		byte[] ts = TsMaker.ts(20, false);
		// Changing the PID's low byte moves every PID 0 packet to another PID.
		for (int p = 0; p < ts.length; p += 188) {
			if (RplsParam.getPid(ts, p) == 0) {
				ts[p + 2] = 0x1e;	// no PAT left
			}
		}
		Files.write(in, ts);
		assertFalse(new PacketConv().fileConvert(in.toString(), dir.resolve("b.m2ts").toString(), 0, new JLabel()));
	}
}
