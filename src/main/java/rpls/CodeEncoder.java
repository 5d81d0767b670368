/*
 * Encodes a UTF-16 string into ARIB 8-bit character codes inside a fixed-size ByteBuffer.
 * convToJis walks the input one character at a time and asks charclass for each character's set,
 * code and UTF-16 length. It emits locking shifts, size codes and designation escapes only when
 * ConvStatus shows the needed state is not already in place. Every lookup goes through a reverse
 * table that is built on first use and searched by binary search. For hiragana and katakana,
 * kanaChange scans ahead and compares byte costs to choose between invoking a one-byte kana set
 * into GR and writing the kana as two-byte kanji codes.
 */
package rpls;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** UnicodeからARIB 8単位符号へ変換するクラス **/
public class CodeEncoder {
	// JISコード変換テーブル
	Jis12Table1 t121 = new Jis12Table1();		// JIS第1・第2水準テーブル1
	Jis12Table2 t122 = new Jis12Table2();		// JIS第1・第2水準テーブル2
	Jis12Table3 t123 = new Jis12Table3();		// JIS第1・第2水準テーブル3
	Jis3Table t3 = new Jis3Table();			// JIS第3水準テーブル
	Jis4Table t4 = new Jis4Table();			// JIS第4水準テーブル
	OtherTable ot = new OtherTable();			// その他のテーブル

