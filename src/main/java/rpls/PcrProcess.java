/*
 * Rewrites the 4-byte header in front of each 192-byte output packet with a counter interpolated
 * between the PCR values of one PID. The caller passes each packet to getPacket with the
 * write-buffer offset of its header, then calls finish once at end of input. Packets are counted
 * until a PCR arrives, and then every header written since the last restart is filled at once.
 * Because of this, wbuf_start, packet_count and pcr_count carry over between calls.
 */
package rpls;

import java.util.Arrays;

public class PcrProcess {

	public static final int PCR_MAX_TIME_INTERVAL			 = 5000000;		// これを越えるPCR間隔は不連続とみなす
	public static final int PCR_MAX_PACKET_NUM			 = 48000;		// PCRの無いパケット数がこの値に達したら中止
	public static final int PCR_NO_PCR                    = 0;
	public static final int PCR_PACKET_INTERVAL_TOO_LONG  = 1;
	public static final int PCR_EXIST_FILE_START_POS      = 2; // PCRがファイル先頭に存在
	public static final int PCR_NOT_EXIST_FILE_START_POS  = 3; // PCRがファイル先頭で未だ存在しない
	public static final int PCR_START_NOW                 = 4; // 最初のPCRを検出
	public static final int PCR_DISCONTINUED              = 5; // PCR discontinuationが起きた
	public static final int PCR_DISCONTINUNATION_EXTENDED = 6; // PCR discontinuationが続いている
	public static final int PCR_CONNECTION_SUCCESS        = 7; // PCR間の補間に成功
	public static final int PCR_RECOVERY_FROM_DISCONTINUATION = 8; // 不連続からPCRが回復
	public static final int PCR_NO_DATA_REMAIN            = 9;
	public static final int PCR_REMAINING_DATA_PROCESSED  = 10;

	/* 変数 */
	int pid;
	boolean bWbufRestart, bWbufReverted;// BUFのリスタート、巻き戻り
	int wbuf_start;   // 補間開始のBUF位置：リスタート時に設定
	int wbuf_prev;    // 現在処理のBUF位置の前回値
	int wbuf_bottom;  // 巻き戻り直前のBUF位置
	int wbuf_top;     // 巻き戻り直後のBUF位置
	int wbuf_tmp;     // 書き込み用の一時位置
	
	/**
	 * packet_count counts packets since the last restart; packet_count1 keeps its value at the PCR
	 * that opened a discontinuity.
	 */
	int packet_count = 0;
	int packet_count1= 0;
	int packet_count2= 0; // 前回のPCR間のパケット数

	/**
	 * pcr_count is the running output counter, pcr1 the last PCR seen, and pcr2 the length of the
	 * last filled interval, all in PCR units.
	 */
	long pcr_count=0, pcr=0, pcr1=0, pcr2=0;
	
	boolean bFirstPacket;
	boolean bPcrDiscon; 
	boolean bPcrStarted; // 一度でもPCRが処理されたらTRUEにする
	boolean bBufLock = false;// BUFのロック状態
	
	public PcrProcess(int pcrPid) {
		pid              = pcrPid;
		packet_count     = 0;
		packet_count1    = 0;
		pcr_count        = 0;
		pcr1             = 0;
		bPcrDiscon       = false;
		bPcrStarted      = false;
		bFirstPacket     = true;
		bWbufRestart     = true;
		bWbufReverted    = false;
	}
	
