/*
 * Builds sorted {JIS code, Unicode} tables for JIS X 0208 rows by asking the JDK's JIS0208 decoder
 * to decode every two-byte cell. rows is shared by Jis12Table2 and Jis12Table3, and decode is also
 * used by Jis3Table.
 */
package rpls;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;

/** JIS第1・第2水準テーブル1 (ARIB漢字集合 0x42 の1～15区: 記号・英数・かな) **/
public class Jis12Table1 {
	static final int[][] jis12table1 = rows(1, 15);
	int[][] jis12table1_r;
	boolean j121_ini;

	// JIS X 0208のfrom区～to区の{JISコード, Unicode}表をJDKの文字セットから作る
	static int[][] rows(int from, int to) {
		CharsetDecoder dec = Charset.forName("x-JIS0208").newDecoder();
		ArrayList<int[]> list = new ArrayList<int[]>();
		// Row r is written with lead byte r + 0x20; e.g. row 1, column 0x21 gives code 0x2121.
		// Looping in ascending order keeps the table sorted for lookup.
		for (int row = from + 0x20; row <= to + 0x20; row++) {
			for (int col = 0x21; col <= 0x7e; col++) {
				String s = decode(dec, row, col);
				if (s != null) {
					// Only the first UTF-16 unit of the decoded string is stored.
					list.add(new int[] { row << 8 | col, s.charAt(0) });
				}
			}
		}
		return list.toArray(new int[0][]);
	}

	// 2バイトを文字セットで変換する(未定義のコードはnull)
	static String decode(CharsetDecoder dec, int b1, int b2) {
		try {
			// decode(ByteBuffer) resets the decoder itself, so one decoder can be reused across
			// calls; unmappable or malformed input throws, and that maps to null.
			return dec.decode(ByteBuffer.wrap(new byte[] { (byte) b1, (byte) b2 })).toString();
		} catch (Exception e) {
			return null;
		}
	}
}
