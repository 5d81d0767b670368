/*
 * Builds a titled status box that shows a title label, a file name, an overall job status and an
 * abort button on the left. On the right it places a fixed grid of application-name labels with
 * one status label each, and a one-line command status label sits at the bottom. Status codes
 * index both the message array and the color array, so every setter maps one integer to text and
 * color together.
 */
import common.Param;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

// StatusPanel for showing current status of jobs 
@SuppressWarnings("serial")
public class StatusPanel extends JPanel {

	// static value for status
	static final int BLANK = 0;
	/**
	 * These codes index STSSTR and STSCOLOR, so all three must stay in step; there are eight
	 * entries from BLANK (0) to ABORT (7).
	 */
	static final int NOMEND = 1;
	static final int ERREND = 2;
	static final int ONPROC = 3;
	static final int SKIP = 4;
	static final int WAIT = 5;
	static final int IGNOR = 6;
	static final int ABORT = 7;
	
	// message text for each status
	static final String[] STSSTR = {"", "正常終了", "エラー終了", "実行中", "スキップ", "待機中", "エラー終了（継続）", "強制終了" };
	// color for each status
	static final Color[] STSCOLOR = {null, Color.green, Color.red, Color.yellow, Color.gray, Color.white, Color.orange, Color.red};
	
	// static value for command index
	static final int M2TS = 0;
	static final int TS = 1;
	static final int OTHER = 2;
	// command status map
	static final int[][] cmdmap = {{SKIP, SKIP, SKIP, WAIT, WAIT, WAIT},
							  	   {SKIP, BLANK, BLANK, WAIT, WAIT, WAIT},
							  	   {WAIT, SKIP, SKIP, SKIP, WAIT, WAIT}};
	
	// static value for status label position
	static final int FILE_W = 230;
	static final int H_SPACE = 0;
	static final int V_SPACE = 0;
	static final int LEFT_SPACE = 15;
	static final int ITEM_W = 100;
	static final int STATUS_W = 120;
	static final int LABEL_H = 20;
	static final int LABEL_VGAP = 5;
	static final int LABEL_HGAP = 2;
	/**
	 * Number of application rows; Param.APPNAME must have at least this many entries.
	 */
	static final int ITEMS = 6;
	
	// status panel size
	static final int PANEL_W = 467;
	static final int PANEL_H = 150;

	// instance variable
	private JLabel filelbl;		// file name label
	private JLabel filenm;		// file name
	private JLabel jobsts;		// job status
	private JLabel cmdsts;		// command status
	private JButton abortbtn;	// Abort button
	// status label of each command
	private JLabel[] applbl = new JLabel[ITEMS];
	private JLabel[] appsts = new JLabel[ITEMS];
	
