/*
 * Rewrites an RPLS file in place. The bytes before the chapter table get a new recording date,
 * channel, title and encoded description, and the bytes after it get genre fields. The chapter
 * table is rebuilt from a chapter spec or replaced by 256 zero bytes. Header offsets 12 and 16
 * locate the table and the data after it. The parts are padded to multiples of 16, the offsets are
 * rewritten to match, and the file is then truncated and written back.
 */
package rpls;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/** RPLS編集クラス **/
public class MakeRpls {
	
	/**
	 * This is passed to CodeEncoder as b12o, so the description carries middle and normal size
	 * codes.
	 */
	private boolean bCharSize = true;	//文字サイズ指定コードを出力する
	
	// メインメソッド
	public boolean modFileInfo(String rplsfile,RplsInfo.FileInfo fileinfo, String chapter) {
		
		int i, j, endlen;
		byte[] mrplsca, mrplsca2, mrplsca3;
			
		try (RandomAccessFile fp = new RandomAccessFile(rplsfile, "rw")){
			endlen = (int)fp.length();
						
			mrplsca = new byte[endlen];
			fp.read(mrplsca);
		
			// RPLSの書き換え
			//チャプタ情報より前の部分
			i = RplsParam.get4Byte(mrplsca,12);
			// Rounding up pads the copy with zeros, and this array's length becomes the new
			// chapter-table offset.
			mrplsca2 = new byte[multi16Address(i)];
			System.arraycopy(mrplsca, 0, mrplsca2, 0, i);
			
			//チャプタ情報より後ろの部分
			j = RplsParam.get4Byte(mrplsca,16);
				// A zero or non-increasing offset at 16 means there is no usable following data,
				// so 256 zero bytes are used instead, which still leaves room for the genre
				// writes.
				if (j == 0 || j <= i) {
					mrplsca3 = new byte[256];
				} else {
					mrplsca3 = new byte[multi16Address(endlen - j)];
					System.arraycopy(mrplsca, j, mrplsca3, 0, endlen - j);
				}
					
				// RPLS情報
				modRplsInfo(mrplsca2, mrplsca3, fileinfo);

				//チャプタ情報を作成
				if (chapter != null){
					// 再生時間
					i = ((mrplsca[57] >> 4) * 10 + (mrplsca[57] & 0x0F)) * 3600
							+ ((mrplsca[58] >> 4) * 10 + (mrplsca[58] & 0x0F)) * 60
							+ ((mrplsca[59] >> 4) * 10 + (mrplsca[59] & 0x0F));
					// The duration above is seconds decoded from BCD hours, minutes and seconds at
					// bytes 57-59; e.g. 0x01, 0x30, 0x00 gives 3600 + 1800 = 5400.
					endlen = RplsParam.get4Byte(mrplsca, 8);
					// The base position is the 4-byte value at offset 14 in the last 22-byte entry
					// of the list found at the offset read from 8, whose entry count is at that
					// offset + 6.
					mrplsca = addChapter(getChapterCode(RplsParam.get4Byte(mrplsca,	endlen + 10 + 22 * (RplsParam.get2Byte(mrplsca, (endlen + 6)) - 1) + 14), i, chapter));
			
				} else {
					// チャプタ情報なし
					mrplsca = new byte[256];
				}
				
				// ファイル出力
				RplsParam.put4Byte(mrplsca2, 12, mrplsca2.length);					// チャプタ情報の開始アドレス
				// Both offsets point at the 16-aligned starts of the parts written below, since
				// each part's length is already a multiple of 16.
				RplsParam.put4Byte(mrplsca2, 16, (mrplsca2.length + mrplsca.length)); // 後続データの開始アドレス

				fp.seek(0);
				// Truncating first removes old bytes past the new end when the rebuilt file is
				// shorter.
				fp.setLength(0);
				fp.write(mrplsca2);
				fp.write(mrplsca);
				fp.write(mrplsca3);

			} catch (IOException e) {
				// Only I/O failures return false; runtime exceptions, such as a number that does
				// not parse in the chapter spec, propagate.
				return false;
			}
			return true;
		}

	/** チャプタ情報生成 **/
	private byte[] addChapter(long[] chapterpos){
		int i, value, chapternum;
		byte[] chapterca;
		value = 0x06 + chapterpos.length * 46;	//46は1チャプタあたりのサイズ
		chapterca = new byte[multi16Address(value)];	//テーブルサイズは16単位
		chapternum = chapterpos.length;

		// Example: three positions give 6 + 138 = 144 bytes, already a multiple of 16, and a
		// length field of 140, which leaves out the 4-byte length itself.
		RplsParam.put4Byte(chapterca, 0, (value - 4));	//チャプタテーブルlength
		RplsParam.put2Byte(chapterca, 4, (chapternum));	//チャプタ数

		i = 6;
		for (int x = 0; x < chapternum; x++) {
				// Each 46-byte entry is six fixed bytes, the position as four big-endian bytes,
				// four 0xFF bytes and then 32 zeros.
				chapterca[i++] = 0x04;
				chapterca[i++] = 0x00;
				chapterca[i++] = 0x01;
				chapterca[i++] = 0x08;
				chapterca[i++] = 0x00;
				chapterca[i++] = 0x00;
				//チャプタ位置
				chapterca[i++] = (byte) ((chapterpos[x] >>> 24) & 0xFF);	//MSB
				chapterca[i++] = (byte) ((chapterpos[x] >>> 16) & 0xFF);
				chapterca[i++] = (byte) ((chapterpos[x] >>> 8) & 0xFF);
				chapterca[i++] = (byte) (chapterpos[x] & 0xFF);
				chapterca[i++] = (byte) 0xFF;
				chapterca[i++] = (byte) 0xFF;
				chapterca[i++] = (byte) 0xFF;
				chapterca[i++] = (byte) 0xFF;
				//残りを0で埋める
				Arrays.fill(chapterca, i, i + (46 - 14), (byte) 0x00);
				i += 46 - 14;
		}
		// getChapterCode always returns at least the 0 s and 10 s positions, so index 52 is inside
		// the table.
		chapterca[6 + 46] = 0x01;				// 2件目のチャプタの先頭バイト
		return chapterca;
	}
	
