package rpls;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import javax.swing.JLabel;

/**
 * Converts a transport stream file packet by packet; mode 0 rewrites the 4-byte packet prefix from
 * interpolated PCR values, mode 1 rewrites an existing 4-byte prefix into a 27 MHz counter, and
 * any other mode only copies packets.
 */
public class PacketConv {


	private static final int MAX_PSI_SIZE                  = (1024*4);
	private static final int PID_PAT                       = 0x0000;
	private static final int MAX_ES_NUM                    = 32;
	private static final int MAX_PROGRAM_COUNT             = 252;
	private boolean bB192Conv;
	private boolean bFtoBConv;
	private volatile boolean abort = false;	// abort flag

	public boolean fileConvert(String srcFileName, String dstFileName, int mode, JLabel CvProLabel)
	{
		bB192Conv=mode == 0;
		bFtoBConv=mode == 1;

		try{
			try (RandomAccessFile srcFile = new RandomAccessFile(srcFileName, "r")) {
				FileChannel srcFileChannel = srcFile.getChannel();
				try (RandomAccessFile dstFile = new RandomAccessFile(dstFileName, "rw")) {
					FileChannel dstFileChannel = dstFile.getChannel();

					TsFileRW tsRw = new TsFileRW(srcFileChannel, dstFileChannel, mode, CvProLabel);
					PcrProcess pcrProc = null;
					TsFourByteHeader fbConv = null;
					if( bFtoBConv )
						fbConv = new TsFourByteHeader();
					int ret;
					// The PCR PID must be known before conversion, so the file is scanned once for
					// PAT and PMT and then rewound for the real pass.
					if (bB192Conv) { //PCRパケットの調整
						srcFile.seek(0);
						TsPIDs tspids = new TsPIDs();
						if(!getPatAndPmt(tsRw, tspids) )
							return false;
						pcrProc = new PcrProcess(tspids.pcr);
					} 
					// Rewinds the source for the copy pass with a new reader, so that what the reader
					// has already buffered (and, in mode 0, scanned for PAT/PMT) is not read twice.
					srcFile.seek(0);
					tsRw = new TsFileRW(srcFileChannel, dstFileChannel, mode, CvProLabel);
					byte[] readBuffer = tsRw.getReadBuffer();
					byte[] writeBuffer = tsRw.getWriteBuffer();
					while (true) {
						if (abort) throw new Exception("Aborted");
						// A negative return means end of input; in mode 0 the packets after the
						// last PCR still need counters, so finish is called before the final
						// flush.
						if ((ret = tsRw.readFile()) < 0) {
							if (bB192Conv) {
								pcrProc.finish(writeBuffer);
							}
							tsRw.finish();
							return true;
						}
						int offset = tsRw.copyPacket();
						if (bB192Conv) {
							// PCR処理に則ったデータを書き出し.
			      			switch(pcrProc.getPacket(readBuffer, ret, writeBuffer, offset)) {
							case PcrProcess.PCR_PACKET_INTERVAL_TOO_LONG:
								System.out.println("PCRパケットを検出できません.変換を中止します.\n");
								System.out.println("PCR_PIDが間違っているか、途中でPCR_PIDが変わった可能性があります.\n");
								return false;
							case PcrProcess.PCR_EXIST_FILE_START_POS:
							case PcrProcess.PCR_NOT_EXIST_FILE_START_POS:
								break;
							case PcrProcess.PCR_NO_PCR:
							case PcrProcess.PCR_START_NOW:
							case PcrProcess.PCR_DISCONTINUED:
							case PcrProcess.PCR_DISCONTINUNATION_EXTENDED:
								tsRw.setLock(pcrProc.getLock());
								break;
							case PcrProcess.PCR_CONNECTION_SUCCESS: //PCR間の補間が終わったのでロック解除
							case PcrProcess.PCR_RECOVERY_FROM_DISCONTINUATION:
							    tsRw.setLock(false);
							break;
							case PcrProcess.PCR_NO_DATA_REMAIN:
							case PcrProcess.PCR_REMAINING_DATA_PROCESSED:
							default:
								tsRw.setLock(pcrProc.getLock());
							}
						}else{
							if( bFtoBConv ){
								fbConv.headerConv(readBuffer, ret, writeBuffer, offset);
							}
						}
						tsRw.writeFile();
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns false and prints the reason when no PAT, no usable PMT PID or no PMT is found; on
	 * success tspids.pcr and tspids.video are filled from the first PMT listed.
	 */
	boolean getPatAndPmt(TsFileRW tsRw, TsPIDs tspids) throws IOException { //TSファイルから有効なPAT/PMTを取り出す

		byte[] psiBuf     = new byte[MAX_PSI_SIZE];
		Arrays.fill(psiBuf, (byte) 0);
		// PATスキャン
		tspids.pat        = PID_PAT;
		// The result 0 means no section with a valid CRC was found before end of file.
		int psiLength=getPsiPacket(tsRw, psiBuf, tspids.pat);
		if (psiLength== 0) {
			System.out.println("PATパケットを検出できませんでした.\nTSファイルのパケットサイズ(188/192)を再確認して下さい.\n");
			return false;
		}
		tspids.programcount = parsePat(psiBuf, tspids.pmt);
		if (tspids.programcount == 0) {
			System.out.println("PATから有効なPMT_PIDを検出できませんでした.\n正常なTSファイルでは無い可能性があります.\n");
			return false;
		}
		// PMTスキャン
		if (getPsiPacket(tsRw, psiBuf, tspids.pmt[0])==0) {
			System.out.println("有効なPMTパケットを検出できませんでした.\n"
					+ "表示されているPMT_PIDが正しいか確認して下さい. PMT_PID : "
					+ tspids.pmt[0]);
			return false;
		}
		parsePmt(psiBuf, tspids, true, true);
		return true;
	}

	
	/**
	 * Collects packets of the given PID until one whole section passes the CRC check, and returns
	 * its length (section_length + 3), or 0 at end of file.
	 */
	private int getPsiPacket(TsFileRW tsRw, byte[] psiBuf, int pid) throws IOException{
		int     ret;
		int     offset;
		boolean bFound          = false;	// CRCの正しいセクションを取得できた
		boolean bInSection      = false;	// セクションの途中まで読み込み済み
		int     readLength      = 0;		// psiBufに読み込んだデータ長
		int     sectionLength   = 0;
		byte[]	buffer		    = tsRw.getReadBuffer();
		do {
			if ((ret = tsRw.readFile()) < 0)
				break;
			// The packet starts at the read position plus the packet offset, which skips a 4-byte
			// prefix in 192-byte packets.
			offset          = ret + tsRw.getPacketOffset();
			tsRw.nextPacket();

			if (RplsParam.getPid(buffer, offset) == pid) {
				// パケットがPSI情報の先頭を表すかチェック
				boolean bPacketStartOri = RplsParam.isPsiTop(buffer, offset);
				int adapFieldLength     = RplsParam.getAdapFieldLength(buffer, offset);
				int zeroheadersize      = RplsParam.getPointerFieldLength(buffer, offset);
				boolean bFirst          = true;	// pointer_field未処理
				int length;

				// headersize starts after the 4-byte TS header and any adaptation field, and walks
				// through the 188-byte packet one section piece at a time.
				for (int headersize = adapFieldLength + 4; headersize < 188; headersize += length) {
					boolean bSectionStart;
					if (!bPacketStartOri) {
						// 前のパケットから続くデータ
						length          = 188 - headersize;
						bSectionStart   = false;
					} else if (bFirst && zeroheadersize != 0) {
						// pointer_fieldの後ろは前のセクションの続き
						headersize++;
						length          = zeroheadersize;
						bSectionStart   = false;
						bFirst          = false;
					} else {
						if (bFirst && zeroheadersize == 0) {
							headersize++;
							bFirst      = false;
						}
						// スタッフィングに達したらこのパケットは終了
						if ((0xff & buffer[headersize + offset]) == 0xff) {
							break;
						}
						// Adds 3 for the table_id and section_length bytes, and clips to the
						// packet end when the section continues in the next packet.
						length          = RplsParam.getSectionLength(buffer, offset + headersize) + 3;
						if (headersize + length > 188) {
							length      = 188 - headersize;
						}
						bSectionStart   = true;
					}

					// Pieces that continue a section are only kept when its start was seen;
					// otherwise they are dropped.
					if (bInSection && !bSectionStart) {
						System.arraycopy(buffer, offset + headersize, psiBuf, readLength, length);
						readLength += length;
					}
					if (bSectionStart) {
						System.arraycopy(buffer, offset + headersize, psiBuf, 0, length);
						readLength     = length;
						sectionLength  = RplsParam.getSectionLength(psiBuf, 0);
						bInSection     = true;
					}

					// 全PSIデータを読み込んだ場合のみCRC判定
					if (bInSection && readLength >= sectionLength + 3) {
						if (RplsParam.calc_crc32(psiBuf, sectionLength + 3) == 0) {
							bFound = true;
							break;
						}
						bInSection = false;
					}
				}
			}
		} while (!bFound);
		if (bFound) {
			return sectionLength + 3;
		}
		return 0;
	}

	/*
	 PAT構造例
		Program association section(PAT)
		  table_id                     = 0
		  section_syntax_indicator     = 1
		  reserved1                    = 3
		  section_length               = 45
		  transport_stream_id          = 0
		  reserved2                    = 3
		  version_number               = 0
		  current_next_indicator       = 1
		  section_number               = 0
		  last_section_number          = 0
		
		  Program map PID
		    program_number             = 101 PMT_PID=unknown
		    reserved                   = 3 NW_PID=8191
		
		  Program map PID
		    program_number             = 102 PMT_PID=1111
		    reserved                   = 3
		
		  Program map PID
		    program_number             = 103 PMT_PID=1112
		    reserved                   = 3
		
		  Program map PID
		    program_number             = 221 PMT_PID=1113
		    reserved                   = 3
		
		  crc_32                       = 0x4e7400
	*/
	private int parsePat(byte[] psiBuf, int[] pmt) {

		int i;
		int find;								// 重複チェックフラグ
		int programcount  = 0;					// 番組の数
		int data_pos  = 8;  									// 最初の番組データのある位置

		int data_count = RplsParam.getSectionLength(psiBuf, 0);	// セクション長
		// Entries are 4 bytes, program_number then PID, and start after the 8-byte header; the
		// last 4 bytes of the section are the CRC.
		for (int pos = data_pos; pos < data_count - 1; pos += 4) {
			int program_id = RplsParam.get2Byte(psiBuf, pos);
			int pmt_pid = RplsParam.getPidValue(psiBuf, pos + 2); 	// pidを取り出す

			// program_number 0 carries the network PID, not a PMT, so it is skipped.
			if (program_id != 0x0000) {
				// program_map_pidの重複が無いかチェック
				find  = 1;
				for (i = 0; i < programcount; i++) {
					if (pmt_pid == pmt[i]) {
						find = 0;
					}
				}
				
				// 重複してないので登録
				if (find == 1) {
					pmt[programcount++] = pmt_pid;
				}
			}
		}
		
		return programcount;
	}

	
	/*
	PMT構造例
	Program map section (PMT)
	  table_id                     = 2
	  section_syntax_indicator     = 1
	  reserved1                    = 3
	  section_length               = 73
	  program_number               = 102
	  reserved2                    = 3
	  version_number               = 0
	  current_next_indicator       = 1
	  section_number               = 0
	  last_section_number          = 0
	  reserved3                    = 7
	  PCR_PID                      = 238
	  reserved4                    = 15
	  program_info_length          = 0
	
	  Stream Information (Table2-29, Table2-39 [ALL PIDS] [HD] [1seg] [mobile])
	    stream type                = 2
	    reserved                   = 7
	    ES_PID                     = 238
	    reserved                   = 15
	    ES_info_length             = 0
	
	    Stream Detail
	      ----Resolution           (1080i)
	      ----Aspect Ratio         (16:9)
	      ----Frame Rate           (29.97 FPS)
	
	  Stream Information (Table2-29, Table2-39 [ALL PIDS] [HD] [1seg] [mobile])
	    stream type                = 15
	    reserved                   = 7
	    ES_PID                     = 239
	    reserved                   = 15
	    ES_info_length             = 0
	
	    Stream Detail
	      Audio Component Type     (dual mono)
	      ES Multi-Lingual Flag    (1: ISO639 2 bytes for each of 2 languages are described)
	      Main Component Flag      (1: main audio)
	      Quality Indicator        (0: reserved for future use)
	      Sampling Rate            (0: reserved for future use)
	      ISO 639 speech 1         (jpn)
	      ISO 639 speech 2         (eng)
	
	  Stream Information (Table2-29, Table2-39 [ALL PIDS] [HD] [1seg] [mobile])
	    stream type                = 15
	    reserved                   = 7
	    ES_PID                     = 240
	    reserved                   = 15
	    ES_info_length             = 0
	
	    Stream Detail
	      Audio Component Type     (Full delegation)
	      ES Multi-Lingual Flag    (1: ISO639 2 bytes for each of 2 languages are described)
	      Main Component Flag      (1: main audio)
	      Quality Indicator        (0: reserved for future use)
	      Sampling Rate            (0: reserved for future use)
	      ISO 639 speech 1         (jpn)
	      ISO 639 speech 2         (eng)
	
	  CA                           = 10 ECM_PID=288
	  crc_32                       = 0x576aedff
	*/
	private void parsePmt(byte[] psiBuf, TsPIDs tspids, boolean searchVideoPid, boolean searchPcrPid) {

		// 本データの大きさを取得
		int data_count = RplsParam.getSectionLength(psiBuf, 0);
		// program_info_lengthの大きさを取得
		int information_length = RplsParam.getLength(psiBuf, 10);
		
		// PCR_PID取得
		tspids.pcr = RplsParam.getPidValue(psiBuf, 8);
		
		// program_info_length分飛ばした後, 本体データの読込を開始
		for (int pos = 12 + information_length; pos < data_count - 1; pos  += 5 + RplsParam.getLength(psiBuf, pos+3)) {
			int stream_type       = psiBuf[pos];
			
			// video PIDの確認
			if (stream_type == 0x02) {
				tspids.video = RplsParam.getPidValue(psiBuf, pos + 1);
			} 
		}
	}

	private class TsPIDs {
			int pat;
			int[] pmt = new int[MAX_PROGRAM_COUNT];
			int programcount;
			int video;
			int pcr;
			private TsPIDs(){
				pat = PID_PAT;
				Arrays.fill(pmt, 0);
				programcount  = 0;
				video = -1;
				pcr   = -1;
			}
	}

	public void abortConvert()
	{
		abort = true;
	}
	
	/**
	 * Used in mode 1; converts the timestamp in the 4-byte prefix of each packet into a 27 MHz
	 * counter.
	 */
	private class TsFourByteHeader{
		int counterHL=0, counterH=0, counterL=0;

		private void headerConv(byte[] srcBuffer, int offset, byte[] dstBuffer, int wbuf_first)
		{
			// counterLNew is a 13-bit value from the low bit of byte 0, byte 1 and the high nibble
			// of byte 2; counterLow is the 12-bit value from the rest of byte 2 and byte 3.
			final int counterLNew = ((srcBuffer[offset]&1)<<12)+((srcBuffer[offset+1]&0xFF)<<4)+((srcBuffer[offset+2]&0xF0)>>4);
			final int counterLow = ((srcBuffer[offset+2]&0xF)<<8)+(srcBuffer[offset+3]&0xFF);
			// カウンタが戻ったら上位カウンタを進める
			if(counterLNew<counterL)counterH+=8000;
			counterL=counterLNew;
			counterHL=counterH+counterL;
			// Each unit of counterHL is 3375 counter ticks and each counterLow step is 3375/3072;
			// for example counterHL 2 and counterLow 1536 give 6750 + 1687.5, stored as 8437.
			final long counter = (long)(counterHL*3375.0+counterLow*3375.0/3072);
			// Only the low 30 bits are written; the top two bits of byte 0 stay clear.
			dstBuffer[wbuf_first+0] = (byte) ((counter&0x3F000000)>>24);
			dstBuffer[wbuf_first+1] = (byte) ((counter&0x00FF0000)>>16);
			dstBuffer[wbuf_first+2] = (byte) ((counter&0x0000FF00)>>8);
			dstBuffer[wbuf_first+3] = (byte) ((counter&0x000000FF));
		}
		
	}
	
}
