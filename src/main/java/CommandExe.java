/*
 * Runs a batch conversion of the listed video files into a BDAV folder on a background thread, one
 * file at a time. exec stores the file list, title list and numbering offset, then starts run. run
 * first checks that the needed tools exist, then takes each file down a path chosen by suffix:
 * copy for .m2ts, splitter, timekeeper and packet conversion for .ts, or ffmpeg otherwise. The
 * bdav tool and the playlist info writer then run on the result. Each step reports through
 * addreturn, which sets its status row and throws on abort or failure, ending the batch.
 * stopProcess, called from another thread, sets abort and stops whatever is running through the
 * shared fields p and pc.
 */
import common.Param;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import rpls.CodeEncoder;
import rpls.MakeRpls;
import rpls.PacketConv;
import rpls.RplsInfo;

public class CommandExe implements Runnable {
	private FileList flist;
	private Option option;
	private StatusPanel stspanel;
	private JLabel cmdpanel;
	private Process p;
	private ArrayList<String[]> titlelist;
	private String[] filelist;
	private String fildest;
	private BufferedReader br;
	/**
	 * Added to the 0-based list index to form the five-digit stream file number; 1 for a new
	 * batch, or one past the file count already in the stream folder when adding.
	 */
	private int offset;
	/**
	 * Written by stopProcess on another thread and read by the worker in addreturn, copyfile,
	 * execTimeKeeper and run's catch, hence volatile.
	 */
	private volatile boolean abort;
	private PacketConv pc;
	private boolean bCharSize;

	public CommandExe() {
		offset = 1;
		abort = false;
		bCharSize = true;
		option = MakeBDAV.option;
		stspanel = MakeBDAV.stspanel;
		cmdpanel = stspanel.getCmdStatusPanel();

	}

	/**
	 * Returns at once; the work happens in run on a new thread. Example: adding with 3 files
	 * already in the stream folder gives offset 4, so the first new stream is numbered 00004.
	 */
	public void exec(FileList flist, String fildest, boolean addfile) {
		this.flist = flist;
		filelist = flist.getArray();
		titlelist = flist.getTitleList();
		this.fildest = fildest;

		if (addfile)
			offset = Param.getStreamHolder(this.fildest).listFiles().length + 1;
		else
			offset = 1;

		new Thread(this).start();
	}

	@Override
	public void run() {
		abort = false;
		setOnExec(true);
		cmdpanel.setForeground(Color.black);
		// Scratch folder for intermediate files, emptied after each input and removed in the
		// finally block.
		File temp = new File(Param.getTempHolder());

		try {
			// Done before the temp folder is made, so a missing tool stops the batch before
			// anything is written.
			int[] filetypes = checkFiles();

			temp.mkdir();

			for (int cnt = 0; cnt < filelist.length; cnt++) {
				String input = filelist[cnt];
				String title[] = titlelist.get(cnt);
				// Example: cnt 0 with offset 1 formats as "00001", which names both the stream
				// file and its playlist file.
				String fl = new DecimalFormat("00000").format(cnt + offset);
				String ts = Param.getStreamFile(fildest, fl);
				int filetype = filetypes[cnt];
				initialize(title[Param.TITLE], cnt, filelist.length, filetype);

				// An .m2ts is copied as is, a .ts goes through splitter, timekeeper and bd2fw, and
				// anything else is encoded by ffmpeg.
				if (filetype == StatusPanel.M2TS)
					copyfile(new File(input), new File(ts), true);
				else if (filetype == StatusPanel.TS) {
					String filtered = execSplitter(input, Param.getTempHolder());
					String noskipped = execTimeKeeper(filtered, Param.getTempHolder());
					execBd2fw(noskipped, ts);
				}
				else
					execFFmpeg(input, ts);

				execBdav(ts, Param.getBDAVHolder(fildest).getPath());

				// A .ts source is read for the programme information, since the tools may drop it
				// from the converted stream.
				String rpls = (filetype == StatusPanel.TS) ? input : ts;
				execRpls(fl, title, rpls);
				// false empties the temp folder but keeps it for the next input, so the splitter's
				// output listing sees only that input's files.
				deleteAll(temp, false);

			}

			// Reached only when every file passes; setFileCapacity then replaces the file label
			// with the total output size.
			stspanel.setJobStatus(StatusPanel.NOMEND);
			setFileCapacity();
			stspanel.setFilename("");
		} catch (Exception e) {
			// After stopProcess, addreturn throws with the abort message, so that message is shown
			// in red instead of an error trace.
			if (abort) {
				stspanel.setJobStatus(StatusPanel.ABORT);
			}
			else {
				stspanel.setJobStatus(StatusPanel.ERREND);
				e.printStackTrace();
			}
			cmdpanel.setForeground(Color.red);
			cmdpanel.setText(e.getMessage());

		} finally {
			// The temp folder itself is deleted and the controls are re-enabled whether the batch
			// ends, fails or is aborted.
			deleteAll(temp, true);
			setOnExec(false);
		}

	}

