/*
 * Fills FileInfo with recording metadata, taken either from a file with a fixed binary header or
 * from a raw transport stream. rplsTsCheck picks the format from the first 1024 bytes, and
 * readFileInfo then branches on it. For the header format, readRplsInfo decodes fields directly.
 * For a stream, ReadTsFile finds a SIT, or an EIT and then the SDT of the service it names, near
 * the middle of the file, and ReadInfo parses them into the same FileInfo.
 */
package rpls;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

public class RplsInfo {
	private static final int DEFAULTTSFILEPOS = 50;		// ファイル先頭からの読み込み位置(%)
	
	private static final int MAXFLAGNUM = 256;
	
	private static final int FILE_INVALID = 0;
	private static final int FILE_RPLS = 1;
	/**
	 * The stream codes equal the packet length and are passed straight to ReadTsFile as psize.
	 */
	private static final int FILE_188TS = 188;
	private static final int FILE_192TS = 192;
	
	private boolean bCharSize = true;
	
	private boolean bSonyRpls;
	private boolean bPanaRpls;

	private int fform;
	
	public FileInfo fileif;
	
	public RplsInfo() {
		fileif = new FileInfo();
	}

	public class FileInfo {
		public int[] recdate;
		public int[] durtime;
		public byte[] chname_jis;
		public byte[] pname_jis;
		public String pdetail;
		public String pextend;
		public int chnum;
		public int[] genretype;
		public int[] genre;
		public ArrayList<String> chaptime;
		
		public FileInfo() {
			recdate = new int[6];
			durtime = new int[3];
			genretype = new int[3];
			genre = new int[3];
			pextend = "";
			chaptime = new ArrayList<String>();
		}
	}
	
