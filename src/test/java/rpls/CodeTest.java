package rpls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class CodeTest {

	/**
	 * Decodes the whole array from offset 0; charSize is passed as the decoder's bCharSize flag.
	 */
	private static String decode(boolean charSize, int... code) {
		byte[] b = TsMaker.bytes(code);
		return new CodeDecoder().convToUnicode(b, b.length, 0, charSize).toString();
	}

	@Test
	void textGoesThroughEncoderAndDecoderUnchanged() {
		// A code point from the plane-2 table, so the encoder has to switch to plane 2 for it.
		String plane2 = new String(Character.toChars(Jis4Table.jis4table[0][1]));
		String text = "漢字とひらがな、カタカナ ASCII words ｶﾀｶﾅ 𠮟る か\u309a " + plane2 + " [字][デ]\n二行目";
		// 1200 bytes leave room for the whole text, so nothing is cut.
		ByteBuffer b = new CodeEncoder().convToJis(text, 1200, true, false);
		String hex = java.util.HexFormat.of().formatHex(b.array(), 0, b.position());
		// JIS X 0213 plane 1 and 2, and the additional symbols, each through their own set
		assertTrue(hex.contains("1b2439") && hex.contains("1b243a") && hex.contains("1b243b7a56"), hex);
		// The decoder writes each newline back as CR LF, so that is the only difference from the
		// input.
		assertEquals(text.replace("\n", "\r\n"),
				new CodeDecoder().convToUnicode(b.array(), b.position(), 0, true).toString());
	}

	@Test
	void textLongerThanTheBufferIsCutBetweenCharacters() {
		// 228 characters, many of them two bytes or more in the code, so 255 bytes cannot hold
		// them all.
		String text = "rt2" + "第12回Part2".repeat(25);
		ByteBuffer b = new CodeEncoder().convToJis(text, 255, true, false);
		String back = new CodeDecoder().convToUnicode(b.array(), b.position(), 0, true).toString();
		// The result must be a plain prefix: a character split at the limit would show up as a
		// different last character.
		assertTrue(back.length() > 100 && text.startsWith(back), back);
	}

	@Test
	void decoderFollowsSizesShiftsAndDesignations() {
		// LS1 to the alphanumeric set: full width in normal size, ASCII in middle size or without bCharSize
		assertEquals("ＡＢ\u3000AB C", decode(true, 0x0e, 0x41, 0x42, 0x20, 0x89, 0x41, 0x42, 0x20, 0x43));
		assertEquals("AB", decode(false, 0x0e, 0x41, 0x42));
		// SS2 takes one character from G2 (hiragana); LS3 invokes G3 (katakana); LS1R puts G1 in GR
		assertEquals("ぁ漢ァ", decode(true, 0x19, 0x21, 0x34, 0x41, 0x1b, 0x6f, 0x21));
		assertEquals("A", decode(false, 0x1b, 0x7e, 0xc1));
		// G1 designated half-width katakana, G3 JIS X 0208 two-byte set reached by SS3
		assertEquals("ｱ亜", decode(true, 0x1b, 0x29, 0x49, 0x0e, 0x31, 0x1b, 0x24, 0x2b, 0x42, 0x1d, 0x30, 0x21));
		// an additional symbol in the kanji set, and one written by its name
		assertEquals("➡[HV]", decode(true, 0x7c, 0x21, 0x7a, 0x50));
		// DRCS is skipped; parameters of COL, CSI and TIME are not characters; APR is a newline
		assertEquals("亜\r\n亜", decode(true, 0x1b, 0x28, 0x20, 0x41, 0x21, 0x1b, 0x24, 0x42, 0x30, 0x21,
				0x90, 0x20, 0x41, 0x9b, 0x31, 0x3b, 0x32, 0x20, 0x53, 0x9d, 0x20, 0x30, 0x0d, 0x30, 0x21));
	}
}