	/**
	 * The very first call only zeroes the header at wbuf_prev and records whether the file opens
	 * on a PCR.
	 */
	public int getPacket(byte[] srcBuf, int pos, byte[] dstBuf, int wbuf_prev) {
		if (bFirstPacket) {
			bFirstPacket     = false;
			Arrays.fill(dstBuf, wbuf_prev, wbuf_prev + 4, (byte) 0);
			this.wbuf_prev   = wbuf_prev;
			if (RplsParam.getPid(srcBuf, pos) == pid && isPcrData(srcBuf, pos)) {
				pcr1          = getPcrValue(srcBuf, pos);              // Preset PCR value
				bPcrStarted   = true; 
				bPcrDiscon    = false;
				return PCR_EXIST_FILE_START_POS;
			}
			 
			return PCR_NOT_EXIST_FILE_START_POS;
			
		}

		packet_count++;
		// The check is for equality after each increment, so it fires once the count since the
		// last restart reaches the limit.
		if (packet_count == PCR_MAX_PACKET_NUM) {
			return PCR_PACKET_INTERVAL_TOO_LONG;
		}
		
		// After a restart, this header becomes the first one the next fill rewrites, and the lock
		// read through getLock is set.
		if (    bWbufRestart  ) {
			bWbufRestart      = false;
			bWbufReverted     = false;
			wbuf_start        = wbuf_prev;
			bBufLock          = true;
		} else if(wbuf_prev<this.wbuf_prev ) {
			// BUFが戻った時は戻る前後の位置を保存
			bWbufReverted     = true;
			// A smaller offset means the write buffer wrapped; the fill loops jump from
			// wbuf_bottom to wbuf_top when they reach it.
			wbuf_bottom       = this.wbuf_prev;
			wbuf_top          = wbuf_prev;
			bBufLock          = false;     // 巻き戻り時はBUFをLOCKしない
		}
		this.wbuf_prev        = wbuf_prev;
		if (RplsParam.getPid(srcBuf, pos) == pid && isPcrData(srcBuf, pos)) { // pidCheck
			pcr               = getPcrValue(srcBuf, pos); // 現在のPCR値取り出し

			// 前回のPCR値との差分からPCR間隔を取り出す（PCRの一周 2^33*300 を考慮）
			long intervalTime = (pcr >= pcr1) ? pcr - pcr1 : pcr + 2576980377600L - pcr1;

			if (!bPcrStarted) {  // 最初のPCR
				bPcrStarted     = true;  //Pcrの開始
				bPcrDiscon      = true;  // PCR Discontinued !!!
				pcr1            = pcr;
				packet_count1   = packet_count;
				return PCR_START_NOW;
			}
    	
			// Past the limit, the PCR becomes the new base. packet_count and wbuf_start are kept,
			// so the pending headers are filled when the PCR recovers.
			if (!bPcrDiscon && intervalTime > PCR_MAX_TIME_INTERVAL) {
				bPcrDiscon      = true; // PCR Discontinued
				pcr1            = pcr;
				packet_count1   = packet_count;
				return PCR_DISCONTINUED;
			}
    	
			if (bPcrDiscon && intervalTime > PCR_MAX_TIME_INTERVAL) {
				pcr1            = pcr;
				packet_count1   = packet_count;
				return PCR_DISCONTINUNATION_EXTENDED;
			}
    	
			// 上記条件クリア後、PCR値割合だけ増やしたPCRカウント値と、本来のPCR値を登録
			if (!bPcrDiscon) {	//現在PCRが存在する
				// Each pending header gets an even share of the interval. For example, pcr_count
				// 1000, intervalTime 600 and packet_count 3 give 1200, 1400 and 1600.
				wbuf_tmp        = wbuf_start;
				for (int i = 0; i < packet_count; i++) {
					long counter=pcr_count + intervalTime * (i+1) / packet_count;
					// Only the low 30 bits of the counter are kept, written big-endian into the
					// header.
					dstBuf[wbuf_tmp + 0] = (byte)((counter&0x3F000000L)>>24);
					dstBuf[wbuf_tmp + 1] = (byte)((counter&0x00FF0000L)>>16);
					dstBuf[wbuf_tmp + 2] = (byte)((counter&0x0000FF00L)>>8);
					dstBuf[wbuf_tmp + 3] = (byte)(counter&0x000000FFL);
					// 最新位置の増加＋巻き戻し設定
					if(!   bWbufReverted   ){
						wbuf_tmp+=192;
					}else if (wbuf_tmp != wbuf_bottom) {
						wbuf_tmp+=192;
					}else {
						wbuf_tmp = wbuf_top;
					}
				}
				pcr_count          += intervalTime;
				pcr2                = intervalTime;
				pcr1                = pcr; //次データ使用
				packet_count2       = packet_count;  // 前回のパケット数
				packet_count        = 0;
				bWbufRestart        = true;         // BUFリスタート
				return PCR_CONNECTION_SUCCESS;
			} else { // PCR不連続状態からの復帰
				wbuf_tmp            = wbuf_start;
				for (int i = 0; i < packet_count; i++) {
					// The rate is measured only over the packets since the discontinuity PCR, then
					// applied to all pending packets. For example, packet_count 10, packet_count1
					// 4 and intervalTime 600 give steps of 100, up to pcr_count+1000.
					long counter=pcr_count + intervalTime * (i+1) / (packet_count - packet_count1);
					dstBuf[wbuf_tmp + 0] = (byte)((counter&0x3F000000L)>>24);
					dstBuf[wbuf_tmp + 1] = (byte)((counter&0x00FF0000L)>>16);
					dstBuf[wbuf_tmp + 2] = (byte)((counter&0x0000FF00L)>>8);
					dstBuf[wbuf_tmp + 3] = (byte)(counter&0x000000FFL);
					if(   !bWbufReverted    ){// 最新位置の増加＋巻き戻し設定
						wbuf_tmp+=192;
					}else if (wbuf_tmp != wbuf_bottom) {
						wbuf_tmp+=192;
					}else {
						wbuf_tmp = wbuf_top;
					}
				}
				// Advances by the total written above, 1000 in that example, so the next span
				// continues from the last header.
				pcr_count          += intervalTime*packet_count/(packet_count-packet_count1);
				pcr2                = intervalTime;
				pcr1                = pcr;
				packet_count2       = packet_count-packet_count1; // 復旧/次データまでの実データパケット数
				packet_count        = 0;
				bPcrDiscon          = false; // PCR recovered
				bWbufRestart        = true;
				return PCR_RECOVERY_FROM_DISCONTINUATION;
			}
		}
	    return PCR_NO_PCR;
	}