	/** 情報修正メソッド **/
	private void modRplsInfo(byte[] mrplsca,byte[] mrplsca2 ,RplsInfo.FileInfo fileinfo) {
		
		CodeEncoder cjt = new CodeEncoder();
		ByteBuffer bbpdetail;
		
		// 録画日格納
		mrplsca[0x32] = (byte)getTimeCode(fileinfo.recdate[0] / 100);	// 西暦はじめ2けた 00-99
		mrplsca[0x33] = (byte)getTimeCode(fileinfo.recdate[0] - (fileinfo.recdate[0]/100) * 100); // 2015/100=20 2015-2000=15
		mrplsca[0x34] = (byte)getTimeCode(fileinfo.recdate[1]);	// 月
		mrplsca[0x35] = (byte)getTimeCode(fileinfo.recdate[2]);	// 日
		mrplsca[0x36] = (byte)getTimeCode(fileinfo.recdate[3]);	// 時
		mrplsca[0x37] = (byte)getTimeCode(fileinfo.recdate[4]);	// 分
		mrplsca[0x38] = (byte)getTimeCode(fileinfo.recdate[5]);	// 秒
		//チャンネル番号
		RplsParam.put2Byte(mrplsca, 0x40, fileinfo.chnum);
		
		//チャンネル名
		if (fileinfo.chname_jis != null) {
			System.arraycopy(fileinfo.chname_jis, 0, mrplsca, 0x43, fileinfo.chname_jis.length);
		}
		//番組名
		if (fileinfo.pname_jis != null) {
			System.arraycopy(fileinfo.pname_jis, 0, mrplsca, 0x58, fileinfo.pname_jis.length);
		}
		//番組内容
		if (fileinfo.pdetail != null) {
			bbpdetail = cjt.convToJis(fileinfo.pdetail, 1200 , bCharSize , false);
			RplsParam.put2Byte(mrplsca, 0x158, bbpdetail.position());
			System.arraycopy(bbpdetail.array(), 0 , mrplsca, 0x15A, bbpdetail.position());
		}
		
		//ジャンル情報
		RplsParam.put2Byte(mrplsca2, 12, 0x108);
		for (int x = 0; x < 3; x++) {
			mrplsca2[0x1c+4*x] = (byte)fileinfo.genretype[x];
			mrplsca2[0x1c+4*x+1] = (byte)fileinfo.genre[x];
		}
	}
	//BCDに変換する
	private int getTimeCode(int value) {
		// Division binds tighter than the shift, so 37 becomes (3 << 4) | 7 = 0x37; only 0-99 fit
		// in one BCD byte.
		return ((value / 10 << 4) | (value % 10));
	}
	
	//16の倍数に切り上げる
	private int multi16Address(int add){
		// For example, 100 becomes 112 and 112 stays 112.
		return (int) Math.ceil((double)add / 16) * 16;
		
	}
	
	// チャプタ位置を作成する
	private long[] getChapterCode(int mrplsstm, int duration, String chapter) {
		long imin;
        ArrayList<Integer> seconds = null;	// チャプタ位置(秒)
        String[] chapterList;
        // 45000 ticks per second; each position is mrplsstm plus seconds times this value,
        // computed in long arithmetic.
        imin = 45000;

        seconds = new ArrayList<>();
        seconds.add(0);
        // 0 and 10 seconds are always present, ahead of any requested points.
        seconds.add(10);
        
        // chapter has the form "1,<minutes>" or "2,h:m:s,h:m:s...". Only the first character is
        // checked, and the two-character prefix is skipped.
        if(chapter.charAt(0) == '1') {	//一定間隔(分)でチャプタを設定
        	// Example: "1,5" with a duration of 1800 adds 300, 600 and so on up to 1500; a point
        	// at or past the duration is not added.
        	for (int n = (Integer.parseInt(chapter.substring(2)) * 60); n < duration; n += (Integer.parseInt(chapter.substring(2)) * 60))
        		seconds.add(n);
        } else if (chapter.charAt(0) == '2' && chapter.length() > 2){	// 指定時刻にチャプタを設定
    		
    		chapterList = chapter.substring(2).split(",");
    		
	    	for (int n = 0; n < chapterList.length; n++) {
						
				String[] tempstr = null;	//チャプタ時刻分割用
				// 時:分:秒形式を秒に変換
				tempstr = chapterList[n].split(":");

				int chaptersec = (Integer.parseInt(tempstr[0]) * 3600 + Integer.parseInt(tempstr[1]) * 60 + Integer.parseInt(tempstr[2]));
					
					// Times are read in order, and the first one past the duration ends the list,
					// so any later entries are ignored even if they are earlier times.
					if(chaptersec > duration)	//番組の長さを越えたら終了
						break;
					
					if (chaptersec > 10)	//0秒と10秒は追加済み
						seconds.add(chaptersec);
        	}
		}
		
        // 45kHz単位に変換
        long[] seccnt = new long[seconds.size()];
        
        for(int i = 0; i < seconds.size(); i++){
        	seccnt[i] = mrplsstm + (seconds.get(i) * imin);
        }
        return seccnt;
	}
}
