/*
 * Builds the main Swing window for making a BDAV folder from a list of files, and keeps its
 * settings in Param. main loads Param, applies the saved look and feel, and then builds and shows
 * the frame. Every button routes through actionPerformed: "start" and "append" check the output
 * and work folders and then hand the file list to CommandExe, while "setting" opens a modal dialog
 * whose result comes back through the shared endflag. Frame geometry is saved after moves or
 * resizes settle, and the output folder is saved on every edit of its field.
 */
import common.Param;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

public class MakeBDAV extends JFrame implements ActionListener {

	/**
	 * Appended to the frame title in the constructor.
	 */
	private static final String VERSION = "2.0" ; // Version String

	public static final Font FTP
		= new Font(Font.MONOSPACED, Font.PLAIN, 12) ;      // ﾓﾉｽﾍﾟｰｽﾌｫﾝﾄ
	public static final Font FTB
		= new Font("Sans-serif", Font.BOLD, 12) ;          // ﾎﾞｰﾙﾄﾞﾌｫﾝﾄ
	/**
	 * Java falls back to a default logical font if this family is not installed.
	 */
	public static final Font FTG
		= new Font("ＭＳ ゴシック", Font.PLAIN, 12) ;      // ＭＳゴシック


	/**
	 * Set once in main; FrameWatcher reads its geometry from it, and the settings dialog and title
	 * editor use it as their parent.
	 */
	public static MakeBDAV mainfrm ;      // 自クラス参照

	/**
	 * These four are static so other classes can reach them, and they are null until
	 * createMainpanel runs.
	 */
	public static HolderSelector fsel ;   // 出力先フォルダ選択
	public static StatusPanel stspanel ;  // ステータスパネル
	public static Option option ;         // オプションパネル
	public static CommandExe cmdexe ;     // 変換実行クラス

	/**
	 * onProcces enables or disables this whole row of buttons together.
	 */
	private JPanel btnbase ;
	private FileList filelist ;
	/**
	 * Replaced each time the settings dialog opens, so it only holds that dialog's field.
	 */
	private FileSelector workhldr ;

	private JButton make ;
	private JButton append ;
	private JButton edit ;
	private JButton setting ;
	private JButton close ;

	private JDialog dialog ;
	/**
	 * 0 means the dialog was saved and 1 means it was cancelled; the "save" and "cancel" commands
	 * write it and parameterSet reads it.
	 */
	private int endflag = 0 ;

	/// コンストラクタ(アイコン設定)
	public MakeBDAV()throws Exception {
		super("MakeBDAV " + VERSION) ;
		ArrayList<Image> list = new ArrayList<Image>() ;
		// Several icon sizes let the platform pick the closest one for the title bar and task bar.
		list.add(new ImageIcon(ClassLoader.getSystemResource("icon16.png")).getImage()) ;
		list.add(new ImageIcon(ClassLoader.getSystemResource("icon24.png")).getImage()) ;
		list.add(new ImageIcon(ClassLoader.getSystemResource("icon32.png")).getImage()) ;
		list.add(new ImageIcon(ClassLoader.getSystemResource("icon48.png")).getImage()) ;
		setIconImages(list) ;
	}