	/**
	 * Classifies each input by suffix into filetypes and marks the tools its path needs, then
	 * checks that each marked tool's command path exists. Splitter and timekeeper count only when
	 * their concept is nonzero. The packet conversion is in-process, so its slot is never marked.
	 * Example: a single .ts with splitter concept 0 checks only the timekeeper and bdav commands.
	 */
	private int[] checkFiles() throws Exception {
		int filetypes[] = new int[filelist.length];
		boolean exe[] = { false, false, false, false, false };
		/*
		 * 0: ffmpeg, 1: splitter, 2: timekeeper, 3: bd2fw, 4: bdav
		 */
		for (int cnt = 0; cnt < filelist.length; cnt++) {
			String sufix = Param.getSufix(filelist[cnt]);
			if (sufix.equalsIgnoreCase(".m2ts")) {
				exe[Param.BDAV] = true;
				filetypes[cnt] = StatusPanel.M2TS;
			} else if (sufix.equalsIgnoreCase(".ts")) {
				exe[Param.SPLITTER] = true;
				exe[Param.KEEPER] = true;
				exe[Param.BDAV] = true;
				filetypes[cnt] = StatusPanel.TS;
			} else {
				exe[Param.FFMPEG] = true;
				exe[Param.BDAV] = true;
				filetypes[cnt] = StatusPanel.OTHER;
			}
		}
		exe[Param.SPLITTER] &= (option.getConcept(Param.SPLITTER) != 0);
		exe[Param.KEEPER] &= (option.getConcept(Param.KEEPER) != 0);
		for (int cnt = 0; cnt < exe.length; cnt++) {
			if (exe[cnt] && !(new File(option.getCommand(cnt)).exists())) {
				Param.errInfoStr(MakeBDAV.mainfrm,
						"実行ファイル\"" + option.getCommand(cnt) + "\"が見つかりません。\n設定を確認して下さい。");
				throw new Exception("実行ファイル\"" + option.getCommand(cnt) + "\"が見つかりません");
			}
		}

		return filetypes;
	}

	/**
	 * Resets the labels and every one of the Param.CMDNO status rows to blank.
	 */
	public void clearAll() {
		stspanel.setFileLabel("ファイル名");
		stspanel.setFilename("");
		stspanel.setJobStatus(StatusPanel.BLANK);
		for (int cnt = 0; cnt < Param.CMDNO; cnt++)
			stspanel.setStatus(cnt, StatusPanel.BLANK);
	}

	/**
	 * Writes into the static cmdmap table, so the .ts rows reflect the current option settings
	 * before the rows are filled for this file type.
	 */
	private void initialize(String stitle, int cntfile, int filemx, int type) {
		flist.setProcIndex(cntfile);
		stspanel.setFileLabel("タイトル名     " + (cntfile + 1) + " / " + filemx);
		stspanel.setFilename(stitle);
		// The splitter and timekeeper rows of a .ts show skip or wait depending on whether those
		// steps are turned off.
		StatusPanel.cmdmap[StatusPanel.TS][Param.SPLITTER] = (option.getConcept(Param.SPLITTER) == 0)
				? StatusPanel.SKIP : StatusPanel.WAIT;
		StatusPanel.cmdmap[StatusPanel.TS][Param.KEEPER] = (option.getConcept(Param.KEEPER) == 0)
				? StatusPanel.SKIP : StatusPanel.WAIT;
		for (int cnt = 0; cnt < Param.CMDNO; cnt++)
			stspanel.setStatus(cnt, StatusPanel.cmdmap[type][cnt]);

		stspanel.setJobStatus(StatusPanel.ONPROC);
	}

	/**
	 * true turns the abort button on and disables the main frame and list editing; false reverses
	 * both.
	 */
	private void setOnExec(boolean bool) {
		stspanel.setAbortButton(bool);
		MakeBDAV.mainfrm.onProcces(!bool);
		flist.setListMode(!bool);
	}

