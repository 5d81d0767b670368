/*
 * Holds each external application's command path, option text and a numeric choice, loaded from
 * Param as NUL-separated strings, and builds a tabbed Swing panel for editing them. Callers start
 * a command line with makeCmdList and then append option words or other strings to the same list.
 * Option text can hold several option sets separated by an escape character, and addOption(index,
 * opt) chooses one of them. optionSettingPanel must run before saveSetting, because saveSetting
 * reads back the panels it creates and then writes command and Param.common back through Param.
 */
import common.Param;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.GroupLayout.ParallelGroup;
import javax.swing.GroupLayout.SequentialGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

// option setting, GUI components and operations
public class Option {

	/**
	 * One row per application, indexed by Param.CMD, Param.OPT and Param.CPT; rows are replaced by
	 * whatever split returns in the constructor.
	 */
	String[][] command;			// command path, options and concept of each application
	OptionPanel[] optpnl;		// panel for each application
	SelectPanel commonpnl;		// panel for common parameter
	/**
	 * Built by makeCmdList and extended in place by the add methods, so it must be created before
	 * any of them is called.
	 */
	ArrayList<String> cmdlist;	// array list to store command line

	// constructor
	public Option(int count) {
		command = new String[count][3];
		for (int i = 0; i < count; i++) {
			String opt = Param.getString(Param.APPNAME[i], Param.DEFAPP[i]);
			// With limit 3, trailing empty fields are kept, so a stored value of path NUL opts NUL
			// (empty) gives {"path", "opts", ""}, and getConcept then returns -1.
			command[i] = opt.split("\0", 3);
		}
	}

	// add option into the command line
	public ArrayList<String> addOption(int index) {
		// Splitting on single spaces turns an empty option string into one empty element, so an
		// empty argument is still appended.
		String[] args = command[index][Param.OPT].split(" ");
		for (int i = 0; i < args.length; i++)
			cmdlist.add(args[i]);
		return cmdlist;
	}

	public ArrayList<String> addOption(int index, int opt) {
		// Picks the opt-th escape-separated option set and then splits it into words, e.g. "-a x"
		// ESC "-b" with opt 1 appends only "-b".
		String[] args = command[index][Param.OPT].split("\033")[opt].split(" ");
		for (int i = 0; i < args.length; i++)
			cmdlist.add(args[i]);
		return cmdlist;
	}

	// add other string into the command line
	public ArrayList<String> addString(String param) {
		cmdlist.add(param);
		return cmdlist;
	}

	/**
	 * Appends in array order; each add method returns the same shared list.
	 */
	public ArrayList<String> addStrings(String[] param) {
		for (int i = 0; i < param.length; i++) {
			cmdlist.add(param[i]);
		}
		return cmdlist;
	}

	// set up option setting panel
	public JComponent optionSettingPanel() {
		JTabbedPane pane = new JTabbedPane();
		String[] ffmpeg_args = {"オプション１：", "オプション２："};
		String[] ffmpeg_chks = {"全てのフォーマットでオプション１を使う", "mpeg はオプション２を使う"};
		String[] ts_chks = {"使用しない", "最大サイズのファイルを自動選択", "ファイル一覧から選択"};
		String[] tenc_chks = {"使用しない", "エラーを無視", "エラーで終了"};
		// FFmpeg
		optpnl = new OptionPanel[Param.CMDNO];
		optpnl[Param.FFMPEG] = new OptionPanel(Param.FFMPEG, ffmpeg_args, ffmpeg_chks);
		pane.addTab("FFmpeg", optpnl[Param.FFMPEG]);
		// TsSplitter
		optpnl[Param.SPLITTER] = new OptionPanel(Param.SPLITTER, new String[] {"オプション："}, ts_chks);
		pane.addTab("TsSplitter", optpnl[Param.SPLITTER]);
		// TsTimeKeeper
		optpnl[Param.KEEPER] = new OptionPanel(Param.KEEPER, new String[] {"オプション："}, tenc_chks);
		pane.addTab("TsTimeKeeper", optpnl[Param.KEEPER]);
		// no panel for this application
		optpnl[Param.FCONV] = null;
		// chotBDAV
		optpnl[Param.BDAV] = new OptionPanel(Param.BDAV, null, null);
		pane.addTab("chotBDAV", optpnl[Param.BDAV]);
		// no panel for this application
		optpnl[Param.RPLS] = null;
		// common items
		String[] common_args = {"チャプター:", "録画日時:", "タイトル："};
		String[][] common_chks = {{"作成しない", "作成する"},
				{"ファイル作成日", "ファイル内情報"}, {"ファイル名", "ファイル内情報"}};
		// Param.common supplies the initially selected button for each of the three rows.
		commonpnl = new SelectPanel(Param.common, common_args, common_chks);
		pane.addTab("全般", commonpnl);
		return pane;
	}