	public int finish(byte[] dstBuf) {
		if (packet_count == 0) 
			return PCR_NO_DATA_REMAIN;
		
		// 残りのパケットは前回のPCR間隔で補間
		wbuf_tmp        = wbuf_start;
		for (int i = 0; i < packet_count; i++) {
			// Packets after the last PCR are given the rate of the last interval: pcr2 ticks per
			// packet_count2 packets. With no interval yet (a single PCR), both are 0 and every
			// packet keeps pcr_count.
			long counter = pcr_count + pcr2 * (i+1) / Math.max(packet_count2, 1);
			dstBuf[0 + wbuf_tmp] = (byte)((counter&0x3F000000L)>>24);
			dstBuf[1 + wbuf_tmp] = (byte)((counter&0x00FF0000L)>>16);
			dstBuf[2 + wbuf_tmp] = (byte)((counter&0x0000FF00L)>>8);
			dstBuf[3 + wbuf_tmp] = (byte)(counter&0x000000FFL);
			if(!   bWbufReverted   ){// 最新位置の増加＋巻き戻し設定
				wbuf_tmp+=192;
			}else if (wbuf_tmp != wbuf_bottom) {
				wbuf_tmp+=192;
			}else {
				wbuf_tmp = wbuf_top;
			}
		}
		return PCR_REMAINING_DATA_PROCESSED;
	
	}
	
	public boolean getLock(){
		return bBufLock;
	}
	
	/* PCRの開始フラグを表す5バイトの存在を確認 */
	private boolean isPcrData(byte[] buf, int pos) {
		// Uses the MPEG-TS layout: in byte 3, bit 0x20 marks an adaptation field; byte 4 is its
		// length; in byte 5, bit 0x10 is the PCR flag.
		if (((buf[pos + 3] & 0x20) == 0)
				|| (buf[pos + 4] == 0)
				|| ((buf[pos + 5] & 0x10) == 0)) {
			return false;
		}
		return true;
	}
	
	/* PCR取得 */
	private long getPcrValue(byte[] buf, int index) {
		index = index + 6;
		// The 33-bit base runs from byte 6 to the top bit of byte 10, and the 9-bit extension is
		// the low bit of byte 10 plus byte 11.
		long pcr_base=((long) ( buf[index + 0]&0xff)<<25)+
					  ((long) ( buf[index + 1]&0xff)<<17)+
					  ((long) ( buf[index + 2]&0xff)<<9)+
					  ((long) ( buf[index + 3]&0xff)<<1)+
					  ((long) ( buf[index + 4]&0x80)>>7);
		long pcr_extension=((long)(buf[index + 4]&0x1)<<8) +
			((long)(buf[index + 5]&0xff));

		// The result is base times 300 plus extension, which is why the wraparound in getPacket
		// adds 2^33 × 300.
		return pcr_base * 300 + pcr_extension;
	}
	
}