	/**
	 * Argument order: base command, -i input, option set 0 or 1, then the output path last.
	 */
	private String execFFmpeg(String input, String output) throws Exception {
		stspanel.setStatus(Param.FFMPEG, StatusPanel.ONPROC);
		String sufix = Param.getSufix(input);
		// The alternate ffmpeg option set is used only when the ffmpeg concept is 1 and the input
		// is .mpg or .mpeg.
		boolean mpeg = option.getConcept(Param.FFMPEG) == 1
				&& (sufix.equalsIgnoreCase(".mpg") || sufix.equalsIgnoreCase(".mpeg"));

		// ffmpeg
		option.makeCmdList(Param.FFMPEG);
		option.addStrings(new String[] { "-i", input });
		option.addOption(Param.FFMPEG, mpeg ? 1 : 0);
		addreturn(Param.FFMPEG, execCmd(option.addStrings(new String[] { output }), Param.FFMPEG, null));

		return output;
	}

	/**
	 * With splitter concept 0 the input passes through untouched. Otherwise the splitter writes
	 * into the output folder and the largest file there is taken. Concept 1 picks it
	 * automatically; any other nonzero value asks the user with it preselected. Example: outputs
	 * of 100 MB and 300 MB give index 1.
	 */
	private String execSplitter(String input, String output) throws Exception {
		String file;
		if (option.getConcept(Param.SPLITTER) == 0)
			return input;

		if (option.getConcept(Param.SPLITTER) != 0)
			stspanel.setStatus(Param.SPLITTER, StatusPanel.ONPROC);
		option.makeCmdList(Param.SPLITTER);
		option.addOption(Param.SPLITTER);
		addreturn(Param.SPLITTER,
				execCmd(option.addStrings(new String[] { "-OUT", output, input }), Param.SPLITTER, null));

		// 出力ファイルの検証

		File[] dirs = new File(output).listFiles();
		int mvfl = 0;
		// If the splitter wrote nothing, the original input is used instead.
		if (dirs.length == 0)
			return input;

		long maxfsize = dirs[0].length();
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i].length() > maxfsize) {
				mvfl = i;
				maxfsize = dirs[i].length();
			}
		}

		if (option.getConcept(Param.SPLITTER) == 1)
			file = dirs[mvfl].getPath();
		else
			file = selectFile(dirs, mvfl).getPath();

		return file;
	}

	/**
	 * The output goes to the temp folder as TMK_ plus the input's name. For example, input a.ts
	 * produces TMK_a.ts.
	 */
	private String execTimeKeeper(String input, String output) throws Exception {
		if (option.getConcept(Param.KEEPER) == 0)
			return input;

		stspanel.setStatus(Param.KEEPER, StatusPanel.ONPROC);
		File indata = new File(input);
		String file = output + File.separator + "TMK_" + indata.getName();

		option.makeCmdList(Param.KEEPER);
		option.addOption(Param.KEEPER);
		int errorcode = execCmd(option.addStrings(new String[] { input, file }), Param.KEEPER, null);
		// With concept 1, exit code 1 from the timekeeper is accepted: the step is marked as an
		// error that continues, and the unprocessed input is used instead.
		if ((option.getConcept(Param.KEEPER) == 1) && (errorcode == 1) && !abort) {
			stspanel.setStatus(Param.KEEPER, StatusPanel.IGNOR);
			return input;
		} else
			addreturn(Param.KEEPER, errorcode);
		return file;
	}

	/**
	 * pc is held in a field only while converting, so stopProcess can call abortConvert on it. The
	 * boolean result is mapped to exit code 0 or 1 for addreturn.
	 */
	private void execBd2fw(String input, String output) throws Exception {

		stspanel.setStatus(Param.FCONV, StatusPanel.ONPROC);

		pc = new PacketConv();
		boolean flag = pc.fileConvert(input, output, 0, cmdpanel);
		pc = null;
		addreturn(Param.FCONV, flag ? 0 : 1);

	}

	private void execBdav(String input, String dest) throws Exception {
		// bdav
		stspanel.setStatus(Param.BDAV, StatusPanel.ONPROC);
		option.makeCmdList(Param.BDAV);
		addreturn(Param.BDAV, execCmd(option.addStrings(new String[] { input, dest }), Param.BDAV, null));

	}

	/**
	 * Reads programme info from ts, overlays the user's title list entries, and writes the result
	 * into the playlist file numbered fl.
	 */
	private void execRpls(String fl, String[] title, String ts) throws Exception {
		stspanel.setStatus(Param.RPLS, StatusPanel.ONPROC);
		String infile = Param.getPlaylistFile(fildest, fl);
		MakeRpls mrpls;
		RplsInfo fif = new RplsInfo();

		int info = fif.readFileInfo(ts);

		// A readFileInfo result of 1 becomes error code 1, which ends the batch. Any other result
		// passes 16, which leaves the row showing in progress until modFileInfo reports.
		addreturn(Param.RPLS, (info == 1) ? 1 : 16);

		if (title[Param.TITLE] != null) {
			CodeEncoder enc = new CodeEncoder();
			ByteBuffer buff = enc.convToJis(title[Param.TITLE], 255, bCharSize, false);
			// Layout is a length byte followed by the encoded bytes. For example, 10 encoded bytes
			// make an 11-byte array with element 0 set to 10.
			fif.fileif.pname_jis = new byte[buff.position()+1];
			System.arraycopy(buff.array(), 0, fif.fileif.pname_jis, 1, buff.position());
			fif.fileif.pname_jis[0] = (byte) buff.position();
		}

		// The user's content text wins. Otherwise the stream's detail is kept with the extended
		// text appended after a blank line. Failing that, the extended text alone is used, or
		// null.
		if (title[Param.CONT] != null)
			fif.fileif.pdetail = title[Param.CONT];
		else if (fif.fileif.pdetail != null) {
			if (fif.fileif.pextend != null)
				fif.fileif.pdetail += "\r\n\r\n" + fif.fileif.pextend;
		} else
			fif.fileif.pdetail = (fif.fileif.pextend != null) ? fif.fileif.pextend : null;
		if (title[Param.TIME] != null)
			fif.fileif.recdate = Param.strToIntArray(title[Param.TIME]);
		mrpls = new MakeRpls();
		// A chapter string is passed only when its first character isn't '0' and Param.common[0]
		// is nonzero.
		String chapter = (title[Param.CHAP].charAt(0) != '0') && (Param.common[0] != 0) ? title[Param.CHAP] : null;

		addreturn(Param.RPLS, mrpls.modFileInfo(infile, fif.fileif, chapter) ? 0 : 1);
	}

	/**
	 * Sums the sizes of the files in the stream folder and shows them in GB with one decimal. For
	 * example, 1610612736 bytes shows 1.5.
	 */
	private void setFileCapacity() {
		long lSize = 0;
		DecimalFormat df = new DecimalFormat("出力ファイル総容量   ####.# GB");

		File[] f = Param.getStreamHolder(fildest).listFiles();
		for (int i = 0; i < f.length; i++) {
			lSize += f[i].length();
		}
		String text = df.format((double) lSize / 1024 / 1024 / 1024);
		stspanel.setFileLabel(text);

	}

	/**
	 * Shows one radio button per file with its size in whole MB (integer division by 1048576) and
	 * preselects base. Cancel throws, which run reports as an error.
	 */
	private File selectFile(File[] dirs, int base) throws Exception {
		JPanel contpanel = new JPanel();
		contpanel.setLayout(new BoxLayout(contpanel, BoxLayout.Y_AXIS));
		contpanel.add(new JLabel("使用するファイルを選択して下さい。"));
		JRadioButton[] rdbtn = new JRadioButton[dirs.length];
		ButtonGroup rdbtngroup = new ButtonGroup();
		for (int cnt = 0; cnt < dirs.length; cnt++) {
			String rdbtntx = dirs[cnt].getName() + ":  " + (dirs[cnt].length() / 1048576)
					+ "MByte";
			rdbtn[cnt] = new JRadioButton(rdbtntx);
			contpanel.add(rdbtn[cnt]);
			rdbtngroup.add(rdbtn[cnt]);
		}
		rdbtn[base].setSelected(true);
		int ret = JOptionPane.showOptionDialog(MakeBDAV.mainfrm, contpanel, "ファイル選択",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
		if (ret != JOptionPane.OK_OPTION)
			throw new Exception("Canceled");
		File retfl = null;
		for (int cnt = 0; cnt < dirs.length; cnt++) {
			if (rdbtn[cnt].isSelected())
				retfl = dirs[cnt];
		}
		return retfl;
	}

	/**
	 * Runs on the UI thread while the worker is inside execCmd, execBd2fw or copyfile.
	 */
	public void stopProcess() {
		if (Param.questionYN(MakeBDAV.mainfrm, "ファイル作成を強制終了いたします。")) {
			// Set before the process is destroyed and waitFor returns, so addreturn sees abort and
			// throws the abort message.
			abort = true;
			if (p != null)
				p.destroy();
			if (pc != null)
				pc.abortConvert();
		}

	}

	/**
	 * Merges stderr into stdout. The reader thread drains the output to the status line, or into
	 * sink, so the process can't stall on a full pipe. waitFor returns the exit code, and join
	 * lets the last lines land. Interruption yields 1 and an IOException such as a failed start
	 * yields 2, which addreturn reports with a path hint. Every call here passes a null sink.
	 */
	private int execCmd(ArrayList<String> cmd, final int index, StringBuilder sink) {
		InputStream is = null;
		br = null;

		final String appname = Param.APPNAME[index] + ": ";

		cmdpanel.setText(appname + "start");
		// Shows the command output in the status line, or collects it into sink
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					if (sink == null) {
						String readst;
						while ((readst = br.readLine()) != null) {
							cmdpanel.setText(appname + readst);
							cmdpanel.repaint();
						}
					}
					else {
						String readst;
						while ((readst = br.readLine()) != null) {
							sink.append(readst).append("\n");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		};
		Thread t = new Thread(r);

		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectErrorStream(true);
		int errorcode = 0;

		try {
			p = pb.start();
			is = p.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));
			t.start();
			errorcode = p.waitFor();
			t.join();
		} catch (InterruptedException e) {
			errorcode = 1;
		} catch (IOException e) {
			errorcode = 2;
		} finally {
			try {
				if (br != null)
					br.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
		}
		return errorcode;
	}

	/**
	 * abort is checked first, so any code arriving after stopProcess is reported as an abort. Code
	 * 0 marks normal end, 16 leaves the row as it is, 2 adds the path hint, and anything else is a
	 * plain error.
	 */
	private void addreturn(int index, int errorcode) throws Exception {
		if (abort) {
			stspanel.setStatus(index, StatusPanel.ABORT);
			throw new Exception(Param.APPNAME[index] + "を実行中に強制終了しました。");
		} else if (errorcode == 0)
			stspanel.setStatus(index, StatusPanel.NOMEND);
		else if (errorcode == 16) {
			// status is left unchanged
		}
		else if (errorcode == 2) {
			stspanel.setStatus(index, StatusPanel.ERREND);
			throw new Exception(Param.APPNAME[index] + "でエラーが発生しました。 " + Param.APPNAME[index]
					+ ".exe のパスを確認して下さい。");
		} else {
			stspanel.setStatus(index, StatusPanel.ERREND);
			throw new Exception(Param.APPNAME[index] + "でエラーが発生しました。");
		}
	}

	/**
	 * Copies in chunks of at most 1 MiB with transferTo and updates the percentage only when it
	 * changes. Example: a 3 MiB file shows 33%, 66% and 100%.
	 */
	private void copyfile(File in, File out, boolean overwrite) throws Exception {
		// Without overwrite an existing output is kept; run always passes true.
		if (out.exists() && overwrite == false)
			return;

		stspanel.setStatus(Param.FCONV, StatusPanel.ONPROC);

		boolean okCopy = true;
		try (
				FileInputStream inStream = new FileInputStream(in);
				FileChannel inChannel = inStream.getChannel();
				FileOutputStream outStream = new FileOutputStream(out);
				FileChannel outChannel = outStream.getChannel()) {

			long lTargetSize = inChannel.size();
			long lReadSize = 0;
			// A zero-length input gives a chunk of 0 and skips the loop, so the copy counts as
			// successful.
			long lBuffSize = Math.min(lTargetSize, 0x100000);
			int iParsent = 0;
			int iIncParsent = 0;

			while (lTargetSize > lReadSize) {
				lReadSize += inChannel.transferTo(lReadSize, lBuffSize, outChannel);
				iParsent = Math.round(100L * lReadSize / lTargetSize);
				if (iIncParsent != iParsent) {
					iIncParsent = iParsent;
					cmdpanel.setText("ファイルをコピーしています: " + iParsent + "%");
				}
				if (abort) {
					throw new Exception();
				}
			}
		} catch (Exception e) {
			// Any failure, including the abort exception, is turned into code 1. addreturn in
			// finally then throws the abort or error message.
			okCopy = false;
		} finally {
			addreturn(Param.FCONV, okCopy ? 0 : 1);
		}
	}

	/**
	 * Recursive delete. Children are always removed, but flag decides whether the top folder
	 * itself goes. Deletion stops at the first failure and returns false.
	 */
	public boolean deleteAll(File file, boolean flag) {
		boolean b = true;
		if (!file.exists())
			return true;

		if (file.isFile()) {
			b = file.delete();
		} else if (file.isDirectory()) {
			// ファイルリストを取得します。
			File[] list = file.listFiles();
			for (int i = 0; i < list.length; i++) {
				b = deleteAll(list[i], true); // 再帰コール
				if (!b)
					break;
			}
			if (flag)
				b = file.delete(); // 空になったディレクトリを削除します。
		}
		return b;
	}
}