	/** UTF-16文字列をARIB 8単位符号に変換する
	 * @param in_utf16	UTF-16文字列
	 * @param iOutputLen 出力バッファの長さ
	 * @param b12o	文字サイズ指定コードを出力する
	 * @param bEol 	改行をCRに変換する
	 * @return	 ARIB 8単位符号
	 */
	public ByteBuffer convToJis(String in_utf16, int iOutputLen, boolean b12o, boolean bEol){
		// Each call starts from the ConvStatus defaults, so a first character whose set already
		// matches them is written with no escape or shift.
		ConvStatus cstatus = new ConvStatus();
		char[] in_utf16ca = in_utf16.toCharArray();
		ByteBuffer out_jis = ByteBuffer.allocate(iOutputLen);
		int info[];

		// The loop stops once fewer than 7 bytes remain, because a single character can add up to
		// that many bytes (a shift, a size code, an escape sequence and a 2-byte code). Input that
		// does not fit is dropped silently.
		for (int iUTF16Pos = 0; (iUTF16Pos < in_utf16ca.length & out_jis.remaining() >= 7 );
				iUTF16Pos+=info[2]){

			// "文字の種類"、"コード"と"文字の長さ"を取得
			info = charclass(in_utf16ca, iUTF16Pos);

			// Class 0 (unconvertible) has no case, so such characters produce no bytes and are
			// skipped by advancing info[2].
			switch (info[0]){
			// Only tab, LF and space are written here; any other code point up to 0x20 falls
			// through the inner switch with no output.
			case 1:	// 制御文字・スペース

				// タブ・改行・スペースを出力
				switch(info[1]){
				case 0x09:
					out_jis.put((byte)0x09);
					break;
				case 0x0A:
					if(bEol)
						out_jis.put((byte)0x0D);
					else
						out_jis.put((byte)0x0A);
					break;
				case 0x20:
					// With size codes on, a space is written at middle size (0x89), the same size
					// used for the one-byte G1 sets, so a size code is sent only when the current
					// size is normal.
					if (b12o && cstatus.bNormalSize){
						out_jis.put((byte)0x89);
						cstatus.bNormalSize = false;
					}
					out_jis.put((byte)0x20);
					break;
				}
				break;

			case 0x02: 	// かな共通記号

				if (b12o && !cstatus.bNormalSize){
					out_jis.put((byte)0x8A);
					cstatus.bNormalSize = true;
				}
				// No shift is sent, so this one GR byte is read through whichever kana set
				// region[1] currently holds.
				out_jis.put((byte) (info[1] + 0x80));
				break;

			// region[1] holds the index of the G set invoked into GR. The value 2 is G2, which
			// ConvStatus designates as hiragana (0x30). After ESC 0x7D sets it, each hiragana
			// costs one byte (code + 0x80) until another set is invoked.
			case 0x30: // ひらがな

				// ひらがなが続く場合、ひらがな集合をGRに呼び出す
				if((cstatus.region[1] != 2) && kanaChange(in_utf16ca,iUTF16Pos,in_utf16ca.length,0x30)) {

					out_jis.put((byte)0x1B).put((byte)0x7D);
					cstatus.region[1] = 2;
				}

				if(cstatus.region[1] == 2) {

					if(b12o && !cstatus.bNormalSize) { // 標準サイズに切り替え
						out_jis.put((byte)0x8A);
						cstatus.bNormalSize = true;
					}
					out_jis.put((byte) (info[1] + 0x80));
					break;

				} else {

					// A two-byte code needs G0 in GL (region 0), so 0x0F is sent only when an
					// earlier one-byte G1 character left G1 there.
					if(cstatus.region[0] != 0) {			// LS0
						out_jis.put((byte)0x0F);
						cstatus.region[0] = 0;
					}

					if(b12o && !cstatus.bNormalSize) { // 標準サイズに切り替え
						out_jis.put((byte)0x8A);
						cstatus.bNormalSize = true;
					}

					// 漢字集合をG0に指示
					if(cstatus.bank[0] != 0x42) {
						out_jis.put((byte)0x1B).put((byte)0x24).put((byte)0x42);
						cstatus.bank[0] = 0x42;
					}

					// 漢字コードで出力
					out_jis.putChar((char) jis12convRev(jisToUtf(info[1], ot.hiraganatable)));
					break;
				}

			case 0x31: // カタカナ

				// カタカナが続く場合、カタカナ集合をGRに呼び出す
				if((cstatus.region[1] != 3) && kanaChange(in_utf16ca,iUTF16Pos,in_utf16ca.length,0x31)) {
					// ESC 0x7C puts G3, designated as katakana (0x31), into GR; the rest of this
					// case mirrors the hiragana case.
					out_jis.put((byte)0x1B).put((byte)0x7C);
					cstatus.region[1] = 3;
				}

				if(cstatus.region[1] == 3) {

					if(b12o && !cstatus.bNormalSize) {
						// 標準サイズに切り替え
						out_jis.put((byte)0x8A);
						cstatus.bNormalSize = true;
					}
					out_jis.put((byte) (info[1] + 0x80));

					break;

				} else {

					if(cstatus.region[0] != 0) {
						// LS0
						out_jis.put((byte)0x0F);
						cstatus.region[0] = 0;
					}

					if(b12o && !cstatus.bNormalSize) {
						// 標準サイズに切り替え
						out_jis.put((byte)0x8A);
						cstatus.bNormalSize = true;
					}

					// 漢字集合をG0に指示
					if(cstatus.bank[0] != 0x42) {
						out_jis.put((byte)0x1B).put((byte)0x24).put((byte)0x42);
						cstatus.bank[0] = 0x42;
					}

					// 漢字コードで出力
					out_jis.putChar((char) jis12convRev(jisToUtf(info[1], ot.katakanatable)));
					break;
				}

			case 0x39: 	// JIS 2bytes 1面
				if(cstatus.region[0] != 0) {
					// LS0
					out_jis.put((byte)0x0F);
					cstatus.region[0] = 0;
				}

				if(b12o && !cstatus.bNormalSize) {
					// 標準サイズに切り替え
					out_jis.put((byte)0x8A);
					cstatus.bNormalSize = true;
				}

				// ESC $ F designates the two-byte set with final byte F into G0. bank[0] remembers
				// F, so repeated characters from the same set skip the three-byte escape.
				if(cstatus.bank[0] != 0x39) {
					out_jis.put((byte)0x1B).put((byte)0x24).put((byte)0x39);
					cstatus.bank[0] = 0x39;
				}

				out_jis.putChar((char) info[1]);
				break;

			case 0x3A:	// JIS 2bytes 2面
				if(cstatus.region[0] != 0) {
					// LS0
					out_jis.put((byte)0x0F);
					cstatus.region[0] = 0;
				}

				if(b12o && !cstatus.bNormalSize) {
					// 標準サイズに切り替え
					out_jis.put((byte)0x8A);
					cstatus.bNormalSize = true;
				}

				if(cstatus.bank[0] != 0x3A) {
					out_jis.put((byte)0x1B).put((byte)0x24).put((byte)0x3A);
					cstatus.bank[0] = 0x3A;
				}

				out_jis.putChar((char) info[1]);
				break;

			case 0x3B:	// 追加記号
				if(cstatus.region[0] != 0) {
					// LS0
					out_jis.put((byte)0x0F);
					cstatus.region[0] = 0;
				}

				if(b12o && !cstatus.bNormalSize) {
					// 標準サイズに切り替え
					out_jis.put((byte)0x8A);
					cstatus.bNormalSize = true;
				}

				if(cstatus.bank[0] != 0x3B) {
					out_jis.put((byte)0x1B).put((byte)0x24).put((byte)0x3B);
					cstatus.bank[0] = 0x3B;
				}

				out_jis.putChar((char) info[1]);
				break;

			case 0x42: // JIS 2bytes G0
				if(cstatus.region[0] != 0) {
					// LS0
					out_jis.put((byte)0x0F);
					cstatus.region[0] = 0;
				}

				if(b12o && !cstatus.bNormalSize) {
					// 標準サイズに切り替え
					out_jis.put((byte)0x8A);
					cstatus.bNormalSize = true;
				}

				if(cstatus.bank[0] != 0x42) {
					out_jis.put((byte)0x1B).put((byte)0x24).put((byte)0x42);
					cstatus.bank[0] = 0x42;
				}

				out_jis.putChar((char) info[1]);
				break;

			case 0x49: 	// JIS 1byte G1

				// LS1
				if(cstatus.region[0] != 1) {
					out_jis.put((byte)0x0E);
					cstatus.region[0] = 1;
				}

				// One-byte G1 characters are written at middle size when size codes are on, while
				// each two-byte and kana case switches back to normal size (0x8A).
				if(b12o && cstatus.bNormalSize) {
					// 中型サイズに切り替え
					out_jis.put((byte)0x89);
					cstatus.bNormalSize = false;
				}

				if(cstatus.bank[1] != 0x49) {
					// ESC ) F designates the one-byte set F into G1; the character code then goes
					// out as a single byte through GL.
					out_jis.put((byte)0x1B).put((byte)0x29).put((byte)0x49);
					cstatus.bank[1] = 0x49;
				}

				out_jis.put((byte)info[1]);
				break;

			// charclass gives class 0x4A to printable ASCII 0x21-0x7E, and the code byte equals
			// the ASCII value.
			case 0x4A: 	// JIS 1byte G1

				// LS1
				if(cstatus.region[0] != 1) {
					out_jis.put((byte)0x0E);
					cstatus.region[0] = 1;
				}

				if(b12o && cstatus.bNormalSize) {
					// 中型サイズに切り替え
					out_jis.put((byte)0x89);
					cstatus.bNormalSize = false;
				}

				if(cstatus.bank[1] != 0x4A) {
					out_jis.put((byte)0x1B).put((byte)0x29).put((byte)0x4A);
					cstatus.bank[1] = 0x4A;
				}

				out_jis.put((byte)info[1]);
				break;
			}
		}
		// The buffer is not flipped, so position() is the encoded length; MakeRpls reads it that
		// way, and the zero-filled array beyond it is ignored.
		return out_jis;
	}

