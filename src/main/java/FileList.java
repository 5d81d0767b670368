/*
 * Keeps an ordered list of video file paths in a Swing panel, paired index for index with a list
 * of five-slot string records (file name, title, chapter setting, programme text, recording time)
 * held in titlelist. Files arrive through the "append" chooser or through a drop handled by
 * AppendHandler. Both paths add the path to the list model and a matching record to titlelist, and
 * every move or delete changes both lists at the same index so they stay aligned.
 * setListMode(false) locks the list while work runs and setListMode(true) unlocks it. SetTitleInfo
 * is a modal dialog that edits copies of the records, can fill them from rpls files through
 * RplsInfo, and writes them back only on save.
 */
import common.Param;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import rpls.CodeDecoder;
import rpls.RplsInfo;

/*
 * Description: ファイル一覧表示パネル
 */
public class FileList extends JPanel implements ActionListener {
    private static final Color BGCOLOR = Color.gray;
    private static final Color FGCOLOR = Color.yellow;
    /**
     * Selection colours swapped by setListMode: the light pair marks the editable state, the dark
     * pair with white text marks the locked processing state.
     */
    private static final Color LISTDBG = new Color(184,207,229);	// 高変更選択時の背景色(light blue)
    private static final Color LISTSBG = new Color(0, 0, 64);		// 高変更選択時の背景色(dark blue)
    
    private Option opt;				// オプション設定
    /**
     * Read by AppendHandler.canImport, so while this is false every drop is refused with a beep.
     */
    private boolean dropflag = true;// import制御フラグ(動作中はfalse)
    private JPanel topbtn;			// ボタンパネル
    private JList<String> listpanel;				// 表示パネル
    private DefaultListModel<String> dflistmd;	// 表示パネルリストモデル
    /**
     * Record for each list row, at the same index as its path in dflistmd; the slots are addressed
     * by the Param.FNAME, TITLE, CHAP, CONT and TIME indices.
     */
    private ArrayList<String[]> titlelist;// タイトル情報保存リスト
    private TransferHandler dndtarget;	// D&Dターゲットクラス
    private DataFlavor trsobj;			// 転送形式識別子
    private ArrayList<File> fname;		// ファイル保存
    private JLabel filecap;				// ファイル合計容量表示
    /**
     * Listeners taken off the list by setListMode(false) and put back by setListMode(true); they
     * stay null until the first locking call.
     */
    private MouseListener[] msl;		// マウスリスナ
    private MouseMotionListener[] mml;	// マウスモーションリスナ
	
	// 日付時刻保存用フォーマットクラス
    private SimpleDateFormat sdfrm = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss");

	/**
	 * コンストラクタ(リストコンポーネントを生成)
	 */
    public FileList(Option opt) {
        super(new BorderLayout());
        this.opt = opt;
        // オブジェクト転送用識別子を生成
		try {
			// Flavor that AppendHandler offers when it acts as a Transferable; it differs from
			// javaFileListFlavor, so data offered only in this flavor never passes canImport.
			trsobj = new DataFlavor(Class.forName("java.lang.Object"),"objectFlavor");
		} catch (ClassNotFoundException e) {
		}

        setBorder(BorderFactory.createTitledBorder("ファイル"));
        
        // The five buttons all send their action commands to this panel's actionPerformed.
        topbtn = new JPanel(null);
        topbtn.setLayout(new BoxLayout(topbtn,BoxLayout.X_AXIS));
        topbtn.setBorder(new EmptyBorder(5,10,5,10));
        Param.simpleButton("追加", this, "append", topbtn);
        topbtn.add(Box.createHorizontalStrut(10));
        Param.simpleButton("↑", this, "up", topbtn);
        topbtn.add(Box.createHorizontalStrut(5));
        Param.simpleButton("↓", this, "down", topbtn);
        topbtn.add(Box.createGlue());
        Param.simpleButton("削除", this, "del", topbtn);
        topbtn.add(Box.createHorizontalStrut(5));
        Param.simpleButton("全て削除", this, "delall", topbtn);
        add(topbtn,BorderLayout.NORTH);
        
        // 表示パネル
		titlelist = new ArrayList<String[]>();
		dflistmd = new DefaultListModel<String>();
		listpanel = new JList<String>(dflistmd);
		// The handler gets the same model and record list the panel uses, so dropped files land in
		// the shared state directly.
		dndtarget =  new AppendHandler(dflistmd,titlelist);
		listpanel.setTransferHandler(dndtarget);
		JScrollPane pane = new JScrollPane(listpanel);
		pane.setPreferredSize(new Dimension(400, 200));
		pane.getVerticalScrollBar().setUnitIncrement(15);
		pane.setBorder(BorderFactory.createTitledBorder(
							BorderFactory.createLineBorder(Color.black),
							 	"ファイルリスト", TitledBorder.LEFT, TitledBorder.ABOVE_TOP) );
		add(pane,BorderLayout.CENTER);
		
		// ファイル容量合計表示領域
    	JPanel panel = new JPanel();
    	panel.add(new JLabel("合計容量"));
    	panel.setLayout(new FlowLayout(FlowLayout.RIGHT,10,0));
    	// Starts at "0 GB" and is rewritten by setFileCapacity after each add or delete.
    	filecap = new JLabel("0 GB");
    	filecap.setHorizontalAlignment(SwingConstants.RIGHT);
    	filecap.setPreferredSize(new Dimension(50,20));
    	panel.add(filecap);
		add(panel,BorderLayout.SOUTH);
    }

