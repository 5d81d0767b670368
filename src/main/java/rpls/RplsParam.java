/*
 * Static helpers shared by the TS and RPLS code: big-endian reads and writes, TS header and PSI
 * field extraction, an MPEG-2 CRC32, and builders for reverse lookup tables and maps. The
 * comparator here orders rows by their first column only; the sorting and binary searches over the
 * character tables depend on it.
 */
package rpls;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/** TS・RPLS解析の共通関数 **/
public class RplsParam {

	// 2バイト値を取り出す(ビッグエンディアン)
	public static int get2Byte(byte[] buf, int pos) {
		return (buf[pos] & 0xff) << 8 | (buf[pos + 1] & 0xff);
	}

	// 4バイト値を取り出す(ビッグエンディアン)
	public static int get4Byte(byte[] buf, int pos) {
		// The low half is never negative, so OR-ing it cannot disturb the high half.
		return get2Byte(buf, pos) << 16 | get2Byte(buf, pos + 2);
	}

	public static void put2Byte(byte[] buf, int pos, int val) {
		// Writes only the low 16 bits of val, high byte first.
		buf[pos] = (byte) (val >>> 8);
		buf[pos + 1] = (byte) val;
	}

	public static void put4Byte(byte[] buf, int pos, int val) {
		put2Byte(buf, pos, val >>> 16);
		put2Byte(buf, pos + 2, val);
	}

	// table_idの後ろのsection_length(12bit)
	public static int getSectionLength(byte[] buf, int pos) {
		return getLength(buf, pos + 1);
	}

	public static int getSectionLength(byte[] buf) {
		return getSectionLength(buf, 0);
	}

	// program_info_lengthなどの12bit長
	public static int getLength(byte[] buf, int pos) {
		// Low 4 bits of the first byte plus the second byte; e.g. 0xf1 0x23 gives 0x123.
		return (buf[pos] & 0x0f) << 8 | (buf[pos + 1] & 0xff);
	}

	// 同期バイトがposにあるTSパケットのPID
	public static int getPid(byte[] buf, int pos) {
		return getPidValue(buf, pos + 1);
	}

	// 13bitのPIDフィールド
	public static int getPidValue(byte[] buf, int pos) {
		return (buf[pos] & 0x1f) << 8 | (buf[pos + 1] & 0xff);
	}

	// payload_unit_start_indicator
	public static boolean isPsiTop(byte[] buf, int pos) {
		return (buf[pos + 1] & 0x40) != 0;
	}

	// アダプテーションフィールドの長さ(長さバイト込み、無ければ0)
	public static int getAdapFieldLength(byte[] buf, int pos) {
		// Bit 0x20 of the fourth header byte flags an adaptation field; the +1 counts its length
		// byte, so a length of 7 gives 8.
		return ((buf[pos + 3] & 0x20) != 0) ? (buf[pos + 4] & 0xff) + 1 : 0;
	}

	// アダプテーションフィールドの後ろのpointer_field
	public static int getPointerFieldLength(byte[] buf, int pos) {
		// The payload starts after the 4-byte header and any adaptation field, and the
		// pointer_field is its first byte.
		return buf[pos + 4 + getAdapFieldLength(buf, pos)] & 0xff;
	}

	// MPEG-2 CRC32 (CRCを含むセクション全体では0になる)
	public static int calc_crc32(byte[] buf, int len) {
		int crc = 0xffffffff;
		for (int i = 0; i < len; i++) {
			crc ^= (buf[i] & 0xff) << 24;
			for (int b = 0; b < 8; b++) {
				// MSB-first with an all-ones start and no final XOR; crc < 0 tests the top bit.
				crc = (crc < 0) ? (crc << 1) ^ 0x04c11db7 : crc << 1;
			}
		}
		return crc;
	}

	// 2列を入れ替え、1列目で整列した逆引きテーブルを作る
	public static int[][] makeRevTable(int[][] table) {
		int[][] rev = new int[table.length][];
		for (int i = 0; i < table.length; i++) {
			rev[i] = new int[] { table[i][1], table[i][0] };
		}
		// Equal Unicode values keep their source order, but binarySearch may return any one of
		// them.
		Arrays.sort(rev, new ArrayCompare());
		return rev;
	}

	// {コード, "[記号名]"}の表から記号名→コードの表を作る
	public static Map<String, Integer> makeRevMap(Object[][] table) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (Object[] row : table) {
			// When two rows share a name, the later row wins.
			map.put((String) row[1], (Integer) row[0]);
		}
		return map;
	}

	// int[]の1列目で比較する
	public static class ArrayCompare implements Comparator<int[]> {
		@Override
		public int compare(int[] a, int[] b) {
			return Integer.compare(a[0], b[0]);
		}
	}
}