	// 文字の種類とコードを取得する(種類0は変換できない文字)
	private int[] charclass(char[] in_utf16ca, int offset) {

		int utfLen;		//UTF-16の文字列の長さ
		int[] info;		//文字情報格納
		int wJis;		//JISコード文字
		int symbol;		//Unicodeコードポイント

		// Returns {class, code, UTF-16 length}. The class is the designation final byte convToJis
		// uses, or 1 for controls and space, 2 for kana common symbols and 0 for unconvertible
		// characters. The checks run in a fixed order and the first hit wins, so a character
		// present in several tables is classed by the earliest one, e.g. a hiragana never reaches
		// the level 1/2 lookup.
		info = new int[3];
		utfLen = 1;

		// サロゲートペア文字の際はUTF-32に変換する
		symbol = Character.codePointAt(in_utf16ca,offset);

		if (symbol > 0xFFFF) {
			// Character.codePointAt has joined a surrogate pair. An unpaired surrogate stays as
			// it is, one char long, and is skipped as a character that cannot be converted.
			utfLen = 2;
		}

		// 制御文字・スペース
		if (symbol <= 0x0020) {
			info[0] = 1;
			info[1] = symbol;
			info[2] = utfLen;
			return info;
		} else if (symbol == 0x5B) {		// [
			// If no bracketed name up to ']' matches, null comes back and the '[' is classed as
			// plain ASCII below.
			int[] kigou = tuikakigou2convRev(in_utf16ca, offset);
			if (kigou != null) {
				return kigou;
			}
		}

		if (symbol >= 0x0021 && symbol <= 0x007E) {
			// ASCIIの文字
			info[0] = 0x4A;
			info[1] = symbol;
			info[2] = utfLen;
			return info;
		}

		if (offset < (in_utf16ca.length - 1)) {
			// 2文字の組み合わせで表される文字
			wJis = jis3combconvRev((symbol << 16) | (in_utf16ca[offset + 1] & 0xffff));

			if (wJis != 0) {
				info[0] = 0x39;
				info[1] = wJis;
				info[2] = 2;
				return info;
			}
		}

		// かな共通記号
		wJis = kanacommon1convRev(symbol);
		// Every lookup uses 0 to mean no match, so a table value of 0 cannot be told apart from a
		// miss.
		if (wJis != 0) {
			info[0] = 0x02;
			info[1] = wJis;
			info[2] = utfLen;
			return info;
		}

		// ひらがな
		wJis = hiragana1convRev(symbol);
		if (wJis != 0) {
			info[0] = 0x30;
			info[1] = wJis;
			info[2] = utfLen;
			return info;
		}

		// カタカナ
		wJis = katakana1convRev(symbol);
		if (wJis != 0) {
			info[0] = 0x31;
			info[1] = wJis;
			info[2] = utfLen;
			return info;
		}

		// 半角文字
		wJis = hankaku1convRev(symbol);
		if (wJis != 0) {
			info[0] = 0x49;
			info[1] = wJis;
			info[2] = utfLen;
			return info;
		}

		// 追加記号
		wJis = tuikakigou1convRev(symbol);
		if (wJis != 0) {
			info[0] = 0x3B;
			info[1] = wJis;
			info[2] = utfLen;
			return info;
		}

		// JIS第1・第2水準
		wJis = jis12convRev(symbol);
		if (wJis != 0) {
			info[0] = 0x42;
			info[1] = wJis;
			info[2] = utfLen;
			return info;
		}

		// JIS第3水準
		wJis = jis3convRev(symbol);
		if (wJis != 0) {
			info[0] = 0x39;
			info[1] = wJis;
			info[2] = utfLen;
			return info;
		}

		// JIS第4水準
		wJis = jis4convRev(symbol);
		if (wJis != 0) {
			info[0] = 0x3a;
			info[1] = wJis;
			info[2] = utfLen;
			return info;
		}

		// 変換できない文字はスキップする
		info[0] = 0;
		info[1] = 0;
		info[2] = utfLen;
		return info;
	}