	/// メイン画面作成
	private void createMainpanel(){

		JPanel panel = new JPanel() ;
		getContentPane().add(panel) ;
		panel.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7)) ;
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)) ;

		// Created before FileList because the list is built with this option object.
		option = new Option(Param.CMDNO) ;

		filelist = new FileList(option) ;
		panel.add(filelist) ;

		// Starts from the saved output folder and writes each edit back to Param.
		fsel = new HolderSelector("出力先ホルダー:", Param.outholder) ;	
		panel.add(fsel) ;

		stspanel = new StatusPanel() ;
		cmdexe = new CommandExe() ;

		panel.add(stspanel) ;

		btnbase = new JPanel() ;
		btnbase.setLayout(new BoxLayout(btnbase, BoxLayout.X_AXIS)) ;
		btnbase.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10)) ;

		// The action command strings given here must match the branches in actionPerformed, with
		// this frame as the listener.
		make = Param.simpleButton("作成", this, "start", btnbase) ;
		btnbase.add(Box.createHorizontalStrut(5)) ;
		append = Param.simpleButton("追加", this, "append", btnbase) ;
		// The glue keeps the create and append buttons at the left and pushes the rest to the
		// right edge.
		btnbase.add(Box.createHorizontalGlue()) ;
		edit = Param.simpleButton("タイトル編集", this, "edit", btnbase) ;
		btnbase.add(Box.createHorizontalStrut(10)) ;
		setting = Param.simpleButton("設定", this, "setting", btnbase) ;
		btnbase.add(Box.createHorizontalStrut(5)) ;
		close = Param.simpleButton("閉じる", this, "close", btnbase) ;

		panel.add(btnbase) ;

		// Position and size come from the properties that FrameWatcher keeps updated.
		setBounds(Param.position_x, Param.position_y, Param.dispsize_w, Param.dispsize_h) ;

		setVisible(true) ;

		// Registered after the frame is shown, so later geometry changes are saved and closing the
		// window ends the process.
		addComponentListener(new FrameWatcher()) ;
		addWindowListener(new WindowWatcher()) ;
	}

	/// メイン
	public static void main(String[] args){

		JDialog.setDefaultLookAndFeelDecorated(true) ;

		// システム設定(Param)ローダ
		@SuppressWarnings("unused")
		Param param =new Param() ;

		try {
			// ルック＆フィール切替え
			for(UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()){
				// The saved name is matched against the installed names; if none matches, the
				// default look and feel stays.
				if(Param.laf.equals(info.getName())){
					UIManager.setLookAndFeel(info.getClassName()) ;
					break ;
				}
			}

			// メインクラスの生成
			mainfrm = new MakeBDAV() ;
			mainfrm.createMainpanel() ;
		} catch(Exception e){
			// Any failure while setting the look and feel or building the frame, such as a missing
			// icon resource, prints a trace and exits with status 1.
			e.printStackTrace() ;
			System.exit(1) ;
		}
	}


	/**
	 * イベント処理
	 * actionPerformed(ActionEvent act)
	 */
	public void actionPerformed(ActionEvent act){

		String cmd = act.getActionCommand() ;

		// No button built in this class issues "abort".
		if(cmd.equals("abort")){		// 処理中断
			cmdexe.stopProcess() ;
		} else if(cmd.equals("close")){	// クローズボタン
			System.exit(0) ;
		} else if(cmd.equals("start")){ // 変換開始
			// The folder is read from the text field, and nothing here checks whether it is empty
			// or exists.
			String outholder = fsel.getSelection() ;
			cmdexe.clearAll() ;
			if(filelist.getListSize() == 0){
				Param.errInfoStr(this, "ファイルがありません。") ;
				return ;
			}
			// When a BDAV folder already exists, the user must confirm, and its contents are
			// deleted before the run.
			if(Param.getBDAVHolder(outholder).exists()){
				if(!Param.question(this, "出力ホルダーに「BDAV」ホルダーが存在します。\n「BDAV」ホルダー内の全てのデーター削除いたします。")){
					return ;
				}
				if(!cmdexe.deleteAll(Param.getBDAVHolder(outholder), false)){
					Param.errInfoStr(this, "「BDAV」ホルダー内のデーターを削除できません。") ;
					return ;
				}
			}
			// File.mkdirs also returns false when the folder already exists, so this step needs
			// the stream folder to be absent at this point.
			if(!Param.getStreamHolder(outholder).mkdirs()){
				Param.errInfoStr(this, "出力ホルダーに「BDAV」ホルダーを作成できません。") ;
				return ;
			}
			if(!new File(Param.workholder).exists()){
				if(!Param.question(this, "ワークホルダーがありません。作成いたします。")){
					return ;
				}
				if(!new File(Param.workholder).mkdirs()){
					Param.errInfoStr(this, "ワークホルダーを作成できません。") ;
					return ;
				}
			}
			// false marks a fresh build; the append branch passes true instead.
			cmdexe.exec(filelist, outholder, false) ;
		} else if(cmd.equals("append")){ // 追加
			String outholder = fsel.getSelection() ;
			cmdexe.clearAll() ;
			if(filelist.getListSize() == 0){
				Param.errInfoStr(this, "ファイルがありません。") ;
				return ;
			}
			// Append needs an existing BDAV folder and skips both the delete and the creation of
			// the stream folder.
			if(!Param.getBDAVHolder(outholder).exists()){
				Param.errInfoStr(this, "出力ホルダーに「BDAV」ホルダーが無いため「追加」できません。") ;
				return ;
			}
			if(!new File(Param.workholder).exists()){
				if(!Param.question(this, "ワークホルダーがありません。作成いたします。")){
					return ;
				}
				if(!new File(Param.workholder).mkdirs()){
					Param.errInfoStr(this, "ワークホルダーを作成できません。") ;
					return ;
				}
			}
			cmdexe.exec(filelist, outholder, true) ;
		} else if(cmd.equals("edit")){
			filelist.setTitle(mainfrm) ;
		} else if(cmd.equals("setting")){
			parameterSet() ;
		} else if(cmd.equals("save")){
			// These two come from the settings dialog's buttons; hiding the modal dialog lets
			// parameterSet continue past its setVisible(true).
			endflag = 0 ;
			dialog.setVisible(false) ;
		} else if(cmd.equals("cancel")){
			endflag = 1 ;
			dialog.setVisible(false) ;
		}
	}

	// システム変数変更ﾊﾟﾈﾙ
	private void parameterSet(){

		JPanel panel = new JPanel(null) ;

		// Only these three names are offered; if the saved name is not among them, the uneditable
		// box keeps its first item, and saving would then store that item.
		SelectBox laf = new SelectBox("Look And Feel：", Param.laf, new String[]{"Metal", "Nimbus", "Windows"}) ;
		workhldr = new FileSelector("ワークホルダー：", Param.workholder, JFileChooser.DIRECTORIES_ONLY, mainfrm) ;

		JComponent tpanel = option.optionSettingPanel() ;

		// These buttons get no container, so the GroupLayout below places them.
		JButton save = Param.simpleButton("保存", this, "save") ;
		JButton cancel = Param.simpleButton("キャンセル", this, "cancel") ;

		GroupLayout layout = new GroupLayout(panel) ;
		panel.setLayout(layout) ;
		layout.setAutoCreateGaps(true) ;
		// Vertical axis: a look and feel row, a work folder row, the option panel and then the
		// button row, with a 7-pixel gap above and below.
		layout.setVerticalGroup(
				layout.createSequentialGroup()
				.addGap(7)
				.addGroup(
						layout.createParallelGroup(Alignment.BASELINE, false)
						.addComponent(laf.itemlbl)
						.addComponent(laf.selector)
				)
				.addGroup(
						layout.createParallelGroup(Alignment.BASELINE, false)
						.addComponent(workhldr.outlbl)
						.addComponent(workhldr.setfil)
						.addComponent(workhldr.refbtn)
				)
				.addComponent(tpanel)
				.addGroup(
						layout.createParallelGroup(Alignment.BASELINE, false)
						.addComponent(save)
						.addComponent(cancel)
				)
				.addGap(7)
		) ;
		// Horizontal axis: labels right-aligned in one column and fields left-aligned in the next,
		// while the 10 to 1000 pixel gap pushes save and cancel to the right.
		layout.setHorizontalGroup(
				layout.createSequentialGroup()
				.addGroup(
						layout.createParallelGroup(Alignment.CENTER)
						.addGroup(
								layout.createSequentialGroup()
								.addGroup(
										layout.createParallelGroup(Alignment.TRAILING)
										.addComponent(laf.itemlbl)
										.addComponent(workhldr.outlbl)
								)
								.addGroup(
										layout.createParallelGroup(Alignment.LEADING, false)
										.addComponent(laf.selector)
										.addComponent(workhldr.setfil)
								)
								.addComponent(workhldr.refbtn)
						)
						.addComponent(tpanel)
						.addGroup(
								layout.createSequentialGroup()
								.addGap(10, 100, 1000)
								.addComponent(save)
								.addComponent(cancel)
								.addGap(7)
						)
				)
		) ;

		// A modal dialog owned by the frame, so it blocks input to the main window while it is
		// open.
		dialog = new JDialog(this, true) ;

		dialog.add(panel) ;
		dialog.setResizable(false) ;
		dialog.pack() ;
		dialog.setLocationRelativeTo(this) ;
		// The dialog is modal, so this call blocks until "save" or "cancel" hides it. endflag is
		// read only after it returns; closing the dialog from its title bar leaves it at cancel.
		endflag = 1 ;
		dialog.setVisible(true) ;

		if(endflag == 0){ // 保存
			String selection = laf.getSelection() ;
			// The look and feel is reapplied only when it changed, and updateComponentTreeUI
			// repaints the main frame in the new one.
			if(!selection.equals(Param.laf)){
				Param.laf = selection ;
				Param.setString(Param.LOOK_FEEL, Param.laf) ;
				// If applying it fails, the exception is swallowed and the old look stays, but the
				// new name has already been stored.
				try {
					for(UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()){
						if(Param.laf.equals(info.getName())){
							UIManager.setLookAndFeel(info.getClassName()) ;
							SwingUtilities.updateComponentTreeUI(this) ;
							break ;
						}
					}
				} catch(Exception ex){
					// NOP
				}
			}
			// The work folder is stored without any check; start and append test it and offer to
			// create it.
			Param.workholder = workhldr.getSelection() ;
			Param.setString(Param.WRKHLDR, Param.workholder) ;
			option.saveSetting() ;
			// All changed settings are written to the file in one store.
			Param.storeProperties("Setting") ;
		}
		// The dialog is disposed whichever way it closed; the next call makes a new one.
		dialog.dispose() ;
	}

	// 処理実行時のコンポーネント制御
	public void onProcces(boolean onproc){

		// The flag goes straight to setEnabled, so these controls are usable only while onproc is
		// true; the file list and status panel are not touched.
		Param.setEnabledAll(fsel, onproc) ;

		Param.setEnabledAll(btnbase, onproc) ;

	}

	// ウィンドウクローズイベント
	private class WindowWatcher extends WindowAdapter{
		/**
		 * Closing the window ends the process just like the close button, without asking.
		 */
		public void windowClosing(WindowEvent wevt){
			System.exit(0) ;
		}
	}

	// ウィンドウやフレームの変化を捉えるイベント
	private class FrameWatcher extends ComponentAdapter implements Runnable {

		/**
		 * The most recent delay thread; a new event interrupts it if it is still sleeping.
		 */
		Thread th ;

		@Override public void componentMoved(ComponentEvent evt) {
			if(th != null && th.isAlive()) th.interrupt() ;
			th = new Thread(this) ;
			th.start() ;
		}
		@Override public void componentResized(ComponentEvent evt) {
			if(th != null && th.isAlive()) th.interrupt() ;
			th = new Thread(this) ;
			th.start() ;
		}

		/**
		 * Debounce for move/resize: each event interrupts the pending thread and starts a new one,
		 * so the geometry is saved only once events stop for one second. An interrupted sleep
		 * lands in the empty catch and saves nothing, so the last thread saves both the position
		 * and the size.
		 */
		@Override public void run() {
			try {
				Thread.sleep(1000) ;
				Param.setInt(Param.FRAME_W, mainfrm.getWidth()) ;
				Param.setInt(Param.FRAME_H, mainfrm.getHeight()) ;
				Param.setInt(Param.FRAME_X, mainfrm.getX()) ;
				Param.setInt(Param.FRAME_Y, mainfrm.getY()) ;
				Param.storeProperties("Frame Changed") ;
			} catch(Exception e){} // 例外は無視
		}
	}

	// セレクション選択ボックス(サブクラス)
	private class SelectBox {

		/**
		 * parameterSet reads this label and combo box directly to place them in its layout.
		 */
		private JLabel itemlbl ;
		private JComboBox selector ;

		public SelectBox(String lbl, String ent, String[] items){
			itemlbl = new JLabel(lbl) ;
			selector = new JComboBox(items) ;
			selector.setSelectedItem(ent) ;
			Dimension pref = selector.getPreferredSize() ;
			// The width is fixed at 85 pixels and the height is kept; setting the maximum size too
			// stops GroupLayout from stretching the box.
			pref.width = 85 ;
			selector.setPreferredSize(pref) ;
			selector.setMaximumSize(pref) ;
		}
		public String getSelection(){
			// The cast is needed because the combo box is raw; its items are always the Strings
			// given in the constructor.
			return (String)selector.getSelectedItem() ;
		}
	}

	// 出力先ホルダー選択
	private class HolderSelector extends JPanel implements ActionListener , DocumentListener {

		JTextField outdir ;

		public HolderSelector(String lbl, String ent){
			super(new FlowLayout(FlowLayout.LEFT)) ;
			JLabel outlbl = new JLabel(lbl) ;
			outdir = new JTextField(ent,25) ;
			// Listening to the document saves each change as it is typed or set.
			outdir.getDocument().addDocumentListener(this) ;
			JButton refbtn = new JButton("参照") ;
			refbtn.addActionListener(this) ;
			refbtn.setActionCommand("outholder") ;
			add(outlbl) ;
			add(outdir) ;
			add(refbtn) ;
		}

		public void actionPerformed(ActionEvent evt){
			if(evt.getActionCommand().equals("outholder")){
				// The chooser opens at the folder currently typed in the field.
				JFileChooser fchsr = new JFileChooser(new File(outdir.getText())) ;
				fchsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY) ;
				fchsr.setAcceptAllFileFilterUsed(false) ;
				fchsr.setFileFilter(new FileFilter(){
					// Only directories are listed, matching DIRECTORIES_ONLY.
					public boolean accept(File f){ return f.isDirectory(); }
					public String getDescription(){ return "ホルダー"; }
				}) ;
				int result = fchsr.showDialog(this, "ホルダー選択") ;
				if(result == JFileChooser.APPROVE_OPTION){
					File sfile = fchsr.getSelectedFile();
					outdir.setText(sfile.getAbsolutePath()) ;
				}
			}
		}

		public String getSelection(){
			return outdir.getText() ;
		}

		/**
		 * Plain text fields do not fire attribute changes, so only insert and remove updates
		 * matter.
		 */
		public void changedUpdate(DocumentEvent evt){
			// NOP
		}
		/**
		 * Each keystroke rewrites the properties file; setText from the chooser fires a remove and
		 * then an insert, so a chosen folder is stored twice.
		 */
		public void insertUpdate(DocumentEvent evt){
			Param.outholder = outdir.getText() ;
			Param.setString(Param.OUTHLDR, Param.outholder) ;
			Param.storeProperties("Output holder Changed") ;
		}
		public void removeUpdate(DocumentEvent evt){
			Param.outholder = outdir.getText() ;
			Param.setString(Param.OUTHLDR, Param.outholder) ;
			Param.storeProperties("Output holder Changed") ;
		} 

	}

	// ファイル選択クラス(サブクラス)
	private class FileSelector implements ActionListener {
		/**
		 * Unlike HolderSelector, this class is not a panel; parameterSet places its label, field
		 * and button itself.
		 */
		private JLabel outlbl ;
		private JButton refbtn ;

		private JTextField setfil ;
		private Component parent ;
		private int fstype ;

		private boolean stsflag = true ;

		public FileSelector(String lbl, String path, int type, JFrame frm){
			fstype = type ;
			parent = frm ;
			outlbl = new JLabel(lbl) ;
			setfil = new JTextField(path, 29) ;
			// It reuses the "outholder" command, but it has its own listener, so it never reaches
			// the frame's actionPerformed.
			refbtn = Param.simpleButton("参照", this, "outholder") ;
		}
		public void actionPerformed(ActionEvent evt){
			if(evt.getActionCommand().equals("outholder")){
				JFileChooser fchsr = new JFileChooser(new File(setfil.getText())) ;
				// The selection mode comes from the constructor, but the filter below still lists
				// only directories.
				fchsr.setFileSelectionMode(fstype) ;
				fchsr.setAcceptAllFileFilterUsed(false) ;
				fchsr.setFileFilter(new FileFilter(){
					public boolean accept(File f){ return f.isDirectory(); }
					public String getDescription(){ return "ホルダー"; }
				}) ;
				int result = fchsr.showDialog(parent, "ホルダー選択") ;
				if(result == JFileChooser.APPROVE_OPTION){
					File sfile = fchsr.getSelectedFile();
					setfil.setText(sfile.getAbsolutePath()) ;
				}
			}
		}
		public String getSelection(){
			return setfil.getText() ;
		}
	}
}
