/*
 * Builds sorted {JIS code, value} tables for JIS X 0213 by converting each row and column to its
 * Shift_JIS-2004 bytes and decoding those with the JDK's SJIS_0213 charset. For plane 1, any cell
 * the JIS0208 decoder also maps is left out, so this table holds only the codes the JIS X 0208
 * tables lack. The chars argument chooses between characters with one code point and pairs of two
 * separate characters.
 */
package rpls;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;

/** JIS第3水準テーブル (JIS X 0213 第1面のうちJIS X 0208に無い文字、ARIB 0x39) **/
public class Jis3Table {
	// 第2面1～15区のShift_JIS-2004第1バイト(0は第2面に無い区)
	private static final int[] PLANE2ROW = { 0, 0xf0, 0, 0xf1, 0xf1, 0xf2, 0, 0, 0xf0, 0, 0, 0, 0xf2, 0xf3, 0xf3, 0xf4 };

	static final int[][] jis3table = jis0213(1, 1);
	int[][] jis3table_r;
	boolean jis3_ini;

	/**
	 * JIS X 0213のplane面から、chars個のUnicode文字で表される文字の表を作る。
	 * 1文字は{JISコード, コードポイント}、2文字は{JISコード, (1文字目 << 16) | 2文字目}。
	 * 第1面はJIS X 0208に無い文字だけを採る。
	 */
	static int[][] jis0213(int plane, int chars) {
		CharsetDecoder sjis = Charset.forName("x-SJIS_0213").newDecoder();
		CharsetDecoder jis = Charset.forName("x-JIS0208").newDecoder();
		ArrayList<int[]> list = new ArrayList<int[]>();
		for (int row = 1; row <= 94; row++) {
			// Plane 1 example: row 1 gives (1 + 0x101) >> 1 = 0x81 and row 63 gives 0xe0. Plane 2
			// rows 78 and up give 0xf4 to 0xfc, rows below 16 come from PLANE2ROW, and any other
			// row gets 0, which skips it.
			int s1 = (plane == 1) ? (row + ((row <= 62) ? 0x101 : 0x181)) >> 1
					: (row >= 78) ? (row + 0x19b) >> 1 : (row < 16) ? PLANE2ROW[row] : 0;
			for (int col = 1; s1 != 0 && col <= 94; col++) {
				// Odd rows use trail bytes 0x40-0xfc with 0x7f skipped (column 63 gives 0x7e,
				// column 64 gives 0x80); even rows use column + 0x9e, i.e. 0x9f-0xfc.
				int s2 = ((row & 1) == 1) ? col + 0x3f + ((col >= 64) ? 1 : 0) : col + 0x9e;
				String s = Jis12Table1.decode(sjis, s1, s2);
				if (s == null || (plane == 1 && Jis12Table1.decode(jis, row + 0x20, col + 0x20) != null)) {
					continue;
				}
				int code = (row + 0x20) << 8 | (col + 0x20);
				if (chars == 1 && s.codePointCount(0, s.length()) == 1) {
					list.add(new int[] { code, s.codePointAt(0) });
				} else if (chars == 2 && s.length() == 2 && s.codePointCount(0, 2) == 2) {
					list.add(new int[] { code, s.charAt(0) << 16 | s.charAt(1) });
				}
			}
		}
		return list.toArray(new int[0][]);
	}
}