	// かなの連続を調べ、かな集合に切り替えるかを判定する
	boolean kanaChange(char[] in_utf16ca, int iUTF16Pos, int iUTF16Len, int iScanType) {

		int[] info;						// charclass()用
		// Scans from the current kana and groups hiragana and katakana into alternating runs:
		// num[k] is the length of run k and count is the index of the last run. Other characters
		// are skipped without ending a run. The scan stops once any run reaches 5 or count reaches
		// 20.
		int	iPrevType = iScanType;		// 前の連続文字

		KanaSequence	kana = new KanaSequence();

		// 数文字先読みする
		for (int iUTFPos = iUTF16Pos; iUTFPos<iUTF16Len; iUTFPos+=info[2]) {

			info =charclass(in_utf16ca, iUTFPos);

			// ひらがな・カタカナのみ数える
			if (info[0] == 0x30 || info[0] == 0x31) {

				if (info[0] == iPrevType) {
					kana.num[kana.count]++;
					if ( kana.num[kana.count] == 5) {
						break;
					}
				} else {
					kana.count++;
					if ( kana.count == 20) {
						break;
					}
					// Only two kana types are counted, so every change flips to the other one.
					iPrevType = (iPrevType == 0x30) ? 0x31 : 0x30;		// 自分以外の種類に変更
					kana.num[kana.count]++;
				}
			}
		}

		// 演算
		if (kana.num[0] == 1) {
			// A single kana before a type change, or at the end of the input, stays a two-byte
			// kanji code, while a first run of five or more always invokes the kana set.
			return false;
		} else if (kana.num[0] >= 5) {
			return true;
		}

		if (kana.count == 20) {
			return false;
		} else {
			// mincost is not reset between the two searches, so after kanacostn it holds the
			// minimum over both starts. It drops below iMinCostP only when starting with kanji
			// codes is strictly cheaper, so ties favour switching. Example with runs {2 hiragana,
			// 3 katakana}: switch-first costs 4, then 9 or 10, so 9; kanji-first costs 4, then
			// 4+3=7, and 7 < 9 returns false.
			kana.kanacostc(0,0);
			int iMinCostP = kana.mincost;
			kana.kanacostn(0,0);
			if (kana.mincost < iMinCostP) {
				return false;
			}
		}
		return true;
	}