    /*
     * ファイル合計サイズを求め表示する
     */
    public void setFileCapacity() {
    	// Adds the on-disk length of every listed path; a path that no longer exists adds 0
    	// because File.length returns 0 for it.
    	long cap = 0;		// 変換用
    	for (int i=0; i<dflistmd.size(); i++) {
			File fl = new File(dflistmd.get(i));
			cap += fl.length();
		}
		// Divides by 1024 cubed, which still fits an int, so 1610612736 bytes shows as "1.5 GB"
		// and an empty list shows "0 GB".
		String s = new DecimalFormat("####.# GB").format((double)cap/(1024*1024*1024));
		filecap.setText(s);
    }
    
	/**
	 * 処理中のプログラムをリスト表示の選択状態にする 
	 * @param indx		処理中プログラムのインデックス
	 */
	public void setProcIndex(int indx) {
		// Highlights the row being processed; setListMode(false) has already switched the
		// selection to the dark colours.
		listpanel.setSelectedIndex(indx);
	}
	
	/**
	 * With false, this disables the buttons and drops, then saves and removes every mouse and
	 * motion listener so the user cannot change the selection. With true, it re-adds the listeners
	 * saved by the last false call, so the calls must alternate starting with false.
	 */
	public void setListMode(boolean mode) {
		dropflag = mode;
		Param.setEnabledAll(topbtn, mode);
		if (mode) {
			// 受付状態
			listpanel.setSelectionForeground(Color.black);
			listpanel.setSelectionBackground(LISTDBG);
			// Restores the exact listener objects saved earlier, including the list's own
			// selection handlers.
			for (int i=0; i<msl.length; i++) {
				listpanel.addMouseListener(msl[i]);
			}
			for (int i=0; i<mml.length; i++) {
				listpanel.addMouseMotionListener(mml[i]);
			}
		}else {
			// 処理中
			listpanel.setSelectionForeground(Color.white);
			listpanel.setSelectionBackground(LISTSBG);
			// Snapshots the listeners before removing them; after this the list ignores clicks
			// until they are re-added.
			msl = listpanel.getMouseListeners();
			mml = listpanel.getMouseMotionListeners();
			for (int i=0; i<msl.length; i++) {
				listpanel.removeMouseListener(msl[i]);
			}
			for (int i=0; i<mml.length; i++) {
				listpanel.removeMouseMotionListener(mml[i]);
			}
		}
	}
	
	/**
	 * リストのリストモデラクラスを返す
	 * 
	 * @return	リストモデラクラスを返す
	 */
	private DefaultListModel<String> getListModel() {
		return dflistmd;
	}
	
	/**
	 * リスト内のアイテムを配列化して返す
	 * 
	 * @return	String[]配列
	 */
	public String[] getArray(){
		// Copies the paths in list order into a new array sized to the model, so callers get a
		// snapshot.
		String[] retstr = new String[dflistmd.size()];
		dflistmd.copyInto(retstr);
		return(retstr);
	}
	
	/**
	 * List内のアイテム数を返す
	 * 
	 * @return	アイテム数
	 */
	public int getListSize() {
		return(dflistmd.size());
	}
	
	/**
	 * リストで選択されているファイル名の配列を返す
	 * 
	 * @return 選択名配列
	 */
	public String[] getSelectedArray() {
		// Returns the selected paths in index order; if nothing is selected the result is an empty
		// array.
		return(listpanel.getSelectedValuesList().toArray(new String[0]));
	}

	/**
	 * タイトル保存情報編集処理
	 * 
	 * @param frame	実行Frame
	 */
	public void setTitle(JFrame frame) {
		// Opens nothing when there are no records. Otherwise the dialog starts at the selected
		// row, or at row 0 when none is selected (index -1).
		if (titlelist.size() > 0){
			int indx = listpanel.getSelectedIndex();
			if (indx < 0) {
				indx = 0;
			}
			// The dialog is modal and shown from its constructor, so this call returns only after
			// the user saves or cancels.
			new SetTitleInfo(frame,dflistmd,titlelist,indx);
		}
	}
	
	/**
	 * @return タイトル情報保存リスト
	 */
	public ArrayList<String[]> getTitleList() {
		return(titlelist);
	}
    
