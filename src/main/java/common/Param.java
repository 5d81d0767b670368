/*
 * Holds the program's shared settings and small Swing helpers. When the class loads, it makes sure
 * a folder under the user's home exists and loads a properties file from it into the static prop.
 * Constructing Param then copies those values, or built-in defaults, into public static fields
 * that every caller shares. The getInt, getString, setInt and setString methods read and write
 * prop in memory, and storeProperties writes it back to the file. The remaining methods build
 * dialogs, radio groups, buttons and the BDAV folder and file paths below a given root directory.
 */
package common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.StringJoiner;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

public class Param {
	// setting properties
	// setting files dir
	public static final String PROPERTYDIR = File.separator + "Documents";
	// setting file name
	public static final String PROPERTYFILE = ".makebdav";
	/**
	 * Keys under which the settings are kept in prop and in the settings file.
	 */
	public static final String FRAME_W = "Frame_W";
	public static final String FRAME_H = "Frame_H";
	public static final String FRAME_X = "Frame_X";
	public static final String FRAME_Y = "Frame_Y";
	public static final String OUTHLDR = "OutputHolder";
	public static final String WRKHLDR = "WorkHolder";
	public static final String LOOK_FEEL = "LookAndFeel";
	public static final String LASTOPEN = "LastOpenDir";
	public static final String RPLSFILE = "RplsFile";
	public static final String COMMON = "CommonProperty";

	/**
	 * Entries are addressed by the index constants below, and CMDNO equals the number of entries.
	 */
	public final static String APPNAME[] = { "FFmpeg", "TsSplitter", "TsTimeKeeper", "File 変換/Copy", "chotBDAV", "Rpls 編集" };
	public final static int FFMPEG = 0;
	public final static int SPLITTER = 1;
	public final static int KEEPER = 2;
	public final static int FCONV = 3;
	public final static int BDAV = 4;
	public final static int RPLS = 5;
	public final static int CMDNO = 6;

	public final static String SEPITEM = "";
	public final static String SEPCHAR = "";
	public final static int CMD = 0;
	public final static int OPT = 1;
	public final static int CPT = 2;

	public final static int FNAME = 0;
	public final static int TITLE = 1;
	public final static int CHAP = 2;
	public final static int CONT = 3;
	public final static int TIME = 4;

	/**
	 * Relative prefix, so the default tool paths resolve against the process's working directory.
	 */
	private static final String APPHOLDER = "app" + File.separator;
	private static final String BDAVWORK = "makebdav";
	private static final String BDHOLDER = "BDAV";
	private static final String BDDTHOLDER = "STREAM";
	private static final String BDPLHOLDER = "PLAYLIST";
	private static final String BDCLHOLDER = "CLIPINF";

	/**
	 * Entries line up with the APPNAME indexes, so DEFAPP[SPLITTER] starts with the TsSplitter
	 * executable path.
	 */
	public static final String[] DEFAPP = {
			APPHOLDER + APPNAME[FFMPEG] + ".exe\0-c:v libx264 -c:a ac3 -f mpegts -mpegts_m2ts_mode 1"
					+ "\033-c:v copy -c:a ac3 -f mpegts -mpegts_m2ts_mode 1\0" + "0",
			APPHOLDER + APPNAME[SPLITTER] + ".exe\0-SD -1SEG\0" + "1",
			APPHOLDER + APPNAME[KEEPER] + ".exe\0\0" + "1", "",
			APPHOLDER + APPNAME[BDAV] + ".exe\0\0", "" };

	// setting property set
	public static final Properties prop = new Properties();

	// For settings file directory
	public static final String myholder = System.getProperties().getProperty("user.home") + PROPERTYDIR;

	static {
		// mkdir creates only the last folder level and its result is ignored, so a failure shows
		// up only later, when the settings file is read or written.
		if (!new File(myholder).exists()) {
			new File(myholder).mkdir();
		}
	}