	// 逆引きテーブルを作成してUnicodeからJISコードを引く
	private int hankaku1convRev(int symbol) {
		// The reverse table is built on first use, and the flag stops later calls from rebuilding
		// it; each *convRev lookup below follows this pattern.
		if (!ot.hank_ini) {
			ot.hankakutable_r = RplsParam.makeRevTable(ot.hankakutable);
			ot.hank_ini = true;
		}
		return utfToJis(symbol,ot.hankakutable_r);
	}

	private int hiragana1convRev(int symbol) {
		if (!ot.hira_ini) {
			ot.hiraganatable_r = RplsParam.makeRevTable(ot.hiraganatable);
			ot.hira_ini = true;
		}
		return utfToJis(symbol,ot.hiraganatable_r);
	}

	private int jis12convRev(int symbol) {
		int wJis;

		// The tables are tried in a fixed order and the first nonzero code wins, so jis12wintable
		// takes priority for a code point listed in more than one.
		if (!t123.j12w_ini) {
			t123.jis12wintable_r = RplsParam.makeRevTable(t123.jis12wintable);
			t123.j12w_ini = true;
		}
		wJis = utfToJis(symbol,t123.jis12wintable_r);
		if (wJis != 0) {
			return wJis;
		}
		if (!t121.j121_ini) {
			t121.jis12table1_r = RplsParam.makeRevTable(t121.jis12table1);
			t121.j121_ini = true;
		}
		wJis = utfToJis(symbol,t121.jis12table1_r);
		if (wJis != 0) {
			return wJis;
		}
		if (!t122.j122_ini) {
			t122.jis12table2_r = RplsParam.makeRevTable(t122.jis12table2);
			t122.j122_ini = true;
		}
		wJis = utfToJis(symbol,t122.jis12table2_r);
		if (wJis != 0) {
			return wJis;
		}
		if (!t123.j123_ini) {
			t123.jis12table3_r = RplsParam.makeRevTable(t123.jis12table3);
			t123.j123_ini = true;
		}
		wJis = utfToJis(symbol,t123.jis12table3_r);
		return wJis;
	}