	/*************
	 * イベント処理
	 *************/
    public void actionPerformed(ActionEvent e) {
        String com = e.getActionCommand();
        // 追加ボタン処理
        if (com.equals("append")) {
        	// Opens in the last folder saved under Param.LASTOPEN, or "./" when none is stored,
        	// and lists only the seven video extensions.
        	JFileChooser chooser = new JFileChooser(
					new File(Param.getString(Param.LASTOPEN, "./")));
	    	chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    	chooser.setMultiSelectionEnabled(true);
	    	chooser.setAcceptAllFileFilterUsed(false);		// 全て表示OFF
	    	chooser.setFileFilter(new FileNameExtensionFilter(
	    					"*.avi, *.mpg, *.mpeg, *.mp4, *.m2ts, *.ts, *.wmv",
	    					"avi", "mpg", "mpeg", "mp4", "m2ts", "ts","wmv") );
			// Each chosen file adds a path and a record. The total size is recalculated even when
			// the dialog is cancelled.
			if(chooser.showDialog(this, "ファイル追加") == JFileChooser.APPROVE_OPTION) {
				File fls[] = chooser.getSelectedFiles();
				for (int i=0; i<fls.length; i++) {
					dflistmd.addElement(fls[i].getAbsolutePath());
					String fn = fls[i].getName();
					String[] s = new String[5];
					// Drops the extension from the name, so "show.ts" gives "show".
					s[Param.FNAME] = fn.substring(0, fn.lastIndexOf("."));
					// When the setting in Param.common[2] is not 0, TITLE stays null; setInfo
					// later hands such records to getProgramInfo, which may take the title from a
					// .ts or .m2ts file.
					if (Param.common[2] == 0) {
						s[Param.TITLE] = s[Param.FNAME];
					}
					// The chapter slot is "<mode>[,values]": "1,5" selects mode 1 with a 5-minute
					// interval, as setInfo parses it.
					s[Param.CHAP] = "1,5";
					if (Param.common[1] == 0) {
						// 録画日時取得
				        try {
				            Path path = Paths.get(fls[i].getAbsolutePath());
			                // File creation time is used as the recording time; if reading it
			                // fails, s[Param.TIME] stays null.
			                FileTime time = (FileTime)Files.getAttribute(path, "creationTime");
			                long msec = time.toMillis();
			                Date date = new Date(msec);
			                // sdfrm writes six comma-separated zero-padded fields from year down
			                // to second; setInfo reads them back in that order.
			                s[Param.TIME] = sdfrm.format(date);
			                System.out.println(s[Param.TIME]);
			            } catch ( Exception ex ) {
			               ex.printStackTrace();
			            }
					}
					// Appended last so the record index matches the index of the path added above.
					titlelist.add(s);
				}
				// Remembers the first chosen file's path as the starting point for the next
				// chooser and saves the properties.
				Param.setString(Param.LASTOPEN, fls[0].getPath());
				Param.storeProperties("Last open");
			}
			// ファイル容量合計
			setFileCapacity();
        }else
        // ↑移動ボタン処理
        if (com.equals("up")) {
        	// Only the first selected row moves, and afterwards only its new row is selected; with
        	// rows 2 and 4 selected, row 2 moves to 1.
        	int[] indx = listpanel.getSelectedIndices();
			if (indx.length == 0) {
				return;
			}
			if (indx[0] <= 0) {
				return;
			}
			// The path and its record are removed and reinserted at the same index to keep the two
			// lists aligned.
			String move = dflistmd.remove(indx[0]);
			String[] smove = titlelist.remove(indx[0]);
			dflistmd.add(indx[0] - 1, move);
			titlelist.add(indx[0] - 1,smove);
			listpanel.setSelectedIndex(indx[0] - 1);
        }else
        // ↓移動ボタン処理
        if (com.equals("down")) {
        	int[] indx = listpanel.getSelectedIndices();
			if (indx.length == 0) {
				return;
			}
			// A selection on the last row is ignored because there is no row below it.
			if (indx[0] >= dflistmd.size() - 1) {
				return;
			}
			String move = dflistmd.remove(indx[0]);
			String[] smove = titlelist.remove(indx[0]);
			dflistmd.add(indx[0] +1, move);
			titlelist.add(indx[0] + 1,smove);
			listpanel.setSelectedIndex(indx[0] + 1);
        }else
        // 削除ボタン処理
        if (com.equals("del")) {
        	int[] indx = listpanel.getSelectedIndices();
			// Removes from the highest index down so the lower indices are still valid; for
			// selection [1,3], row 3 goes first, then row 1.
			for (int i=indx.length-1; i>=0; i--) {
				dflistmd.remove(indx[i]);
				titlelist.remove(indx[i]);
			}
			// ファイル容量合計
			setFileCapacity();
        } else
        // ファイル全て削除ボタン処理
        if (com.equals("delall")) {
        	if (dflistmd.getSize() > 0) {
				// Clears both lists only after the user confirms; an empty list skips the
				// question.
				if (Param.question(this, "全てのファイルをリストから削除します。")) {
					dflistmd.removeAllElements();
					titlelist.clear();
					// ファイル容量合計
				    setFileCapacity();
				}
			}
        }
    }
    
    /*
     * 本クラスはファイルのドロップを受け取るクラス。
     */
    private class AppendHandler extends TransferHandler implements Transferable {
    	/**
    	 * Component where a drag started, saved by createTransferable and returned by
    	 * getTransferData.
    	 */
    	private JComponent dragcomp;
    	private DefaultListModel<String> disppanel;
    	private ArrayList<String[]> sublist;
    	
    	public AppendHandler(DefaultListModel<String> disppanel,ArrayList<String[]> sublist){
    		// The property name passed to the TransferHandler constructor is not used for drops,
    		// because importData and canImport are overridden here.
    		super("object");
    		this.disppanel = disppanel;
    		this.sublist = sublist;
    	}
    