	// setting file holder
	public static String settingfile = myholder + File.separator + PROPERTYFILE;
	static {
		// This block runs after myholder's block because static initializers run in source order.
		// A missing or unreadable file is swallowed, leaving prop empty so every getter falls back
		// to its default.
		try (InputStream in = new FileInputStream(settingfile)) {
			prop.load(in);
		} catch (Exception e) {
		}
	}

	// Initialize all property members from default if property is not exists
	public Param() {
		// Each construction re-reads prop into the shared static fields, overwriting whatever
		// callers assigned to them since.
		laf = getString(LOOK_FEEL, "Nimbus");

		dispsize_w = getInt(FRAME_W, 545);
		dispsize_h = getInt(FRAME_H, 645);
		position_x = getInt(FRAME_X, 100);
		position_y = getInt(FRAME_Y, 100);
		outholder = getString(OUTHLDR, myholder);
		workholder = getString(WRKHLDR, myholder + File.separator + "work");
		// Appending the separator plus an empty string gives the settings folder path ending in a
		// separator.
		rplsfile = getString(RPLSFILE, myholder + File.separator + "");
		// Stored as comma-separated text, so the default "1,1,0" becomes {1, 1, 0}.
		common = strToIntArray(getString(COMMON, "1,1,0"));
	}

	// Our current settings
	public static String laf;
	/**
	 * Static, so every Param instance and every caller sees the same values.
	 */
	public static int dispsize_w;
	public static int dispsize_h;
	public static int position_x;
	public static int position_y;
	public static String outholder;
	public static String workholder;
	public static String rplsfile;
	public static int[] common;