	private int jis3convRev(int symbol) {
		if (!t3.jis3_ini) {
			t3.jis3table_r = RplsParam.makeRevTable(t3.jis3table);
			t3.jis3_ini = true;
		}
		return utfToJis(symbol,t3.jis3table_r);
	}

	private int jis3combconvRev(int symbol) {
		if (!ot.jis3_ini) {
			ot.jis3combtable_r = RplsParam.makeRevTable(ot.jis3combtable);
			ot.jis3_ini = true;
		}
		return utfToJis(symbol,ot.jis3combtable_r);
	}

	private int jis4convRev(int symbol) {
		if (!t4.jis4_ini) {
			t4.jis4table_r = RplsParam.makeRevTable(t4.jis4table);
			t4.jis4_ini = true;
		}
		return utfToJis(symbol,t4.jis4table_r);
	}

	private int kanacommon1convRev(int symbol) {
		if (!ot.kana_ini) {
			ot.kanacommontable_r = RplsParam.makeRevTable(ot.kanacommontable);
			ot.kana_ini = true;
		}
		return utfToJis(symbol,ot.kanacommontable_r);
	}

	private int katakana1convRev(int symbol) {
		if (!ot.kata_ini) {
			ot.katakanatable_r = RplsParam.makeRevTable(ot.katakanatable);
			ot.kata_ini = true;
		}
		return utfToJis(symbol,ot.katakanatable_r);
	}

	private int tuikakigou1convRev(int symbol) {
		if (!ot.tuik_ini) {
			ot.tuikakigoutable_r = RplsParam.makeRevTable(ot.tuikakigoutable);
			ot.tuik_ini = true;
		}
		return utfToJis(symbol,ot.tuikakigoutable_r);
	}

	// "[記号名]"形式の追加記号を検索する
	private int[] tuikakigou2convRev(char[] in_utf16ca, int offset) {
		int[] info = null;
		int iPos;
		String cTemp = null;
		int iUTF16Len = 0;

		// Looks for ']' from offset+1 to offset+5, so a match spans at most six UTF-16 units,
		// brackets included. The reverse map is keyed by the whole bracketed string. The method
		// returns null when no ']' is in range or the string is not in the map.
		for (iPos = (offset +1); iPos < (offset + 6) && iPos < in_utf16ca.length; iPos++){
			if (in_utf16ca[iPos] == 0x5D) {
				iUTF16Len = iPos - offset + 1;
				cTemp = new String(in_utf16ca,offset,iUTF16Len);
				break;
			}
		}
		if (cTemp != null) {
			if(!ot.tui2_ini) {
				ot.tuikakigoutable2_r = RplsParam.makeRevMap(ot.tuikakigoutable2);
				ot.tui2_ini = true;
			}
			Integer imjis = ot.tuikakigoutable2_r.get(cTemp);

			if (imjis != null) {
				info = new int[3];
				info[0] = 0x3B;
				info[1] = imjis;
				info[2] = iUTF16Len;
			}
		}
		return info;
	}

///////////////////////////////////////////////////////

	// JISコードからUnicodeを引く
	private int jisToUtf(int symbol,int[][] ptable) {
		int	iResult = 0;
		int iSearch;

		// Arrays.binarySearch needs ptable sorted by its first column under ArrayCompare. The
		// probe carries only the key, and a miss gives a negative index, which leaves the result
		// at 0.
		iSearch = Arrays.binarySearch(ptable, new int[] { symbol, 0x00}, new RplsParam.ArrayCompare());

		if (iSearch >=0) {	// 見つかれば対応する値を返す
			iResult = ptable[iSearch][1];
		}
		return iResult;
	}

	// UnicodeからJISコードを引く
	private int utfToJis(int symbol,int[][] ptable) {
		int	iResult = 0;
		int iSearch;

		// This is the same search as jisToUtf but run on reverse tables, so the key column holds
		// Unicode code points.
		iSearch = Arrays.binarySearch(ptable, new int[] { symbol, 0x00}, new RplsParam.ArrayCompare());

		if (iSearch >=0) {	// 見つかれば対応する値を返す
			iResult = ptable[iSearch][1];
		}
		return iResult;
	}

