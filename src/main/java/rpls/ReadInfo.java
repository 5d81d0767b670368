/*
 * Pulls programme information out of EIT, SDT and SIT sections into the shared FileInfo given to
 * the constructor. Each parse method finds its loop of descriptors by fixed header offsets and
 * hands it to parseDescriptor. parseDescriptor fills the FileInfo fields by descriptor tag and
 * returns the extended event text. Because fields are overwritten, later calls replace what
 * earlier ones set; event names and service names are kept as raw ARIB bytes, while other text is
 * decoded.
 */
package rpls;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Arrays;

/** TSのEIT・SDT・SITから番組情報を取り出すクラス **/
public class ReadInfo {
	private RplsInfo.FileInfo fi;
	private CodeDecoder decoder = new CodeDecoder();

	public ReadInfo(RplsInfo.FileInfo fi) {
		this.fi = fi;
	}

	// EIT(現在・次の番組)の最初のイベントを読み、service_idを返す
	public int parseEit(byte[] buf, int sectlen, boolean bCharSize) {
		// service_id is bytes 3-4 of an EIT section.
		fi.chnum = RplsParam.get2Byte(buf, 3);
		// The first event starts after the 14-byte EIT header. Within the event, the start time is
		// at +2 and the 12-bit descriptor length at +10.
		final int ev = 14;
		// CRCの前にイベントがある場合
		if (ev + 12 <= sectlen - 1) {
			setTime(buf, ev + 2);
			fi.pextend = parseDescriptor(buf, ev + 12, RplsParam.getLength(buf, ev + 10), bCharSize);
		}
		return fi.chnum;
	}

	// SDTからservice_idがsidのサービス名を読む
	public void parseSdt(byte[] buf, int slen, int sid, boolean bCharSize) {
		// Service entries start at byte 11, and each one is 5 header bytes plus its descriptor
		// loop; only the matching service's descriptors are read, mainly for its service name.
		for (int s = 11; s + 5 <= slen - 1; s += 5 + RplsParam.getLength(buf, s + 3)) {
			if (RplsParam.get2Byte(buf, s) == sid) {
				parseDescriptor(buf, s + 5, RplsParam.getLength(buf, s + 3), bCharSize);
				return;
			}
		}
	}

	// 部分TSのSITから最初のサービスの番組情報を読む
	public void parseSit(byte[] buf, int sectlen, boolean bCharSize) {
		// Service entries follow the transmission-info loop, whose 12-bit length is at byte 8.
		final int s = 10 + RplsParam.getLength(buf, 8);
		if (s + 4 <= sectlen - 1) {
			fi.chnum = RplsParam.get2Byte(buf, s);
			fi.pextend = parseDescriptor(buf, s + 4, RplsParam.getLength(buf, s + 2), bCharSize);
		}
	}

	// 記述子ループを読み、拡張形式イベントの項目を返す
	private String parseDescriptor(byte[] buf, int pos, int len, boolean bCharSize) {
		StringBuilder extend = new StringBuilder();
		ByteArrayOutputStream item = null;	// 記述子をまたいで続く項目
		int genrenum = 0;

		// Each descriptor is a tag byte, a length byte and a body, so pos jumps 2 + length each
		// time.
		for (int end = pos + len; pos + 2 <= end; pos += 2 + (buf[pos + 1] & 0xff)) {
			int p = pos + 2;
			switch (buf[pos] & 0xff) {
			case 0x4d:	// 短形式イベント記述子
				// Skips the 3-byte language code; the name is copied together with its length
				// byte.
				p += 3;
				fi.pname_jis = Arrays.copyOfRange(buf, p, p + 1 + (buf[p] & 0xff));
				p += 1 + (buf[p] & 0xff);
				fi.pdetail = decoder.convToUnicode(buf, buf[p] & 0xff, p + 1, bCharSize).toString();
				break;
			case 0x4e:	// 拡張形式イベント記述子
				// Skips the descriptor-number byte and the 3-byte language code.
				p += 4;
				int items = buf[p++] & 0xff;
				for (int iend = p + items; p < iend;) {
					int dlen = buf[p++] & 0xff;
					// An item with a non-empty description starts a new item. Text with an empty
					// description continues the current item, even across descriptors, so the
					// bytes are joined before decoding and a character or shift state split
					// between descriptors stays intact. Text seen before any description is
					// dropped.
					if (dlen > 0) {
						// 項目名があれば新しい項目
						appendItem(extend, item, bCharSize);
						extend.append(decoder.convToUnicode(buf, dlen, p, bCharSize)).append("\r\n");
						item = new ByteArrayOutputStream();
					}
					p += dlen;
					int ilen = buf[p++] & 0xff;
					if (item != null) {
						item.write(buf, p, ilen);
					}
					p += ilen;
				}
				break;
			case 0x54:	// コンテント記述子
				// Each 2-byte entry gives one genre (high nibble) and subgenre (low nibble); at
				// most three are kept across all content descriptors.
				for (int i = 0; i < (buf[pos + 1] & 0xff) / 2 && genrenum < 3; i++, genrenum++) {
					fi.genretype[genrenum] = (buf[p + i * 2] & 0xf0) >> 4;
					fi.genre[genrenum] = buf[p + i * 2] & 0x0f;
				}
				break;
			case 0x48:	// サービス記述子
				// Steps over the service type and the provider name to reach the service-name
				// length byte.
				p += 2 + (buf[p + 1] & 0xff);
				fi.chname_jis = Arrays.copyOfRange(buf, p, p + 1 + (buf[p] & 0xff));
				break;
			case 0xc3:	// 部分TS時間記述子
				// Skips the version byte before the start time.
				setTime(buf, p + 1);
				break;
			default:
				break;
			}
		}
		// Flushes the last item, which no following description closed.
		appendItem(extend, item, bCharSize);
		return extend.toString();
	}

	// 溜めた項目の本文を変換して加える
	private void appendItem(StringBuilder extend, ByteArrayOutputStream item, boolean bCharSize) {
		if (item != null) {
			extend.append(decoder.convToUnicode(item.toByteArray(), item.size(), 0, bCharSize)).append("\r\n");
		}
	}

	// 開始時刻(MJD+BCD 5バイト)と継続時間(BCD 3バイト)
	private void setTime(byte[] buf, int pos) {
		// 40587 is the MJD of 1970-01-01, so MJD 40587 becomes epoch day 0.
		LocalDate date = LocalDate.ofEpochDay(RplsParam.get2Byte(buf, pos) - 40587);
		fi.recdate[0] = date.getYear();
		fi.recdate[1] = date.getMonthValue();
		fi.recdate[2] = date.getDayOfMonth();
		for (int i = 0; i < 3; i++) {
			fi.recdate[3 + i] = bcd(buf[pos + 2 + i]);
			fi.durtime[i] = bcd(buf[pos + 5 + i]);
		}
	}

	private int bcd(byte b) {
		// Unpacks two BCD digits, e.g. 0x21 becomes 21; the mask keeps sign extension out.
		return (b >> 4 & 0x0f) * 10 + (b & 0x0f);
	}
}
