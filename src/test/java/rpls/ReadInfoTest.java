/*
 * Feeds TsMaker streams to RplsInfo.readFileInfo and checks the programme information it extracts.
 * The same EIT and SDT are read from 188-byte and 192-byte packet files, and the SIT from a
 * partial stream; assertProgramme holds the expected values for every case, so a change to
 * TsMaker's content must be matched there.
 */
package rpls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadInfoTest {
	@TempDir
	Path dir;

	/**
	 * Fails the test unless readFileInfo returns 0 for the written file.
	 */
	private RplsInfo read(String name, byte[] data) throws Exception {
		Path f = dir.resolve(name);
		Files.write(f, data);
		RplsInfo info = new RplsInfo();
		assertEquals(0, info.readFileInfo(f.toString()));
		return info;
	}

	private static String text(byte[] jis) {
		// a length byte, then the 8-unit code
		assertEquals(jis.length - 1, jis[0] & 0xff);
		// Decodes the code bytes that follow the length byte.
		return new CodeDecoder().convToUnicode(jis, jis.length - 1, 1, true).toString();
	}

	private static void assertProgramme(RplsInfo.FileInfo fi) {
		assertArrayEquals(new int[] { 2026, 12, 1, 21, 0, 0 }, fi.recdate);
		assertArrayEquals(new int[] { 0, 30, 0 }, fi.durtime);
		assertEquals(TsMaker.SID, fi.chnum);
		assertEquals(TsMaker.TITLE, text(fi.pname_jis));
		assertEquals(TsMaker.CHANNEL, text(fi.chname_jis));
		assertEquals(TsMaker.TEXT, fi.pdetail);
		// the last item runs on in the next extended event descriptor
		assertEquals("出演者\r\n山田太郎\r\n内容\r\n前半と後半\r\n", fi.pextend);
		assertArrayEquals(new int[] { 3, 7, 0 }, fi.genretype);
		assertArrayEquals(new int[] { 0, 2, 0 }, fi.genre);
	}

	@Test
	void eitAndSdtOfA188And192BytePacketStream() throws Exception {
		byte[] ts = TsMaker.ts(20, false);
		assertProgramme(read("a.ts", ts).fileif);
		// Each 192-byte packet is the 188-byte one behind a 4-byte zero prefix.
		byte[] m2ts = new byte[ts.length / 188 * 192];
		for (int i = 0; i < ts.length / 188; i++) {
			System.arraycopy(ts, i * 188, m2ts, i * 192 + 4, 188);
		}
		assertProgramme(read("a.m2ts", m2ts).fileif);
	}

	@Test
	void sitOfAPartialStream() throws Exception {
		assertProgramme(read("p.ts", TsMaker.ts(20, true)).fileif);
	}

	@Test
	void streamWithoutIntactInformationGivesInvalid() throws Exception {
		byte[] ts = TsMaker.ts(20, false);
		// break every EIT section's CRC
		for (int p = 0; p < ts.length; p += 188) {
			if (RplsParam.getPid(ts, p) == ReadTsFile.PID_EIT && RplsParam.isPsiTop(ts, p)) {
				// Flipping a bit inside the section of every EIT start packet leaves no EIT with a
				// valid CRC, so readFileInfo must report PID_INVALID.
				ts[p + 30] ^= 1;
			}
		}
		Path f = dir.resolve("bad.ts");
		Files.write(f, ts);
		assertEquals(ReadTsFile.PID_INVALID, new RplsInfo().readFileInfo(f.toString()));
	}
}