	// make a command line
	public ArrayList<String> makeCmdList(int index) {
		// Replaces any previous list, so each command line starts fresh with the executable path
		// as its first element.
		cmdlist = new ArrayList<String>();
		cmdlist.add(command[index][Param.CMD]);
		return cmdlist;
	}

	// get command path
	public String getCommand(int index) {
		return command[index][Param.CMD];
	}

	// get concept, -1 if not set
	public int getConcept(int index) {
		// An empty field maps to -1; any other text must parse as an integer or a
		// NumberFormatException is thrown.
		return command[index][Param.CPT].equals("") ? -1
				: Integer.parseInt(command[index][Param.CPT]);
	}

	// save setting information
	public void saveSetting() {
		// Only indexes below Param.RPLS are saved, and null panels are skipped.
		for (int i = 0; i < Param.RPLS; i++) {
			if (optpnl[i] != null) {
				// The panel must write its fields into command first, so that the joined string
				// below stores the edited values.
				optpnl[i].saveSetting();
				// Rejoins the three fields with NUL so the constructor's split reads them back in
				// the same order.
				Param.setString(Param.APPNAME[i], command[i][Param.CMD] + "\0" +
						command[i][Param.OPT] + "\0" + command[i][Param.CPT]);
			}
		}
		Param.common = commonpnl.getSelection();
		Param.setString(Param.COMMON, Param.intArrayToStr(Param.common));
	}

	// option setting panel for each application
	@SuppressWarnings("serial")
	private class OptionPanel extends JPanel implements ActionListener {
		int type;
		JTextField apptxt;
		JLabel[] optlbl;
		/**
		 * These stay null when the panel is built without options or without choices, and
		 * saveSetting uses the null check to skip them.
		 */
		JTextField[] opttxt = null;
		JRadioButton[] cptrb = null;

		private OptionPanel(int index, String[] opt, String[] conv) {
			super(null);
			type = index;
			setBackground(new Color(192, 192, 220));
			GroupLayout layout = new GroupLayout(this);
			setLayout(layout);
			
			// application path
			JLabel applbl = new JLabel("実行ファイル：");
			apptxt = new JTextField(command[type][Param.CMD], 30);
			JButton appbtn = Param.simpleButton("参照", this, "app");

			layout.setAutoCreateContainerGaps(true);
			layout.setAutoCreateGaps(true);

			// vertical layout
			SequentialGroup vgrp = layout.createSequentialGroup()
					.addGroup(layout.createParallelGroup(Alignment.BASELINE)
							.addComponent(applbl).addComponent(apptxt)
							.addComponent(appbtn));
			// lgrp and rgrp form the label and text-field columns, so option rows added later line
			// up under the path row.
			ParallelGroup lgrp = layout.createParallelGroup(
					Alignment.TRAILING).addComponent(applbl);
			ParallelGroup rgrp = layout.createParallelGroup()
					.addComponent(apptxt);
			ParallelGroup hgrp = layout.createParallelGroup(Alignment.LEADING)
					.addGroup(layout.createSequentialGroup().addGroup(lgrp)
							.addGroup(rgrp).addComponent(appbtn));

			if (opt != null) {
				opttxt = new JTextField[opt.length];
				optlbl = new JLabel[opt.length];
				// Each option field is filled from the matching escape-separated segment of the
				// stored option text.
				String[] str = command[type][Param.OPT].split("\033");
				for (int i = 0; i < opt.length; i++) {
					JLabel lbl = new JLabel(opt[i]);
					opttxt[i] = new JTextField(str[i], 30);
					vgrp.addGroup(layout.createParallelGroup(Alignment.BASELINE)
							.addComponent(lbl).addComponent(opttxt[i]));
					lgrp.addComponent(lbl);
					rgrp.addComponent(opttxt[i]);
				}
			}
			//convert concept
			if (conv != null) {
				SequentialGroup shgrp = layout.createSequentialGroup();
				ParallelGroup svgrp = layout.createParallelGroup();
				// The initial selection comes from the stored choice number for this application.
				cptrb = Param.buttonGroup(getConcept(type), conv, null, null);
				for (int i = 0; i < cptrb.length; i++) {
					shgrp.addComponent(cptrb[i]);
					svgrp.addComponent(cptrb[i]);
				}
				vgrp.addGroup(svgrp);
				// The radio buttons form one extra row, laid out in the leading-aligned horizontal
				// group beneath the columns.
				hgrp.addGroup(shgrp);
			}

			layout.setVerticalGroup(vgrp);
			layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(hgrp));
		}