    	// ドロップされたときの処理
        public boolean importData(JComponent c, Transferable t) {
        	// Runs only when canImport accepts, meaning drops are enabled and the data carries a
        	// file list.
        	if (canImport(c, t.getTransferDataFlavors())) {
        		try {
        			// Files with other extensions are skipped silently; each accepted file gets a
        			// path row and a record built the same way as in the chooser branch.
        			List<?> files = (List<?>)t.getTransferData(DataFlavor.javaFileListFlavor);
        			for (int i=0; i<files.size(); i++) {
        				String fn = ((File)files.get(i)).getAbsolutePath();
        				String sufx = Param.getSufix(fn);		// 対象の動画ファイルだけ受け取る
        				// Extension match ignores case here, as in getProgramInfo.
        				if ((sufx.equalsIgnoreCase(".mpg") ||
        			    	 sufx.equalsIgnoreCase(".mpeg") ||
        			    	 sufx.equalsIgnoreCase(".mp4")  ||
        			    	 sufx.equalsIgnoreCase(".avi")  ||
        			    	 sufx.equalsIgnoreCase(".ts")   ||
        		    	 	 sufx.equalsIgnoreCase(".m2ts") ||
        		    	 	 sufx.equalsIgnoreCase(".wmv") )) {
        					disppanel.addElement(fn);
        					String fnam = ((File)files.get(i)).getName();
        					String[] s = new String[5];
        					s[Param.FNAME] = fnam.substring(0, fnam.lastIndexOf("."));
        					if (Param.common[2] == 0) {
						        s[Param.TITLE] = s[Param.FNAME];
        					}
        					s[Param.CHAP] = "1,5";
        					if (Param.common[1] == 0) {
        						// 録画日時取得
    					        Path path = Paths.get(fn);
    				            // ＜作成時刻＞を取得する      
    			                FileTime time = (FileTime)Files.getAttribute(path, "creationTime");
    			                long msec = time.toMillis();
    			                Date date = new Date(msec);
    			                s[Param.TIME] = sdfrm.format(date);
        					}
        					sublist.add(s);
        				}
        			}
        			// ファイル容量合計
        			setFileCapacity();
        			// The saved last-open path is the first dropped file's path, even when that
        			// file was skipped by the extension check.
        			Param.setString(Param.LASTOPEN, ((File)files.get(0)).getPath());
					Param.storeProperties("Import data");
        			return(true);
        		} catch(UnsupportedFlavorException ufe) {
        			Param.errInfoStr(MakeBDAV.mainfrm, "UnsupportedFlavorException");
        			return(false);
        		} catch (Exception ue) {
        			ue.printStackTrace();
        			Param.errInfoStr(MakeBDAV.mainfrm, "IOError : " + ue.getMessage());
        			return(false);
        		}
        	}
        	return(false);
        }
        
        /**
         * Accepts only when dropflag is true and one of the offered flavors is javaFileListFlavor;
         * while the list is locked every attempt beeps and is refused.
         */
        public boolean canImport(JComponent c, DataFlavor[] flavor) {
        	if (dropflag) {
	        	for (int i=0; i<flavor.length; i++) {
	        		if(DataFlavor.javaFileListFlavor.equals(flavor[i])) {
	        			return(true);
	        		}
	        	}
        	}else {
        		Toolkit.getDefaultToolkit().beep();
        	}
        	return(false);
        }
    
        /**
         * The handler itself serves as the Transferable and carries only the source component.
         */
        protected Transferable createTransferable(JComponent c) {
        	dragcomp = c;
        	return(this);
        }
        
        /**
         * Gives the saved component for trsobj; any other flavor fails the support check and
         * throws.
         */
        public Object getTransferData(DataFlavor flavor)
                                    throws UnsupportedFlavorException {
	        if(!isDataFlavorSupported(flavor))
	            throw(new UnsupportedFlavorException(flavor));
	        if(flavor.equals(trsobj)) {
	            return(dragcomp);
	        }
	        return(null);
	    }
	    
	    public DataFlavor[] getTransferDataFlavors() {
	    	return(new DataFlavor[]{trsobj});
	    }
	    
	    public boolean isDataFlavorSupported(DataFlavor flavor) {
	        return(flavor.equals(trsobj));
	    }

        /**
         * Drags started from the list are offered as moves only.
         */
        public int getSourceActions(JComponent c) {
            return(TransferHandler.MOVE);
        }
    }

	// タイトル情報設定
	private class SetTitleInfo extends JDialog implements ActionListener {
		/**
		 * The panel's shared record list; it is changed only by save, apart from fields filled in
		 * place by getProgramInfo.
		 */
		private ArrayList<String[]> orglist;
		/**
		 * Edited copies, one slot per record; a slot stays null until the user leaves that record
		 * by next, prev or save.
		 */
		private String[][] filelist;
		private JList<String> timelist;
		private DefaultListModel<String> listmd = new DefaultListModel<String>();
		private JRadioButton[] rb;
		private JLabel titlelbl;
		private JTextField titletxt;
		private JTextField rplstxt;
		private JLabel recdtlbl;
		private JSpinner recdtspn;
		private JLabel chaplbl;
		private JSpinner spn;
		private JSpinner dtspn;
		private JButton addtm;
		private JButton deltm;
		private JButton next;
		private JButton prev;
		private JButton ok;
		private JButton close;
		private JTextArea prog;
		private JCheckBox[] setcb = new JCheckBox[5];
		/**
		 * Index of the record on screen; the next and prev buttons are enabled only when there is
		 * a record to move to, which keeps it in range.
		 */
		private int selection;
		/**
		 * Record currently shown: either the edited copy or, on a first visit, the orglist array
		 * itself.
		 */
		private String[] infoval;
		private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		private DefaultListModel<String> dlm;
		