	/**
	 * Returns the text from the last dot on: "clip.v1.m2ts" gives ".m2ts". A leading dot, as in
	 * ".makebdav", has index 0 and gives "", as does a name with no dot.
	 */
	public static final String getSufix(final String fileName) {
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex > 0) {
			return fileName.substring(dotIndex);
		}
		return "";
	}

	public static final void defaultCursor(Component component) {
		component.setCursor(
				new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public static final void waitCursor(Component component) {
		component.setCursor(
				new Cursor(Cursor.WAIT_CURSOR));
	}

	public static final void errInfoStr(Component parent, String msg) {
		Toolkit.getDefaultToolkit().beep();
		JOptionPane.showMessageDialog(parent, msg, "",
				JOptionPane.ERROR_MESSAGE);
	}

	public static final void infoStr(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, "",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * True only when the user presses OK; Cancel or closing the dialog both give false.
	 */
	public static final boolean question(Component parent, String msg) {
		Toolkit.getDefaultToolkit().beep();
		return JOptionPane.showConfirmDialog(parent, msg, "",
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	public static final boolean questionYN(Component parent, String msg) {
		Toolkit.getDefaultToolkit().beep();
		return JOptionPane.showConfirmDialog(parent, msg, "",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public static final int questionYNAC(Component parent, String msg) {
		Toolkit.getDefaultToolkit().beep();
		Object[] options = { "", "", "", "" };
		return JOptionPane.showOptionDialog(parent, msg, "", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
	}

	/**
	 * The format uses MessageFormat placeholders, so "Delete {0}?" with {"a.ts"} shows "Delete
	 * a.ts?".
	 */
	public static final boolean formatQuestion(Component parent, String format, Object[] obj) {
		MessageFormat msgfmt = new MessageFormat(format);
		Toolkit.getDefaultToolkit().beep();
		return JOptionPane.showConfirmDialog(parent, msgfmt.format(obj),
				"", JOptionPane.OK_CANCEL_OPTION)
				== JOptionPane.OK_OPTION;
	}


	/**
	 * Putting the buttons in one ButtonGroup keeps at most one selected. sel must be a valid index
	 * into str, and when act is non-null, com needs at least as many entries as str.
	 */
	public static final JRadioButton[] buttonGroup(int sel, String[] str, ActionListener act, String[] com) {

		int m = str.length;
		JRadioButton[] jrb = new JRadioButton[m];
		ButtonGroup group = new ButtonGroup();
		int i;

		for (i = 0; i < m; i++) {
			jrb[i] = new JRadioButton(str[i]);
			jrb[i].setOpaque(false);
			group.add(jrb[i]);
			if (act != null) {
				jrb[i].addActionListener(act);
				jrb[i].setActionCommand(com[i]);
			}
		}
		jrb[sel].setSelected(true);
		return jrb;
	}

	/**
	 * Same as the two-argument overload, but also adds the button to cont.
	 */
	public static final JButton simpleButton(String name, ActionListener act, String com, Container cont) {
		JButton jb = new JButton(name);
		jb.addActionListener(act);
		jb.setActionCommand(com);
		cont.add(jb);
		return jb;
	}

	public static final JButton simpleButton(String name, ActionListener act, String com) {
		JButton jb = new JButton(name);
		jb.addActionListener(act);
		jb.setActionCommand(com);
		return jb;
	}

	public static int getInt(String key, int def) {
		String val = prop.getProperty(key);
		// A stored value that is not a decimal integer makes parseInt throw NumberFormatException
		// instead of returning def.
		return val == null ? def : Integer.parseInt(val);
	}

	/**
	 * Stored as decimal text so getInt can parse it back.
	 */
	public static void setInt(String key, int val) {
		String str = String.valueOf(val);
		prop.setProperty(key, str);
	}

	public static String getString(String key,String val){
		return	prop.getProperty(key, val);
	}
	
	public static void setString(String key,String val){
		prop.setProperty(key,val);
	}

	/**
	 * Writes every entry in prop, not only those changed. Write errors are swallowed, so a failed
	 * save goes unreported.
	 */
	public static final void storeProperties(String note) {
		try (OutputStream out = new FileOutputStream(settingfile)) {
			prop.store(out, note);
		} catch (Exception e) {
		}
	}

	/**
	 * Recurses depth-first, so descendants are switched before the container itself. Children that
	 * are not JComponents are left as they are.
	 */
	public static final void setEnabledAll(JComponent c, boolean sw) {
		Component[] ch = c.getComponents();
		int i;
		for (i = 0; i < ch.length; i++) {
			if (ch[i] instanceof JComponent) {
				setEnabledAll((JComponent) ch[i], sw);
			}
		}
		c.setEnabled(sw);
	}

	public static final String getTempHolder() {
		// Lives under the current workholder, so it moves if workholder changes.
		return workholder + File.separator + BDAVWORK;
	}

	public static final File getBDAVHolder(String obj) {
		return new File(obj + File.separator + BDHOLDER);
	}

	public static final File getStreamHolder(String obj) {
		return new File(obj + File.separator + BDHOLDER + File.separator + BDDTHOLDER);
	}

	/**
	 * For example, ("out", "00001") gives out/BDAV/STREAM/00001.m2ts using the platform separator.
	 */
	public static final String getStreamFile(String obj, String obj2) {
		return obj + File.separator + BDHOLDER + File.separator
				+ BDDTHOLDER + File.separator + obj2 + ".m2ts";
	}

	public static final String getPlaylistFile(String obj, String obj2) {
		return obj + File.separator + BDHOLDER + File.separator
				+ BDPLHOLDER + File.separator + obj2 + ".rpls";
	}

	public static final String getClipinfFile(String obj, String obj2) {
		return obj + File.separator + BDHOLDER + File.separator
				+ BDCLHOLDER + File.separator + obj2 + ".clpi";
	}

	/**
	 * Inverse of strToIntArray: {1, 1, 0} becomes "1,1,0".
	 */
	public static final String intArrayToStr(int[] obj) {
		StringJoiner str = new StringJoiner(",");
		for (int i = 0; i < obj.length; i++) {
			str.add(String.valueOf(obj[i]));
		}
		return str.toString();
	}

	/**
	 * Any part that is not an integer, including a blank one from an empty string, throws
	 * NumberFormatException.
	 */
	public static final int[] strToIntArray(String str) {
		String[] stringArray = str.split(",");
		int[] intArray = new int[stringArray.length];
		for (int i = 0; i < stringArray.length; ++i) {
			intArray[i] = Integer.parseInt(stringArray[i]);
		}
		return intArray;
	}
}
