/*
 * Turns ARIB 8-unit coded bytes into Unicode text by walking them once while tracking the four
 * designated sets (bank), the sets invoked into GL and GR, a pending single shift and the current
 * character size. Graphic bytes go to putChar, which picks a lookup table by set code. lookup
 * binary-searches the static {JIS code, Unicode} tables built by the Jis*Table classes. Control
 * codes either change the state or are skipped together with their parameter bytes. Output is
 * appended to a new StringBuilder on each call, so no state carries over between calls.
 */
package rpls;

import java.util.Arrays;

/** ARIB 8単位符号からUnicodeへ変換するクラス **/
public class CodeDecoder {
	// DRCSを指示された符号集合(読み飛ばす)
	private static final int DRCS1 = -1;
	/**
	 * Both values are negative, so they can never equal a final byte, which is always read as 0 to
	 * 255.
	 */
	private static final int DRCS2 = -2;

	/**
	 * ARIB 8単位符号をUnicode文字列に変換する
	 * @param buf	ARIB 8単位符号
	 * @param len	変換するバイト数
	 * @param offset	変換開始位置
	 * @param bCharSize	英数字と空白を、標準サイズは全角、中型サイズは半角で出力する
	 * @return	Unicode文字列
	 */
	public StringBuilder convToUnicode(byte[] buf, int len, int offset, boolean bCharSize) {
		StringBuilder sb = new StringBuilder();
		// CodeEncoderと同じ初期状態: G0=漢字, G1=英数, G2=ひらがな, G3=カタカナ, GL=G0, GR=G2
		int[] bank = { 0x42, 0x4a, 0x30, 0x31 };
		// gl and gr are indexes into bank (0 to 3), not set codes; a graphic byte below 0x80 uses
		// gl, and a byte from 0x80 up uses gr.
		int gl = 0;
		int gr = 2;
		// -1 means no single shift is pending; SS2 or SS3 sets it for exactly the next graphic
		// character, which resets it at once.
		int single = -1;
		boolean normal = true;
		// Clamped to the buffer, so a len that runs past the end of buf only shortens the output.
		int end = Math.min(offset + len, buf.length);

		for (int i = offset; i < end;) {
			int c = buf[i++] & 0xff;
			// Masking with 0x7f accepts both GL bytes 0x21-0x7e and GR bytes 0xa1-0xfe; 0x20, 0x7f
			// and their high-bit twins fall through to the control switch.
			if ((c & 0x7f) > 0x20 && (c & 0x7f) < 0x7f) {
				// 図形文字
				int set = bank[(single >= 0) ? single : (c < 0x80) ? gl : gr];
				single = -1;
				int code = c & 0x7f;
				// These sets take two bytes; e.g. GR bytes 0xb0 0xa1 with the kanji set give code
				// 0x3021.
				if (set == DRCS2 || set == 0x42 || set == 0x39 || set == 0x3a || set == 0x3b) {
					// A two-byte character cut off by the end of the range is dropped.
					if (i >= end) {
						break;
					}
					code = code << 8 | (buf[i++] & 0x7f);
				}
				// Full-width output applies only while the size is normal, i.e. not after SSZ or
				// MSZ.
				putChar(sb, set, code, bCharSize && normal);
				continue;
			}
			switch (c) {
			// APD and APR both produce a CRLF line break.
			case 0x0a:	// APD
			case 0x0d:	// APR
				sb.append("\r\n");
				break;
			case 0x09:
				sb.append('\t');
				break;
			case 0x20:	// SP
				sb.append((bCharSize && normal) ? '\u3000' : ' ');
				break;
			case 0x0e:	// LS1
				gl = 1;
				break;
			case 0x0f:	// LS0
				gl = 0;
				break;
			case 0x19:	// SS2
				single = 2;
				break;
			case 0x1d:	// SS3
				single = 3;
				break;
			// SSZ and MSZ both switch to half-width output for letters and spaces until NSZ.
			case 0x88:	// SSZ
			case 0x89:	// MSZ
				normal = false;
				break;
			case 0x8a:	// NSZ
				normal = true;
				break;
			case 0x1b:	// ESC
				// An ESC as the last byte is ignored.
				if (i >= end) {
					break;
				}
				int e = buf[i++] & 0xff;
				if (e == 0x6e) {			// LS2
					gl = 2;
				} else if (e == 0x6f) {		// LS3
					gl = 3;
				} else if (e == 0x7e) {		// LS1R
					gr = 1;
				} else if (e == 0x7d) {		// LS2R
					gr = 2;
				} else if (e == 0x7c) {		// LS3R
					gr = 3;
				} else if (e >= 0x28 && e <= 0x2b && i < end) {
					// 1バイト集合をG0～G3に指示
					int f = buf[i++] & 0xff;
					// A 0x20 here marks a DRCS designation; the extra byte after it (its final
					// byte) is skipped.
					bank[e - 0x28] = (f == 0x20) ? DRCS1 : f;
					i += (f == 0x20) ? 1 : 0;
				} else if (e == 0x24 && i < end) {
					// 2バイト集合をG0～G3に指示
					int f = buf[i++] & 0xff;
					int g = 0;
					// With an intermediate byte, 0x28-0x2b selects G0-G3; without one, G0 is
					// meant. So ESC 0x24 0x39 sets G0 to 0x39, and ESC 0x24 0x29 0x3a sets G1 to
					// 0x3a.
					if (f >= 0x28 && f <= 0x2b && i < end) {
						g = f - 0x28;
						f = buf[i++] & 0xff;
					}
					bank[g] = (f == 0x20) ? DRCS2 : f;
					i += (f == 0x20) ? 1 : 0;
				}
				break;
			// パラメータ付きの制御符号はパラメータを読み飛ばす
			case 0x16:	// PAPF
			case 0x8b:	// SZX
			case 0x91:	// FLC
			case 0x93:	// POL
			case 0x94:	// WMM
			case 0x97:	// HLC
			case 0x98:	// RPC
				// Parameter skips may move i past end; the loop test then stops the decoding.
				i++;
				break;
			case 0x1c:	// APS
				i += 2;
				break;
			case 0x90:	// COL
			case 0x92:	// CDC
				// A 0x20 after COL or CDC means one more parameter byte follows.
				i += (i < end && buf[i] == 0x20) ? 2 : 1;
				break;
			case 0x9d:	// TIME
				i += 2;
				break;
			case 0x95:	// MACRO: MACRO 0x4F まで
				// Scans for the 0x95 0x4f pair and then steps over it; if no pair is found, i ends
				// past the range and decoding stops.
				while (i + 1 < end && !((buf[i] & 0xff) == 0x95 && buf[i + 1] == 0x4f)) {
					i++;
				}
				i += 2;
				break;
			case 0x9b:	// CSI: 中間文字0x20の後の終端文字まで
				// Skips the parameter bytes up to the 0x20 intermediate, then that byte and the
				// final byte.
				while (i < end && buf[i] != 0x20) {
					i++;
				}
				i += 2;
				break;
			default:	// その他の制御符号
				break;
			}
		}
		return sb;
	}