		private SetTitleInfo(JFrame frame,DefaultListModel<String> dlm,ArrayList<String[]> orglist,int indx) {
			// Modal, so while the dialog is open the user can use no other part of the frame.
			super(frame,true);
			this.dlm = dlm;
			this.orglist = orglist;
			this.selection = indx;
			this.filelist = new String[this.orglist.size()][];
		    Container contentPane = this.getContentPane();
			
		    titlelbl = new JLabel("タイトル：");
		    titletxt = new JTextField(29);
		    recdtlbl = new JLabel("録画日時：");
		    // The date spinner has no bounds and steps by seconds; setInfo replaces its initial
		    // "now" value with the record's time.
		    recdtspn = new JSpinner(new SpinnerDateModel(new Date(),null,null,Calendar.SECOND));
				JSpinner.DateEditor dftedit = new JSpinner.DateEditor(recdtspn,"yyyy年MM月dd日 HH時mm分ss秒");
			recdtspn.setEditor(dftedit);
				recdtspn.setMaximumSize(recdtspn.getPreferredSize());
		    chaplbl = new JLabel("チャプター");
		    
		    // チャプター設定
				JPanel chappan = new JPanel();
				chappan.setBorder(BorderFactory.createTitledBorder((String)null));
			    rb = Param.buttonGroup(0,new String[]{"使用しない","一定間隔","時間で指定"},this,new String[]{"0","1","2"});
			    // Chapter interval in minutes: defaults to 5, ranges from 1 to 200, steps by 1.
			    spn = new JSpinner(new SpinnerNumberModel(5,1,200,1));
				    spn.setMaximumSize(spn.getPreferredSize());
			    JLabel minlbl = new JLabel("分間隔");
			    
			    timelist = new JList<String>(listmd);
			    JScrollPane sp = new JScrollPane(timelist,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
			    								ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			    sp.setMaximumSize(new Dimension(100,100));
			    Calendar cal = Calendar.getInstance();
			    // Both instants are built from raw millisecond offsets; the maximum lies five
			    // hours after the minimum, which is also the start value.
			    cal.setTimeInMillis(0 - (9*60*60*1000));
			    Date defdt  = cal.getTime();
			    cal.setTimeInMillis(0 - (4*60*60*1000));
			    Date enddt  = cal.getTime();
			    // The time spinner shows only HH:mm:ss and is used to build entries for the
			    // chapter time list.
			    dtspn = new JSpinner(new SpinnerDateModel(defdt,defdt,enddt,Calendar.SECOND));
					JSpinner.DateEditor dtedit = new JSpinner.DateEditor(dtspn,"HH:mm:ss");
				dtspn.setEditor(dtedit);
					int h = (int)dtspn.getPreferredSize().getHeight();
					dtspn.setMaximumSize(new Dimension(100,h));
					dtspn.setMinimumSize(new Dimension(50,h));
				addtm = Param.simpleButton("追加", this, "add");
				deltm = Param.simpleButton("削除", this, "delete");
				
			    GroupLayout chaplay = new GroupLayout(chappan);
			    chappan.setLayout(chaplay);
				    chaplay.setAutoCreateGaps(true);
				    chaplay.setVerticalGroup(
				    	chaplay.createSequentialGroup()
				    		.addGroup(chaplay.createParallelGroup(GroupLayout.Alignment.BASELINE)
				    			.addComponent(rb[0]).addComponent(rb[1]).addComponent(rb[2]))
				    		.addGroup(chaplay.createParallelGroup(GroupLayout.Alignment.BASELINE,false)
				    			.addComponent(spn).addComponent(minlbl).addComponent(sp).addComponent(deltm))
				    		.addGroup(chaplay.createParallelGroup(GroupLayout.Alignment.BASELINE,false)
				    			.addComponent(dtspn).addComponent(addtm))
				    );
				    chaplay.setHorizontalGroup(
				    	chaplay.createSequentialGroup()
				    		.addComponent(rb[0]).addGap(17)
				    		.addGroup(chaplay.createParallelGroup().addComponent(rb[1])
				    			.addGroup(chaplay.createSequentialGroup().addComponent(spn).addGap(2).addComponent(minlbl)))
			    			.addGap(17)
				    		.addGroup(chaplay.createParallelGroup()
				    			.addComponent(rb[2]).addComponent(sp).addComponent(dtspn))
				    		.addGap(2).addGroup(chaplay.createParallelGroup().addComponent(deltm).addComponent(addtm))
				    );
			    
			    // プログラム内容表示エリア
			    JLabel proglbl = new JLabel("番組内容");
			    prog = new JTextArea(8,33);
			    prog.setLineWrap(true);
			    JScrollPane sp2 = new JScrollPane(prog,
			    		ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			    
			    // Rplsファイル読み込み
			    JPanel rplspan = new JPanel();
			    rplspan.setBorder(BorderFactory.createTitledBorder((String)null));
			    JLabel rplslbl = new JLabel("Rplsファイル読み込み");
			    JLabel rplsfilelbl = new JLabel("ファイル：");
			    rplstxt = new JTextField(21);
			    JButton rplsref = Param.simpleButton("参照", this, "rpls");
			    JButton rplsload = Param.simpleButton("適用", this, "rplsload");
			    setcb[Param.TITLE] = new JCheckBox("タイトル",false);
			    setcb[Param.TIME] = new JCheckBox("録画日時",false);
			    setcb[Param.CHAP] = new JCheckBox("チャプター",true);
			    setcb[Param.CONT] = new JCheckBox("番組内容",false);
			    
			    GroupLayout rplslay = new GroupLayout(rplspan);
			    rplspan.setLayout(rplslay);
				    rplslay.setAutoCreateGaps(true);
				    rplslay.setVerticalGroup(
				    	rplslay.createSequentialGroup()
				    		.addGroup(rplslay.createParallelGroup(GroupLayout.Alignment.BASELINE)
				    			.addComponent(rplsfilelbl).addComponent(rplstxt).addComponent(rplsref))
				    		.addGroup(rplslay.createParallelGroup(GroupLayout.Alignment.BASELINE)
				    			.addComponent(setcb[Param.TITLE]).addComponent(setcb[Param.TIME]).addComponent(setcb[Param.CHAP]).addComponent(setcb[Param.CONT]).addComponent(rplsload))
				    );
				    rplslay.setHorizontalGroup(
				    	rplslay.createSequentialGroup()
				    		.addGroup(rplslay.createParallelGroup().addGroup(rplslay.createSequentialGroup().addComponent(rplsfilelbl).addComponent(rplstxt)).addGroup(rplslay.createSequentialGroup().addComponent(setcb[Param.TITLE]).addComponent(setcb[Param.TIME]).addComponent(setcb[Param.CHAP]).addComponent(setcb[Param.CONT])))
				    		.addGroup(rplslay.createParallelGroup().addComponent(rplsref).addComponent(rplsload))
				    );
			    
			    
			    // 中央パネル
			    prev = Param.simpleButton("前 ＜", this, "prev");
			    next = Param.simpleButton("＞ 次", this, "next");
			    ok = Param.simpleButton("保存", this, "save");
			    close = Param.simpleButton("キャンセル", this, "cancel");
			    
			    GroupLayout midlay = new GroupLayout(contentPane);
			    contentPane.setLayout(midlay);
				    midlay.setAutoCreateGaps(true);
				    midlay.setAutoCreateContainerGaps(true);
				    midlay.setVerticalGroup(
				    	midlay.createSequentialGroup()
				    		.addGroup(midlay.createParallelGroup(GroupLayout.Alignment.BASELINE)
				    			.addComponent(titlelbl).addComponent(titletxt))
				    		.addGroup(midlay.createParallelGroup(GroupLayout.Alignment.BASELINE)
				    			.addComponent(recdtlbl).addComponent(recdtspn))
				    		.addComponent(chaplbl).addGap(1)
				    		.addComponent(chappan)
				    		.addComponent(proglbl).addGap(1)
				    		.addComponent(sp2)
				    		.addGap(5)
				    		.addComponent(rplslbl)
				    		.addComponent(rplspan)
				    		.addGroup(midlay.createParallelGroup()
				    			.addComponent(prev).addComponent(next).addComponent(ok).addComponent(close))
				    );
				    midlay.setHorizontalGroup(
				    	midlay.createSequentialGroup()
					  		.addGroup(midlay.createParallelGroup()
					  			.addGroup(midlay.createSequentialGroup()
					  				.addComponent(titlelbl).addGap(1).addComponent(titletxt))
					  			.addGroup(midlay.createSequentialGroup()
					  				.addComponent(recdtlbl).addGap(1).addComponent(recdtspn))
					  			.addComponent(chaplbl)
					  			.addComponent(chappan)
					  			.addComponent(proglbl)
					  			.addComponent(sp2)
					  			.addComponent(rplslbl)
					  			.addComponent(rplspan)
							  	.addGroup(midlay.createSequentialGroup()
							  		.addComponent(prev).addComponent(next).addGap(10,100,1000).addComponent(ok).addComponent(close)))
				    );
			    
			    // The first record is loaded before pack, so the layout is sized with real
			    // content.
			    setInfo(this.selection);
			    
			setResizable(false);
			pack();
			setLocationRelativeTo(frame);
			// For a modal dialog this blocks until dispose, so the constructor finishes only after
			// the dialog closes.
			setVisible(true);
		}
		
		// イベント処理
		public void actionPerformed(ActionEvent e) {
			String com = e.getActionCommand();
			int ptyp;
			
			// 項目追加
			if (com.equals("add")) {
				// Inserts the spinner time in sorted order; zero-padded HH:mm:ss strings sort the
				// same as the times they show.
				String w = sdf.format(dtspn.getValue());
				Object[] o = listmd.toArray();
				int p=0;
				// Stops at the first larger entry; adding "00:10:00" to ["00:05:00","00:20:00"]
				// gives p=1, and an equal entry ends the branch without adding.
				for (; p<o.length; p++) {		// 挿入位置を計算
					int n = w.compareTo((String)o[p]);
					if (n == 0) {
						return;	// 同じ時間が存在する
					}else
					if (n < 0) {
						break;
					}
				}
				listmd.add(p, w);
				return;
			}
			
			// 項目削除
			if (com.equals("delete")) {
				// Deletes from the highest index down so the remaining indices stay valid.
				int[] indx = timelist.getSelectedIndices();
				for (int i=indx.length-1; i>=0; i--) {
					listmd.remove(indx[i]);
				}
				return;
			}
			
			// 設定有効処理
			if (com.equals("0")||com.equals("1")||com.equals("2")) {
				// Radio commands "0" to "2" are the chapter modes; they only enable or disable the
				// matching controls.
				ptyp = Integer.parseInt(com);
				setState(ptyp);
				return;
			}
			
			// キャンセルボタン押された場合
			if (com.equals("cancel")) {
				dispose();
				return;
			}
			
			// 次
			if (com.equals("next")) {
				// Saves the current screen into filelist before moving, so edits survive paging;
				// prev below does the same.
				saveSetting(selection);
				setInfo(++selection);
				return;
			}
			
			// 前
			if (com.equals("prev")) {
				saveSetting(selection);
				setInfo(--selection);
				return;
			}
			
			// OKボタン押された場合
			if (com.equals("save")) {
				// Copies only the records that were saved into orglist; records never visited keep
				// their original arrays.
				saveSetting(selection);
				for (int i=0; i<orglist.size(); i++) {
					if (filelist[i]!=null) {
						orglist.set(i, filelist[i]);
					}
				}
				dispose();
				return;
			}
			
			// rplsファイル参照
			if (com.equals("rpls")) {
		    	// Opens in the folder of the last rpls path and stores the new choice in
		    	// Param.rplsfile and the properties.
		    	JFileChooser chooser = new JFileChooser(new File(Param.rplsfile));
		    	chooser.setMultiSelectionEnabled(false);
		    	chooser.setFileFilter(
		    			new FileNameExtensionFilter("rpls(*.rpls)","rpls"));		    			
		    	chooser.setAcceptAllFileFilterUsed(false);
				if(chooser.showDialog(null, "ファイル選択") == JFileChooser.APPROVE_OPTION) {
					Param.rplsfile = chooser.getSelectedFile().getPath();
					rplstxt.setText(Param.rplsfile);
					Param.setString(Param.RPLSFILE, Param.rplsfile);
					Param.storeProperties("rplsfile update");
				}
				return;
			}
			
			// rplsファイル読み込み
			if (com.equals("rplsload")) {
				String rplsfile = rplstxt.getText();
				// A path of six characters or fewer is treated as no selection and shows an error
				// instead of loading.
				if (rplsfile.length() > 6) {
					getRplsInfo(filelist[selection],setcb,rplsfile);
				}else {
					Param.errInfoStr(MakeBDAV.mainfrm, "ファイルが選択されていません。");
				}
			}
		}
		
		// 処理結果を指定場所に保存する
		private void saveSetting(int indx) {
			// Rebuilds a fresh record from the screen: FNAME is copied, and the other four slots
			// are read back from the widgets.
			String[] strlst = new String[5];
			strlst[Param.FNAME] = infoval[Param.FNAME];
			strlst[Param.TITLE] = titletxt.getText();
			int n = 0;
			// n ends at the selected radio button's index, which is also the chapter mode digit.
			for (; n<rb.length; n++) {
				if (rb[n].isSelected()) {
					break;
				}
			}
			StringBuilder sb = new StringBuilder();
			sb.append(n);
			// Writes "1,<minutes>" for mode 1, or "2,t1,t2,..." for mode 2, matching what setInfo
			// parses.
			if (n==1) {
				sb.append(",").append(spn.getValue());
			}else
			if (n==2) {
				Object o[] = listmd.toArray();
				for (int i=0; i<o.length; i++) {
					sb.append(",").append(o[i]);
				}
			}
			strlst[Param.CHAP] = sb.toString();
			strlst[Param.CONT] = prog.getText();
			// The recording time is stored in sdfrm's comma-separated form.
			strlst[Param.TIME] = sdfrm.format(recdtspn.getValue());
			filelist[indx] = strlst;
		}
		
		// 指定場所の情報を画面に表示する
		private void setInfo(int indx) {
			Param.waitCursor(this);				// ウェイトカーソル追加
			// リストの未設定の場合
			if (filelist[indx] == null) {
				infoval = orglist.get(indx);
				// 番組内容が無い場合
				if (infoval[Param.CONT] == null) {
					getProgramInfo(infoval,dlm.get(indx));
				}
			}else {
				infoval = filelist[indx];
			}
			// タイトル表示
			titletxt.setText(infoval[Param.TITLE]);
			// チャプター指定(分指定 時間指定)
			int sflg = Integer.parseInt(infoval[Param.CHAP].substring(0,1));
			int svalue = 5;
			String[] slst = null;
			if (sflg == 1) {
				svalue = Integer.parseInt(infoval[Param.CHAP].substring(2));
			}else if (sflg == 2) {
				if (infoval[Param.CHAP].length() > 2) {
					slst = infoval[Param.CHAP].substring(2).split(",");
				}
			}
			// Without stored times the chapter list shows a single "00:00:00" entry.
			if (slst == null) {
				slst = new String[]{"00:00:00"};
			}
			listmd.clear();
			for (int i=0; i<slst.length; i++) {
				listmd.addElement(slst[i]);
			}
			
			// チャプター表示セット
			setState(sflg);
			// After this, setTitle resolves to the dialog's inherited window-title setter, so the
			// window shows the file name.
			rb[sflg].setSelected(true);
			
			// チャプター分間隔セット
			spn.setValue(svalue);
			
			// タイトル再表示
			setTitle(infoval[Param.FNAME]);
			
			// 説明文セット
			prog.setText(infoval[Param.CONT]);
			// 録画日表示セット
			int[] irec = Param.strToIntArray(infoval[Param.TIME]);
			// Month is one-based in the stored text, so 1 is subtracted for GregorianCalendar's
			// zero-based month.
			GregorianCalendar gc = new GregorianCalendar(irec[0],irec[1]-1,irec[2],
														irec[3],irec[4],irec[5]);
			recdtspn.setValue(gc.getTime());
			
			Param.defaultCursor(this);		// ウェイトカーソル解除
			// Moves the caret to the start so a long programme text is shown from its top.
			prog.setCaretPosition(0); // テキストエリアのスクロールを正常化
		}
		
		// 間隔設定
		private void setState(int bno) {
			// Only the chosen mode's controls are enabled: the interval spinner for 1, the time
			// list and its buttons for 2.
			spn.setEnabled(bno==1);
			dtspn.setEnabled(bno==2);
			timelist.setEnabled(bno==2);
			addtm.setEnabled(bno==2);
			deltm.setEnabled(bno==2);
			// Bounds the paging buttons so next and prev can never move the index outside the
			// records.
			next.setEnabled(selection < orglist.size()-1);
			prev.setEnabled(selection > 0);
		}

		// 元ファイルから解析情報を取り出す
		private void getProgramInfo(String[] s , String name) {
			// Only .ts and .m2ts names are read with RplsInfo. For other files, or when reading
			// fails, the programme text becomes "" and the time stays unset.
			String sufx = Param.getSufix(name);
			String prgcom = null;
			String prgdate = null;
			// 番組コメントをセット
			if ((sufx.equalsIgnoreCase(".ts") || sufx.equalsIgnoreCase(".m2ts"))) {
				RplsInfo rpls = new RplsInfo();
				// Title, text and date come from the file only when readFileInfo returns 0.
				if (rpls.readFileInfo(name) == 0) {
						// Joins the detail and extended text with a blank line and turns CRLF into
						// LF for the text area.
						prgcom = (rpls.fileif.pdetail+"\n\n"+rpls.fileif.pextend).replaceAll("\r\n", "\n");
						prgdate = Param.intArrayToStr(rpls.fileif.recdate);
					// 番組タイトルがない
					if (s[Param.TITLE] == null) {
						s[Param.TITLE] = new CodeDecoder().convToUnicode(rpls.fileif.pname_jis, rpls.fileif.pname_jis.length - 1, 1, true).toString();
					}
				}
			}
			// 番組内容を登録
			s[Param.CONT] = (prgcom == null) ? "" : prgcom;
			// An existing time is kept; otherwise the file's recorded date is used, or the current
			// time when there is none.
			if (s[Param.TIME] == null) {
				s[Param.TIME] = (prgdate == null) ? sdfrm.format(new Date()) : prgdate;
			}
		}
		
		// rplsファイル読み込み
		private void getRplsInfo(String[] s, JCheckBox[] cb, String name) {
			// Each ticked box overwrites its widget from the chosen rpls file; nothing reaches
			// filelist until saveSetting runs.
			RplsInfo rpls = new RplsInfo();
			RplsInfo.FileInfo fif = rpls.fileif;
			if (rpls.readFileInfo(name) == 0) {
				if (cb[Param.TITLE].isSelected()) {
					String title = new CodeDecoder().convToUnicode(fif.pname_jis, fif.pname_jis.length, 0, true).toString();
					titletxt.setText(title);
				}
				// Replaces the chapter list with the file's chapter times and switches the dialog
				// to mode 2.
				if (cb[Param.CHAP].isSelected()) {
					listmd.clear();
					for (int i=0; i<fif.chaptime.size(); i++) {
						listmd.addElement(fif.chaptime.get(i));
					}
					setState(2);
					rb[2].setSelected(true);
				}
				if (cb[Param.CONT].isSelected()) {
					String prgcom = (fif.pdetail+"\n\n"+fif.pextend).replaceAll("\r\n", "\n");
					prog.setText(prgcom);
				}
				if (cb[Param.TIME].isSelected()) {
					int[] irec = fif.recdate;
					// Same month adjustment as in setInfo, applied to the recording date read from
					// the rpls file.
					GregorianCalendar gc = new GregorianCalendar(irec[0],irec[1]-1,irec[2],irec[3],irec[4],irec[5]);
					recdtspn.setValue(gc.getTime());
				}
			}
		}
		
		/**
		 * Reads two bytes as an unsigned big-endian value; bytes 0x12 and 0x34 give 0x1234.
		 */
		public int get2Byte(byte[] buf,int pos){
			return((0xff & buf[pos])<<8 | (0xff & buf[pos+1]));
		}
	}
}