	/**
	 * Returns 0 on success, PID_INVALID (65535) when a stream holds no usable SIT or EIT, and 1
	 * when any exception is thrown. An unrecognised file (code 0) reaches getSitEit with packet
	 * size 0, where the position arithmetic divides by zero, so it ends as 1.
	 */
	public int readFileInfo(String fname) {
		ReadTsFile tss = new ReadTsFile();
		ReadInfo readinfo = new ReadInfo(fileif);
		
		try {
			try (RandomAccessFile raf = new RandomAccessFile(fname, "r")) {
				// ファイル形式チェック、ファイルポインタは先頭へ移動される
				fform = rplsTsCheck(raf);
				
				try (FileChannel rfc = raf.getChannel()) {
					if (fform == FILE_RPLS) {
						readRplsInfo(rfc, fileif);
					} else {
						byte[] buf = new byte[ReadTsFile.PSIBUFSIZE];
						Arrays.fill(buf, (byte) 0x00);
						
						int pid = tss.getSitEit(rfc, buf, fform, DEFAULTTSFILEPOS);
						if (pid == ReadTsFile.PID_INVALID) {
							return pid;
						} else if (pid == ReadTsFile.PID_SIT) {
							int sectlen = RplsParam.getSectionLength(buf, 0);
							readinfo.parseSit(buf, sectlen, bCharSize);
						} else {
							final int sectlen = RplsParam.getSectionLength(buf, 0);
							// parseEit's result is used as the service id for the SDT lookup,
							// which rescans from the same 50% point and reuses buf.
							pid = readinfo.parseEit(buf, sectlen, bCharSize);
							
							if (tss.getSdt(rfc, buf, fform, pid, DEFAULTTSFILEPOS)) {
								final int slen = RplsParam.getSectionLength(buf, 0);
								readinfo.parseSdt(buf, slen, pid, bCharSize);
							}
						}
					}
				}
			}	
			return 0;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return 1;
	}
		
	/**
	 * Loads the whole file into one array and reads fields at fixed offsets or at offsets stored
	 * in it: 4-byte pointers at 8, 12 and 16 lead to the program list, the chapter list and the
	 * maker block.
	 */
	public void readRplsInfo(FileChannel rfc, FileInfo fi) throws Exception {
		int plen = 0;
			
		final CodeDecoder decoder = new CodeDecoder();
			
		rfc.position(0);
		byte[] buf = new byte[(int)rfc.size()];
		rfc.read(ByteBuffer.wrap(buf));
			
		final int infooffset = 16;
		final int metaoffset = RplsParam.get4Byte(buf, infooffset);

		bSonyRpls = rplsMakerCheck(buf, metaoffset, 0x108);
		bPanaRpls = rplsMakerCheck(buf, metaoffset, 0x103);
		
		// Each byte holds two decimal digits; 0x12 at 50 and 0x34 at 51 give 1234.
		fi.recdate[0] = getDecValue(buf, 50) * 100 + getDecValue(buf, 51);
		fi.recdate[1] = getDecValue(buf, 52);
		fi.recdate[2] = getDecValue(buf, 53);
		fi.recdate[3] = getDecValue(buf, 54);
		fi.recdate[4] = getDecValue(buf, 55);
		fi.recdate[5] = getDecValue(buf, 56);
		fi.durtime[0] = getDecValue(buf, 57);
		fi.durtime[1] = getDecValue(buf, 58);
		fi.durtime[2] = getDecValue(buf, 59);
		fi.chnum = RplsParam.get2Byte(buf, 64);
		plen = buf[67] & 0xff;
		fi.chname_jis = Arrays.copyOfRange(buf, 68, 68 + plen);
		plen = buf[88] & 0xff;
		fi.pname_jis = Arrays.copyOfRange(buf, 89, 89 + plen);
		plen = RplsParam.get2Byte(buf, 344);
		fi.pdetail = decoder.convToUnicode(buf, plen, 346, bCharSize).toString();
			
		if (bSonyRpls == true) {
			// 番組詳細の直後に番組拡張情報が続く
			final int elen = RplsParam.get2Byte(buf, metaoffset + 0x38);
			fi.pextend = decoder.convToUnicode(buf, elen, 346 + plen, bCharSize).toString();
			// Three genre slots, 4 bytes apart, each giving a type byte and a genre byte.
			for (int i = 0; i < 3; i++) {
				fi.genretype[i] = buf[metaoffset + 0x1c + i * 4 + 0] & 0xff;
				fi.genre[i] = buf[metaoffset + 0x1c + i * 4 + 1] & 0xff;
			}
		}
			
		final int offsetpos = 8;
		final int plstinfooff = RplsParam.get4Byte(buf, offsetpos);
			
		// ProgramInfoのNumberofProgramを得る
		final int nummpos = plstinfooff + 0x0a + 0x16
				* (RplsParam.get2Byte(buf, plstinfooff + 0x06) - 1);
		// 最後のProgramInfoからFile End時のSTCを得る 1/45000秒単位
		final int endstcpos = nummpos + 0x0e;
		// Program entries are 0x16 bytes from offset 0x0a; with a count of 3 at plstinfooff + 6
		// the last entry starts at plstinfooff + 0x36, and its value at +0x0e is the reference for
		// chapter times.
		final int endstc = RplsParam.get4Byte(buf, endstcpos);
			
		// Chapter情報オフセットを得る
		final int plstitemoff = RplsParam.get4Byte(buf, 0x0c);
			
		// Chapterの数を得る
		final int chapnumpos = plstitemoff + 0x04;
		final int chapnum = RplsParam.get2Byte(buf, chapnumpos);
			
		// 各チャプター情報の長さ
		final int chapentry = 46;
			
		// 各チャプターのSTCの位置
		final int chapstcpos = 6;
			
		fi.chaptime.clear();
		// Only entries whose first byte is 4 become chapters; a clock difference of 2,700,000
		// divided by 45000 is 60 s, shown as 00:01:00.
		for (int i = 0; i < chapnum; i++) {

			int npos = plstitemoff + 0x06 + chapentry * i;
			
			int actctrl = buf[npos] & 0xff;
			
			if (actctrl == 4) {
				int chapstc = RplsParam.get4Byte(buf, 
						npos + chapstcpos) - endstc;
				fi.chaptime.add(secToTime(chapstc / 45000));
			}
		}
	}
	
	/**
	 * Decodes one binary-coded decimal byte: 0x59 gives 59.
	 */
	private int getDecValue(byte[] buf, int addr) {
		return ((buf[addr] & 0xf0) >>> 4) * 10 + (buf[addr] & 0x0f);
	}
	
	/**
	 * 3725 seconds gives 01:02:05; hours do not wrap at 24.
	 */
	private String secToTime(int stc) {
		int hh = stc / 3600;
		int mm = (stc % 3600) / 60;
		int ss = stc % 60;
		return String.format("%02d:%02d:%02d", hh, mm, ss);
	}
		
	private boolean rplsMakerCheck(final byte[] data, int metaoffset,
			int makercode) {
		// A zero offset means no maker block, so every maker flag is false.
		if (metaoffset == 0)
			return false;
			
		final int mpos = metaoffset + 0x0c;
		if (RplsParam.get2Byte(data, mpos) != makercode) {
			return false;
		}
		return true;
	}

	
	/**
	 * The 188-byte layout needs sync bytes at 0, 188, 376 and 564; the 192-byte layout has a
	 * 4-byte prefix, putting them at 4, 196, 388 and 580. Bytes past the end of a short file stay
	 * zero and fail every check, giving FILE_INVALID.
	 */
	public int rplsTsCheck(RandomAccessFile raf) throws IOException {
		// RPLS/TSチェックを行う
		// ファイル形式を返す
					
		byte[] block = new byte[1024];
		Arrays.fill(block, (byte)0x00);
		
		raf.seek(0);
		raf.read(block);
		if (block[0] == (byte)0x50 && block[1] == (byte)0x4c
				&& block[2] == (byte)0x53 && block[3] == (byte)0x54) {
			return FILE_RPLS;
		}
			
		if (block[0] == (byte)0x47 && block[188] == (byte)0x47
				&& block[376] == (byte)0x47 && block[564] == (byte)0x47) {
			return FILE_188TS;
		}
			
		if (block[4] == (byte)0x47 && block[196] == (byte)0x47
				&& block[388] == (byte)0x47 && block[580] == (byte)0x47) {
			return FILE_192TS;
		}
			
			return FILE_INVALID;
	}

}
