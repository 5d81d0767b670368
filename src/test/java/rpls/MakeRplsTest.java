/*
 * Checks that MakeRpls.modFileInfo writes the recording date, channel, title, detail, genre and
 * chapter marks into a playlist that RplsInfo.readFileInfo can read back unchanged. Each test
 * writes a fresh playlist from TsMaker.rpls, rewrites it through the rewrite helper and compares
 * the fields that come back with what was put in.
 */
package rpls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MakeRplsTest {
	@TempDir
	Path dir;

	private RplsInfo.FileInfo rewrite(String chapters) throws Exception {
		Path f = dir.resolve("00001.rpls");
		// In time 100 s in 45 kHz ticks and 600 s long, so every chapter time must fall within ten
		// minutes.
		Files.write(f, TsMaker.rpls(45000 * 100, 600));
		RplsInfo.FileInfo fi = new RplsInfo().fileif;
		fi.recdate = new int[] { 2026, 12, 1, 21, 5, 9 };
		fi.chnum = 1024;
		// Names are stored as a length byte followed by their 8-unit code bytes.
		fi.chname_jis = TsMaker.cat(TsMaker.bytes(TsMaker.arib(TsMaker.CHANNEL).length), TsMaker.arib(TsMaker.CHANNEL));
		fi.pname_jis = TsMaker.cat(TsMaker.bytes(TsMaker.arib(TsMaker.TITLE).length), TsMaker.arib(TsMaker.TITLE));
		fi.pdetail = "一行目\n二行目";
		fi.genretype = new int[] { 3, 7, 0 };
		fi.genre = new int[] { 0, 2, 0 };
		assertTrue(new MakeRpls().modFileInfo(f.toString(), fi, chapters));

		RplsInfo back = new RplsInfo();
		assertEquals(0, back.readFileInfo(f.toString()));
		return back.fileif;
	}

	@Test
	void playlistHoldsProgrammeInformationAndIntervalChapters() throws Exception {
		// With 600 s of play time, chapter marks every 3 minutes give 0, 3, 6 and 9 minutes.
		RplsInfo.FileInfo fi = rewrite("1,3");
		assertArrayEquals(new int[] { 2026, 12, 1, 21, 5, 9 }, fi.recdate);
		assertEquals(1024, fi.chnum);
		CodeDecoder dec = new CodeDecoder();
		assertEquals(TsMaker.TITLE, dec.convToUnicode(fi.pname_jis, fi.pname_jis.length, 0, true).toString());
		assertEquals(TsMaker.CHANNEL, dec.convToUnicode(fi.chname_jis, fi.chname_jis.length, 0, true).toString());
		assertEquals("一行目\r\n二行目", fi.pdetail);
		assertArrayEquals(new int[] { 3, 7, 0 }, fi.genretype);
		assertArrayEquals(new int[] { 0, 2, 0 }, fi.genre);
		// the mark at 10 s is not a chapter
		assertEquals(List.of("00:00:00", "00:03:00", "00:06:00", "00:09:00"), fi.chaptime);
	}

	@Test
	void chapterTimesStopAtTheEndAndNoneGivesNoMarks() throws Exception {
		// The listed times stop at 00:20:00, past the 600 s end, so that time and the later
		// 00:02:00 are both left out; null writes no marks.
		assertEquals(List.of("00:00:00", "00:01:00", "00:09:30"), rewrite("2,00:01:00,00:09:30,00:20:00,00:02:00").chaptime);
		assertEquals(List.of(), rewrite(null).chaptime);
	}
}