	// construtor for StatusPanel
	public StatusPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createTitledBorder("ステータス"));
		setAlignmentX(0.5f);
		
		JPanel statused = new JPanel(new BorderLayout());
		statused.setAlignmentX(0.5f);
		statused.setPreferredSize(new Dimension(PANEL_W, PANEL_H));
		// A width of 4000 lets the box layout stretch the panel horizontally while its height
		// stays fixed at PANEL_H.
		statused.setMaximumSize(new Dimension(4000, PANEL_H));
		
		// Jobinfo label
		Box jobinfo = Box.createVerticalBox();
		jobinfo.setMaximumSize(new Dimension(4000, PANEL_H));
		jobinfo.setPreferredSize(new Dimension(FILE_W, PANEL_H));
		
		filelbl = fileLabel("タイトル名", 4000, LABEL_H, jobinfo);
		filenm = fileLabel("", 4000, LABEL_H, jobinfo);
		jobinfo.add(Box.createVerticalStrut(LABEL_VGAP));
		// Twice the normal label height (40) to fit the larger bold job-status font.
		jobsts = jobLabel("", 4000, LABEL_H * 2, jobinfo);
		jobinfo.add(Box.createVerticalStrut(15));
		abortbtn = Param.simpleButton("強制終了", MakeBDAV.mainfrm, "abort", jobinfo);
		// Disabled until a caller enables it through setAbortButton.
		abortbtn.setEnabled(false);
		abortbtn.setAlignmentX(0.5f);
		
		statused.add(jobinfo, BorderLayout.CENTER);
		
		// status label for each command
		JPanel cmdinfo = new JPanel(null);
		
		int y = 0;
		// Each row moves down by LABEL_H + LABEL_VGAP = 25, so the rows start at y 0, 25, ..., 125
		// and the last one ends at 145, inside PANEL_H 150.
		for (int i = 0; i < ITEMS; i++, y += LABEL_H + LABEL_VGAP) {
			applbl[i] = itemLabel(Param.APPNAME[i], LEFT_SPACE, y, cmdinfo);
			// The status column starts at 15 + 100 + 2 = 117.
			appsts[i] = stsLabel(BLANK, LEFT_SPACE + ITEM_W + LABEL_HGAP, y, cmdinfo);
		}
		// Width 15 + 100 + 2 + 120 = 237 covers the name and status columns; the minimum size
		// keeps BorderLayout from squeezing them.
		cmdinfo.setPreferredSize(new Dimension(LEFT_SPACE + ITEM_W + LABEL_HGAP + STATUS_W, PANEL_H));
		cmdinfo.setMinimumSize(new Dimension(LEFT_SPACE + ITEM_W + LABEL_HGAP + STATUS_W, PANEL_H));
		statused.add(cmdinfo, BorderLayout.EAST);
		
		add(statused);
		
		// command status
		cmdsts = new JLabel(" ");
		cmdsts.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.gray, 1),
				BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		cmdsts.setMaximumSize(new Dimension(4000, LABEL_H));
		cmdsts.setPreferredSize(new Dimension(PANEL_W, LABEL_H));
		cmdsts.setAlignmentX(0.5f);
		add(cmdsts);
	}
	
	// get command status panel
	public JLabel getCmdStatusPanel() {
		// Returns the label itself, so callers write the command status text directly.
		return cmdsts;
	}
	
	// set Abort button enabled
	public void setAbortButton(boolean flag) {
		abortbtn.setEnabled(flag);
	}
	
	// set file label
	public void setFileLabel(String str) {
		filelbl.setText(str);
	}
	
	// set filename
	public void setFilename(String str) {
		filenm.setText(str);
	}
	
	// set job status
	public void setJobStatus(int type) {
		// type must be 0 to 7, one of the status codes above.
		jobsts.setText(STSSTR[type]);
		jobsts.setForeground(STSCOLOR[type]);
	}
	
	// set status label of each command
	public void setStatus(int index, int type) {
		// index selects one of the ITEMS rows (0 to 5).
		JLabel lbl = appsts[index];
		lbl.setText(STSSTR[type]);
		lbl.setForeground(STSCOLOR[type]);
	}
	
	// file label
	private JLabel fileLabel(String msg, int w, int h, JComponent panel) {
		JLabel file = new JLabel(msg);
		file.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.gray, 1),
				BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		file.setForeground(Color.black);
		file.setBackground(Color.lightGray);
		file.setOpaque(true);
		file.setHorizontalAlignment(SwingConstants.LEFT);
		file.setAlignmentX(0.5f);
		// Only the maximum size is set, so the preferred height comes from the text and border; an
		// empty label can collapse in the vertical box.
		file.setMaximumSize(new Dimension(w, h));
		panel.add(file);
		return file;
	}

	// job label
	private JLabel jobLabel(String msg, int w, int h, JComponent panel) {
		JLabel job = new JLabel(msg);
		job.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
		// Dark background; the text color is set later by setJobStatus.
		job.setBackground(new Color(0, 0, 64));
		job.setOpaque(true);
		job.setHorizontalAlignment(SwingConstants.CENTER);
		job.setAlignmentX(0.5f);
		job.setMaximumSize(new Dimension(w, h));
		job.setFont(new Font("ＭＳ ゴシック", Font.BOLD, 16));
		panel.add(job);
		return job;
	}

	// application name label in each command
	private JLabel itemLabel(String msg, int x, int y, JComponent panel) {
		JLabel name = new JLabel(msg);
		name.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
		name.setForeground(Color.white);
		name.setBackground(new Color(64, 0, 80));
		name.setOpaque(true);
		name.setHorizontalAlignment(SwingConstants.CENTER);
		// Fixed bounds are required because the parent panel has no layout manager.
		name.setBounds(x, y, ITEM_W, LABEL_H);
		panel.add(name);
		return name;
	}
	
	// status label in each command
	private JLabel stsLabel(int index, int x, int y, JComponent panel) {
		// The initial text comes from the given status code; the constructor passes BLANK, so each
		// label starts empty.
		JLabel sts = new JLabel(STSSTR[index]);
		sts.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.gray, 1), 
				BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		sts.setForeground(Color.white);
		sts.setBackground(new Color(64, 0, 80));
		sts.setOpaque(true);
		sts.setHorizontalAlignment(SwingConstants.LEFT);
		sts.setBounds(x, y, STATUS_W, LABEL_H);
		panel.add(sts);
		return sts;
	}
}