	// 符号集合setの文字codeを出力する
	private void putChar(StringBuilder sb, int set, int code, boolean wide) {
		// 0 stands for 'nothing found' and is never written out.
		int uni = 0;
		switch (set) {
		case 0x4a:	// 英数
		case 0x36:	// プロポーショナル英数
			// Adding 0xfee0 maps ASCII to the full-width forms, e.g. 'A' 0x41 becomes U+FF21.
			uni = wide ? code + 0xfee0 : code;
			break;
		case 0x30:	// ひらがな
		case 0x37:	// プロポーショナルひらがな
			uni = lookup(code, OtherTable.hiraganatable, OtherTable.kanacommontable);
			break;
		case 0x31:	// カタカナ
		case 0x38:	// プロポーショナルカタカナ
			uni = lookup(code, OtherTable.katakanatable, OtherTable.kanacommontable);
			break;
		case 0x49:	// JIS X 0201 カタカナ
			uni = lookup(code, OtherTable.hankakutable);
			break;
		case 0x39:	// JIS X 0213 第1面
			// A combining-table hit packs two UTF-16 units as high << 16 | low, as
			// Jis3Table.jis0213 builds them, and is written out directly.
			int comb = lookup(code, OtherTable.jis3combtable);
			if (comb != 0) {
				sb.append((char) (comb >>> 16)).append((char) (comb & 0xffff));
				return;
			}
			uni = lookup(code, Jis3Table.jis3table, Jis12Table1.jis12table1, Jis12Table2.jis12table2,
					Jis12Table3.jis12table3);
			break;
		case 0x3a:	// JIS X 0213 第2面
			uni = lookup(code, Jis4Table.jis4table);
			break;
		case 0x42:	// 漢字
		case 0x3b:	// 追加記号
			uni = lookup(code, Jis12Table1.jis12table1, Jis12Table2.jis12table2, Jis12Table3.jis12table3,
					OtherTable.tuikakigoutable);
			// binarySearch needs kigouexcludetable to be sorted in ascending order.
			if (Arrays.binarySearch(OtherTable.kigouexcludetable, uni) >= 0) {
				// 記号名で出力する
				for (Object[] kigou : OtherTable.tuikakigoutable2) {
					// Every row whose code matches is appended, so no name is written if none
					// matches.
					if ((Integer) kigou[0] == code) {
						sb.append(kigou[1]);
					}
				}
				return;
			}
			break;
		default:	// DRCS・モザイクなどは出力しない
			break;
		}
		if (uni != 0) {
			sb.appendCodePoint(uni);
		}
	}

	// JISコードからUnicodeを引く(見つからなければ0)
	private int lookup(int code, int[][]... tables) {
		// Tables are tried in the order given, and the first hit wins.
		for (int[][] table : tables) {
			// The probe {code, 0} is compared only by its first column, so each table must be
			// sorted ascending by JIS code.
			int i = Arrays.binarySearch(table, new int[] { code, 0 }, new RplsParam.ArrayCompare());
			if (i >= 0) {
				return table[i][1];
			}
		}
		return 0;
	}
}
