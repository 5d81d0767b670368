/*
 * Scans a transport stream file, starting at a percentage of its length, for whole PSI sections
 * carried on a few fixed PIDs. The inner TsReadProcess refills one 64 KiB buffer from the channel,
 * locks onto the 0x47 sync byte and hands out the buffer offset of each packet. getSitEit and
 * getSdt walk each packet's payload and rebuild sections that span packets in per-table buffers.
 * They copy the first section that passes the CRC and content checks into the caller's array, and
 * stop at that match, at end of data or after 1000 buffer reads.
 */
package rpls;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class ReadTsFile {
	/**
	 * Size of each reassembly buffer and the size callers give the psi and sdt arrays, since up to
	 * section length + 3 bytes are copied into them.
	 */
	public static final int PSIBUFSIZE = 65536;
	public static final int PID_PAT = 0;
	public static final int PID_SIT = 31;
	public static final int PID_EIT = 18;
	public static final int PID_SDT = 17;
	public static final int PID_INVALID = 65535;

	private static final int READBUFSIZE = 65536;
	/**
	 * Caps buffer fills per scan, so one scan reads at most about 1000 × 65536 bytes before giving
	 * up.
	 */
	private static final int MAXREADCOUNT = 1000;

	private static final int TSPACKETSIZE = 188;

	public ReadTsFile() {
		super();
	}

	/**
	 * Each scan builds its own instance, so read position and fill count are never shared between
	 * scans.
	 */
	private class TsReadProcess {
		FileChannel rfc;
		byte[] databuf;
		ByteBuffer bbuf;
		/**
		 * psize is the on-disk packet length; poffset is how many bytes precede the 188-byte
		 * packet inside it, e.g. 4 when psize is 192.
		 */
		int psize, poffset;
		int datasize, readlen, pos;
		int readcount;
		boolean bShowError;

		private TsReadProcess(FileChannel rfc, int psize) {
			this.rfc = rfc;
			this.psize = psize;
			poffset = psize - TSPACKETSIZE;
			databuf = new byte[READBUFSIZE];
			bbuf = ByteBuffer.wrap(databuf);
			datasize = readlen = pos = readcount = 0;
			bShowError = true;
		}

		public void setPosition(int position) throws IOException {
			// Rounds the percentage point down to a whole packet: for a 1,880,000-byte file, psize
			// 188 and position 50, 94,000,000 / 18,800 = 5000 packets, so reading starts at byte
			// 940,000.
			long offset = (rfc.size() * position) / (psize * 100) * psize;
			rfc.position(offset);
			bbuf.clear();
			rfc.read(bbuf);
			// Skipping poffset bytes puts the next get() on the sync byte of the first packet.
			bbuf.position(poffset);
			readcount++;
		}

		public int getPacketTsFileRead() throws IOException {
			// Refills when less than one packet is left: compact keeps the unread tail, read
			// appends after it, flip makes it readable again.
			if (bbuf.remaining() < psize) {
				// -1 and -3 mean the read cap was hit; -2 and -4 mean the channel returned too
				// little data, as at end of file. Any negative value ends the caller's loop.
				if (readcount >= MAXREADCOUNT)
					return -1;
				bbuf.compact();
				rfc.read(bbuf);
				if (bbuf.position() < psize) {
					// 一応エラー処理
					return -2;
				}
				bbuf.flip();
				readcount++;
			}

			long error = 0;
			byte tc0 = bbuf.get();

			// On a missing sync byte, bytes are skipped one at a time until a 0x47 is followed by
			// 0x47 exactly one and two packet lengths later, so a stray 0x47 inside payload is not
			// taken as a boundary.
			if (tc0 != 0x47) {
				// Room for the candidate plus both look-ahead sync positions, so the absolute get
				// calls stay inside the data.
				int resyncLen = psize * 2 + 1 + poffset;

				while (true) {
					if (bbuf.remaining() < resyncLen) {
						if (readcount >= MAXREADCOUNT)
							return -3;
						bbuf.compact();
						rfc.read(bbuf);
						if (bbuf.position() < resyncLen) {
							// 一応エラー処理
							return -4;
						}
						bbuf.flip();
						bbuf.position(poffset);
						readcount++;
					}
					tc0 = bbuf.get();
					if (tc0 == 0x47) {
						final int pos = bbuf.position() - 1;
						final byte tsc1 = bbuf.get(pos + psize);
						final byte tsc2 = bbuf.get(pos + psize * 2);
						if (tsc1 == 0x47 && tsc2 == 0x47)
							break;
					}
					// Counts every skipped byte for the message below.
					error++;
				}

				if (bShowError == true)
					System.out.println(error + "バイトの不正なデータを削除しました。");
			}

			// Returns the sync byte's index in databuf and moves past the whole packet, so the
			// next call starts at the next sync byte.
			int pos = bbuf.position() - 1;
			bbuf.position(pos + psize);
			return pos;
		}
	}

	/**
	 * Returns PID_SIT or PID_EIT according to which table's section was copied into psi, or
	 * PID_INVALID when the scan ends without either, read errors included. sp is the start point
	 * in percent of the file size.
	 */
	public int getSitEit(FileChannel rfc, byte[] psi, int psize, int sp)
			throws IOException {

		// One reassembly buffer per table, since sections of the three PIDs can arrive interleaved
		// packet by packet.
		byte[] sitdata = new byte[PSIBUFSIZE];
		byte[] eitdata = new byte[PSIBUFSIZE];
		byte[] patdata = new byte[PSIBUFSIZE];

		Arrays.fill(sitdata, (byte) 0x00);
		Arrays.fill(eitdata, (byte) 0x00);
		Arrays.fill(patdata, (byte) 0x00);

		// The b flags mark a section being collected, the ps flags a finished result, and the n
		// counters the bytes collected so far.
		boolean bsit = false;
		boolean beit = false;
		boolean bpat = false;
		boolean pssit = false;
		boolean pseit = false;
		boolean pspat = false;
		int nsit = 0;
		int neit = 0;
		int npat = 0;
		// Set from the accepted PAT; an EIT is accepted only when its bytes 3–4 equal this value,
		// so a PAT must come first in the stream.
		int pmtpid = 0;
		int crc32 = 0;

		TsReadProcess rp = new TsReadProcess(rfc, psize);
		rp.setPosition(sp);

		final byte[] databuf = rp.databuf;
		int pos;

		readloop:
		while ((pos = rp.getPacketTsFileRead()) >= 0) {
			final int pid = RplsParam.getPid(databuf, pos);

			// トランスポートストリーム形式に関わる情報などは
			// 飛ばす。
			if (pid != PID_SIT && pid != PID_EIT && pid != PID_PAT)
				continue;

			final boolean bf = RplsParam.isPsiTop(databuf, pos);
			// Start of the payload within the packet, where the walk begins.
			final int bp = RplsParam.getAdapFieldLength(databuf, pos) + 4;
			// Header読み飛ばしのポインタ

			final int sf = RplsParam.getPointerFieldLength(databuf, pos);
			// ポインタフィールドを得る
			// 0x00のときオフセットを移動、次のパケットまで有効

			boolean newpsi = true;

			// シークを開始
			int q = bp;
			// Each pass takes ne bytes at q in one of three ways. In a continuation packet it
			// takes the rest of the payload. When the pointer field is nonzero it takes the
			// leading tail of an earlier section. Otherwise it takes one whole section starting at
			// q, clipped to the packet end, and only then is psif true.
			while (q < TSPACKETSIZE) {
				int ne = 0;
				boolean psif = false;
				int xp = 0;

				if (bf == false) {
					// psi-topでないパケットでは全てコピー
					ne = TSPACKETSIZE - q;
					psif = false;
				} else if (newpsi == true && sf != 0) {
					// 新PSIの先頭は sf で有効パケット開始
					q += 1;
					ne = sf;
					newpsi = false;
					psif = false;
				} else {
					// 区切り文字と有効data開始オフセット
					if (newpsi == true && sf == 0) {
						// pointer_fieldが0
						// ポインターフィールドを飛ばす
						q += 1;
						newpsi = false;
					}

					xp = databuf[pos + q] & 0xff;

					// A 0xff where a section should begin is stuffing, so the rest of this packet
					// carries no section.
					if (xp == 0xff)
						// 両方とも有効値が無し、無視
						break;

					// 有効パケットサイズを計算 - 1パケットに複数テーブル有り
					ne = RplsParam.getSectionLength(databuf, pos + q) + 3;

					// 有効パケットサイズがTSパケットより大きい場合はセットし
					// ない
					if ((q + ne) > TSPACKETSIZE)
						ne = TSPACKETSIZE - q;

					psif = true;
				}

				if (pid == PID_SIT) {
					// SITをコピーする
					if (bsit == true && psif == false) {
						// Continuation bytes are appended only while a section is open; with no
						// section started they are dropped.
						System.arraycopy(databuf, pos + q, sitdata, nsit, ne);
						nsit += ne;
					}

					if (psif == true) {
						// A new section start discards any partial one; the zero fill keeps bytes
						// of a longer earlier section out of the new one.
						Arrays.fill(sitdata, (byte) 0x00);
						System.arraycopy(databuf, pos + q, sitdata, 0, ne);

						nsit = ne;

						bsit = true;
					}

					final int len = RplsParam.getSectionLength(sitdata);
					// With len + 3 bytes present the section is complete. calc_crc32 over the
					// whole section must give 0; otherwise clearing bsit drops it and collection
					// waits for the next section start.
					if (bsit == true && nsit >= len + 3) {
						crc32 = RplsParam.calc_crc32(sitdata, len + 3);
						if (crc32 == 0) {
							final int t = sitdata[0] & 0xff;
							// Only a section whose first byte is 127 ends the scan.
							if (t == 127) {
								System.arraycopy(sitdata, 0, psi, 0, len + 3);
								pssit = true;
								break readloop;
							}
						}
						bsit = false;
					}
				}

				if (pid == PID_EIT) {
					// EITをコピーする
					if (beit == true && psif == false) {
						System.arraycopy(databuf, pos + q, eitdata, neit, ne);
						neit += ne;
					}

					if (psif == true) {
						Arrays.fill(eitdata, (byte) 0x00);
						System.arraycopy(databuf, pos + q, eitdata, 0, ne);

						neit = ne;

						beit = true;
					}

					final int len = RplsParam.getSectionLength(eitdata);
					if (beit == true && neit >= len + 3) {
						crc32 = RplsParam.calc_crc32(eitdata, len + 3);
						final int pgid = RplsParam.get2Byte(eitdata, 3);
						// Needs a found PAT, bytes 3–4 equal to pmtpid, first byte 0x4e, byte 6
						// zero, a section length above 15 and a passing CRC check.
						if (pspat == true && pgid == pmtpid
								&& eitdata[0] == 0x4e
								&& eitdata[6] == 0x00 && len > 0x0f
								&& crc32 == 0) {
							System.arraycopy(eitdata, 0, psi, 0, len + 3);
							pseit = true;
							break readloop;
						}
						beit = false;
					}
				}

				// Once pspat is set, PAT packets are ignored, so pmtpid keeps its first value.
				if (pid == PID_PAT && pspat == false) {
					// PATをコピーする
					if (bpat == true && psif == false) {
						System.arraycopy(databuf, pos + q, patdata, npat, ne);
						npat += ne;
					}

					if (psif == true) {
						Arrays.fill(patdata, (byte) 0x00);
						System.arraycopy(databuf, pos + q, patdata, 0, ne);

						npat = ne;

						bpat = true;
					}

					final int len = RplsParam.getSectionLength(patdata);
					if (bpat == true && npat >= len + 3) {
						crc32 = RplsParam.calc_crc32(patdata, len + 3);
						final int t = patdata[0] & 0xff;
						if (crc32 == 0 && t == 0) {
							// Walks 4-byte entries from offset 8 and keeps the first nonzero
							// two-byte value at an entry start; entries 0x0000 then 0x0400 give
							// 0x0400. If all are zero, pspat stays false and a later PAT is tried.
							for (int s = 8; s < len - 1; s += 4) {
								pmtpid = RplsParam.get2Byte(patdata, s);
								if (pmtpid != 0) {
									pspat = true;
									break;
								}
							}

						}
						bpat = false;
					}
				}
				q += ne;
			}
		}

		if (pssit == true)
			return PID_SIT;
		if (pseit == true)
			return PID_EIT;
		return PID_INVALID;
	}

	/**
	 * Scans PID 17 packets the same way as getSitEit. Returns true once a section whose first byte
	 * is 0x42 and that passes the CRC check lists service id sid, after copying that whole section
	 * into sdt; returns false at end of data or on read errors.
	 */
	public boolean getSdt(FileChannel rfc, byte[] sdt, int psize, int sid,
			int sp) throws IOException {
		byte[] sdtdata = new byte[PSIBUFSIZE];
		Arrays.fill(sdtdata, (byte) 0x00);
		boolean bsdt = false;
		int nsdt = 0;

		int xp = 0;

		TsReadProcess rp = new TsReadProcess(rfc, psize);
		rp.setPosition(sp);

		final byte[] databuf = rp.databuf;
		int pos;
		boolean ret = false;
		while ((pos = rp.getPacketTsFileRead()) >= 0) {
			if (RplsParam.getPid(databuf, pos) != PID_SDT)
				continue;

			final boolean bf = RplsParam.isPsiTop(databuf, pos);
			final int bp = RplsParam.getAdapFieldLength(databuf, pos) + 4;
			// Header読み飛ばしのポインタ

			final int sf = RplsParam.getPointerFieldLength(databuf, pos);
			// ポインタフィールドを得る
			// 0x00のときオフセットを移動、次のパケットまで有効

			boolean newpsi = true;

			// シークを開始
			int q = bp;
			while (q < TSPACKETSIZE) {
				int ne = 0;
				boolean psif = false;

				if (bf == false) {
					// psi-topでないパケットでは全てコピー
					ne = TSPACKETSIZE - q;
					psif = false;
				} else if (newpsi == true && sf != 0) {
					// 新PSIの先頭は sf で有効パケット開始
					q += 1;
					ne = sf;
					newpsi = false;
					psif = false;
				} else {
					// 区切り文字と有効data開始オフセット
					if (newpsi == true && sf == 0) {
						// pointer_fieldが0
						// ポインターフィールドを飛ばす
						q += 1;
						newpsi = false;
					}

					xp = databuf[pos + q] & 0xff;

					if (xp == 0xff)
						// 両方とも有効値が無し、無視
						break;

					// 有効パケットサイズを計算 - 1パケットに複数テーブル有り
					ne = RplsParam.getSectionLength(databuf, pos + q) + 3;

					// 有効パケットサイズがTSパケットより大きい場合は
					// セットしない
					if ((q + ne) > TSPACKETSIZE)
						ne = TSPACKETSIZE - q;

					psif = true;
				}

				// SDTをコピーする
				if (bsdt == true && psif == false) {
					System.arraycopy(databuf, pos + q, sdtdata, nsdt, ne);
					nsdt += ne;
				}

				if (psif == true) {
					Arrays.fill(sdtdata, (byte) 0x00);
					System.arraycopy(databuf, pos + q, sdtdata, 0, ne);

					nsdt = ne;

					bsdt = true;
				}

				int len = RplsParam.getSectionLength(sdtdata);
				if (bsdt == true && nsdt >= len + 3) {
					len = RplsParam.getSectionLength(sdtdata);
					final int crc32 = RplsParam.calc_crc32(sdtdata, len + 3);
					final int t = sdtdata[0] & 0xff;
					if (crc32 == 0 && t == 0x42) {
						// Entries start at offset 11, each with a 5-byte head whose bytes 3–4 hold
						// a 12-bit length of the data that follows; elen 20 at s = 11 puts the
						// next entry at 36.
						for (int s = 11; s < len;) {
							final int data = RplsParam.get2Byte(sdtdata, s);

							int elen = ((sdtdata[s + 3] & 0x0f) << 8)
									+ (sdtdata[s + 4] & 0xff);

							if (data == sid) {
								System.arraycopy(sdtdata, 0, sdt, 0, len + 3);
								ret = true;
								break;
							}
							s = s + elen + 5;
						}
						// A section that does not list sid is dropped and the scan goes on.
						bsdt = false;
						if (ret)
							break;
					}
					bsdt = false;
				}
				if (ret)
					break;
				q += ne;
			}
			if (ret)
				break;

		}

		return ret;
	}
}