	// 追加記号をUnicodeに変換する(除外対象の記号は0)
	private int tuikakigou1conv(int symbol) {
		int	iResult;

		iResult = jisToUtf(symbol,ot.tuikakigoutable);

		// kigouexcludetable must be sorted ascending for this binary search; a symbol listed there
		// maps to 0, the same as a code with no entry.
		if (iResult == 0) {
			return 0;
		}	else if (Arrays.binarySearch(ot.kigouexcludetable, iResult) >= 0) {
			// 除外対象の記号
			return 0;
		} else {
			return iResult;
		}
	}

///////////////////////////////////////////////////////
	// 状態クラス
	private class ConvStatus{

		public int[] region = new int[2];		// 0:GL 1:GR
		public int[] bank = new int[4];			// 0:G0 1:G1 2:G2 3:G3
		public boolean bSingleShift;			// シングルシフト中
		public int region_GL_backup;			// GL一時保管用
		public boolean bXCS;					// XCS有効
		public boolean bNormalSize;				// 標準サイズかどうか

		/**
		 * Defaults: GL=G0, GR=G2, G0 kanji (0x42), G1 0x4A, G2 hiragana (0x30), G3 katakana (0x31)
		 * and normal size. convToJis compares against these values, so characters that match them
		 * need no escapes.
		 */
		public ConvStatus(){
			this.region[0] = 0;
			this.region[1] = 2;
			this.bank[0] = 0x42;
			this.bank[1] = 0x4A;
			this.bank[2] = 0x30;
			this.bank[3] = 0x31;
			this.bSingleShift = false;
			this.region_GL_backup = 0;
			this.bXCS = false;
			this.bNormalSize = true;
		}
	}

	// 連続したかなの変換コストを計算する
	private class KanaSequence {
		int count;		// 種類が切り替わった回数
		int num[] = new int[256];	// 文字数
		/**
		 * 0 means no path has been costed yet; each cost method replaces it with any complete path
		 * total that is lower or equal.
		 */
		int mincost ;

		public KanaSequence(){
			this.count = 0;
			Arrays.fill(num, 0);
			mincost = 0;
		}

		// かな集合に切り替える場合のコスト
		public void kanacostc(int pos, int base) {

			// A switch costs 2 bytes for the escape plus 1 per kana, and the next run may switch
			// again or use kanji codes. The recursion visits every path, up to about 2^count of
			// them.
			int	cost =  base + 2 + this.num[pos];
			if (pos == this.count) {
				if (cost <= this.mincost || this.mincost == 0) {
					this.mincost = cost;	// Keep
				}
				return;
			}

			// 次の文字の処理へ
			this.kanacostc(pos + 1, cost);
			this.kanacostn(pos + 1, cost);
		}

		// 漢字コードで出力する場合のコスト
		public void kanacostn(int pos, int base) {

			// Kanji codes cost 2 bytes per kana, and the run after them is costed by kanacostp.
			int cost = base + 2 * this.num[pos];
			if (pos == this.count) {
				if (cost <= this.mincost || this.mincost == 0) {
					this.mincost = cost;	// Keep
				}
				return;
			}
			// 次の文字の処理へ
			this.kanacostp(pos + 1, cost);
		}

		// 呼び出し済みのかな集合を続けて使う場合のコスト
		public void kanacostp(int pos, int base) {

			// The set already in GR is reused at 1 byte per kana, with no escape cost.
			int cost =  base + this.num[pos];
			if (pos == this.count) {
				if (cost <= this.mincost || this.mincost == 0) {
					this.mincost = cost;	// Keep
				}
				return;
			}
			// 次の文字の処理へ
			this.kanacostc(pos + 1, cost);
			this.kanacostn(pos + 1, cost);
		}
	}
}