		private void saveSetting() {
			command[type][Param.CMD] = apptxt.getText();
			if (opttxt != null) {
				// Joins the fields with the same escape separator that the constructor and
				// addOption split on.
				StringBuilder str = new StringBuilder(opttxt[0].getText());
				for (int i = 1; i < opttxt.length; i++)
					str.append("\033").append(opttxt[i].getText());
				command[type][Param.OPT] = str.toString();
			}
			if (cptrb != null) {
				for (int i = 0; i < cptrb.length; i++) {
					// The first selected button's index becomes the stored choice. If none is
					// selected, the previous value stays.
					if (cptrb[i].isSelected()) {
						command[type][Param.CPT] = "" + i;
						return;
					}
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The browser opens from the current text-field path and accepts only .exe files. A
			// chosen file updates the text field only; command changes when saveSetting runs.
			JFileChooser filechooser = new JFileChooser(new File(apptxt.getText()));
			filechooser.setMultiSelectionEnabled(false);
			filechooser.setFileFilter(new FileNameExtensionFilter(
					"アプリケーション(*.exe)", "exe"));
			filechooser.setAcceptAllFileFilterUsed(false);
			int dialog = filechooser.showDialog(null, "ファイル選択");
			if (dialog == JFileChooser.APPROVE_OPTION) {
				String path = filechooser.getSelectedFile().getPath();
				apptxt.setText(path);
			}
		}
	}

	// panel for selecting common options
	@SuppressWarnings("serial")
	private class SelectPanel extends JPanel {
		int rows, cols;
		JRadioButton[][] rbtn;

		/**
		 * id[i] sets the initial selection in row i, msg gives the row labels, and lbl gives each
		 * row's button labels; the column count is taken from the first row.
		 */
		private SelectPanel(int[] id, String[] msg, String[][] lbl) {
			cols = lbl[0].length;
			rows = msg.length;
			JLabel[] lblname = new JLabel[rows];
			rbtn = new JRadioButton[rows][];
			setBackground(new Color(192, 192, 220));
			for (int i = 0; i < rows; i++) {
				lblname[i] = new JLabel(msg[i]);
				rbtn[i] = Param.buttonGroup(id[i], lbl[i], null, null);
			}
			// set up layout
			GroupLayout layout = new GroupLayout(this);
			setLayout(layout);
			
			layout.setAutoCreateContainerGaps(true);
			layout.setAutoCreateGaps(true);
			
			// vertical layout
			SequentialGroup vgrp = layout.createSequentialGroup();
			for (int i = 0; i < rows; i++) {
				ParallelGroup grp = layout.createParallelGroup(Alignment.BASELINE).addComponent(lblname[i]);
				for (int j = 0; j < cols; j++) {
					// Null labels leave a gap in that row of the layout.
					if (lbl[i][j] != null)
						grp.addComponent(rbtn[i][j]);
				}
				vgrp.addGroup(grp);
			}
			layout.setVerticalGroup(vgrp);
			
			// horizontal layout
			SequentialGroup hgrp = layout.createSequentialGroup();
			ParallelGroup grp = layout.createParallelGroup();
			for (int i = 0; i < rows; i++)
				grp.addComponent(lblname[i]);
			hgrp.addGroup(grp);
			// Builds one parallel group per button column, so the buttons in the same position
			// line up vertically across rows.
			for (int i = 0; i < cols; i++) {
				grp = layout.createParallelGroup();
				for (int j = 0; j < rows; j++) {
					if (lbl[j][i] != null)
						grp.addComponent(rbtn[j][i]);
				}
				hgrp.addGroup(grp);
			}
			layout.setHorizontalGroup(hgrp);

		}

		// get selection
		private int[] getSelection() {
			int[] index = new int[rows];
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					// Returns the column of the first selected button in each row; a row with
					// nothing selected keeps the array default 0.
					if (rbtn[i][j].isSelected()) {
						index[i] = j;
						break;
					}
				}
			}
			return index;
		}
	}

}
