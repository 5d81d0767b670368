/*
 * Starts the MakeBDAV application once and drives its main window through Swing, doing what a user
 * would do: dropping files, editing settings and titles, and running the jobs. The tests are
 * ordered and share state: the temporary folders, the file list, the saved settings, the output
 * folder and the numbered streams and playlists that earlier tests write. Each test relies on what
 * the tests before it left behind. Component access goes through the event dispatch thread with
 * invokeAndWait, while any action that may open a modal dialog is queued with invokeLater so that
 * the test thread can answer the dialog. ffmpeg must be runnable from the path.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import common.Param;
import rpls.CodeDecoder;
import rpls.RplsInfo;
import rpls.TsMaker;

/** The jobs, run through the main window as a user runs them (from stubs/, with the stand-ins). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MakeBDAVTest {
	@TempDir
	static Path dir;
	static Path out;
	static Path media;
	static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss");

	@BeforeAll
	static void startProgram() throws Exception {
		out = Files.createDirectories(dir.resolve("out"));
		media = Files.createDirectories(dir.resolve("media"));
		// Clearing the properties first keeps saved settings from changing the run; the window
		// bounds and folders are set before main so that test 1 can check them. The work folder is
		// not created, so test 5 sees the prompt to create it.
		Param.prop.clear();
		Param.setInt(Param.FRAME_X, 130);
		Param.setInt(Param.FRAME_Y, 140);
		Param.setInt(Param.FRAME_W, 560);
		Param.setInt(Param.FRAME_H, 660);
		Param.setString(Param.OUTHLDR, out.toString());
		Param.setString(Param.WRKHLDR, dir.resolve("work").toString());
		MakeBDAV.main(new String[0]);
	}

	@Test
	@Order(1)
	void startShowsTheMainWindowAtItsSavedPlace() throws Exception {
		MakeBDAV f = MakeBDAV.mainfrm;
		assertTrue(f.isShowing());
		assertEquals(new Rectangle(130, 140, 560, 660), f.getBounds());
		assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
		assertEquals(4, f.getIconImages().size());
		for (String b : new String[] { "作成", "追加", "タイトル編集", "設定", "閉じる", "参照", "↑", "↓", "削除", "全て削除" }) {
			assertNotNull(find(f, JButton.class, x -> b.equals(x.getText())), b);
		}
		for (String name : Param.APPNAME) {
			assertNotNull(find(f, JLabel.class, x -> name.equals(x.getText())), name);
		}
		// The output folder field is the first JTextField found in the window.
		assertEquals(out.toString(), find(f, JTextField.class, x -> true).getText());
	}

	@Test
	@Order(2)
	void fileListTakesDroppedVideosMovesAndDeletesThem() throws Exception {
		Path a = Files.write(media.resolve("a.ts"), new byte[1]);
		Path note = Files.write(media.resolve("note.txt"), new byte[1]);
		Path b = Files.write(media.resolve("b.mp4"), new byte[1]);
		Path c = media.resolve("c.m2ts");
		try (RandomAccessFile r = new RandomAccessFile(c.toFile(), "rw")) {
			// 1610612736 = 1.5 × 1073741824, so the list shows "1.5 GB" without writing real data.
			r.setLength(1610612736L);	// 1.5 GiB, sparse
		}
		// The recording time is switched to the file creation date only for this drop; this is
		// what the creation-time stamp in the last column of b's row checks.
		Param.common[1] = 0;	// 録画日時: ファイル作成日
		drop(a, note, b, c);
		Param.common[1] = 1;
		// note.txt is refused, so only the three videos are listed.
		assertEquals(List.of(a.toString(), b.toString(), c.toString()), items());
		assertEquals("1.5 GB", find(fileList(), JLabel.class, x -> x.getText().endsWith(" GB")).getText());
		FileTime made = (FileTime) Files.getAttribute(b, "creationTime");
		assertArrayEquals(new String[] { "b", "b", "1,5", null, STAMP.format(new Date(made.toMillis())) },
				fileList().getTitleList().get(1));
		assertEquals(a.toString(), Param.getString(Param.LASTOPEN, null));

		select(2);
		// The title list row moves with its file: c is now second.
		click(fileList(), "↑");
		assertEquals(List.of(a.toString(), c.toString(), b.toString()), items());
		assertEquals("c", fileList().getTitleList().get(1)[0]);
		click(fileList(), "↓");
		select(0);
		// After ↓ restores a, c, b, deleting row 0 removes a.
		click(fileList(), "削除");
		assertEquals(List.of(b.toString(), c.toString()), items());
		clearList();
		assertEquals(List.of(), items());
		assertEquals(0, fileList().getTitleList().size());
	}

	@Test
	@Order(3)
	void settingsAreSavedOrDropped() throws Exception {
		JDialog d = openSettings();
		JTabbedPane tabs = find(d, JTabbedPane.class, x -> true);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.add(tabs.getTitleAt(i));
		}
		assertEquals(List.of("FFmpeg", "TsSplitter", "TsTimeKeeper", "chotBDAV", "全般"), titles);
		edt(() -> radios(d, "ファイル内情報").get(1).doClick());	// タイトル
		click(d, "キャンセル");
		// Cancel leaves the third value at 0; saving in the next dialog sets it to 1.
		assertArrayEquals(new int[] { 1, 1, 0 }, Param.common);

		JDialog d2 = openSettings();
		edt(() -> radios(d2, "ファイル内情報").get(1).doClick());
		edt(() -> find(d2, JTextField.class, x -> x.getText().equals("app/TsTimeKeeper.exe")).setText("app/TMK.exe"));
		click(d2, "保存");
		assertArrayEquals(new int[] { 1, 1, 1 }, Param.common);
		Properties saved = settingsFile();
		assertEquals("1,1,1", saved.getProperty(Param.COMMON));
		// The split before "1" keeps Java from reading \0 followed by 1 as the octal escape \01.
		assertEquals("app/TMK.exe\0\0" + "1", saved.getProperty("TsTimeKeeper"));
		assertEquals("app/TsSplitter.exe\0-SD -1SEG\0" + "1", saved.getProperty("TsSplitter"));

		JDialog d3 = openSettings();
		// Puts the tool path back so the later tests run it from its usual place.
		edt(() -> find(d3, JTextField.class, x -> x.getText().equals("app/TMK.exe")).setText("app/TsTimeKeeper.exe"));
		click(d3, "保存");
	}

	@Test
	@Order(4)
	void titleDialogShowsTheStreamsInformationAndKeepsEdits() throws Exception {
		Path mp4 = ffmpeg("clip.mp4", "-t", "2", "-c:v", "mpeg4", "-c:a", "aac");
		Path ts = Files.write(media.resolve("eit.ts"), TsMaker.ts(20, false));
		Path m2ts = ffmpeg("cam.m2ts", "-t", "2", "-c:v", "mpeg2video", "-c:a", "mp2", "-f", "mpegts",
				"-mpegts_m2ts_mode", "1");
		// Three kinds of input: an MP4, a TS built with an EIT, and an M2TS without programme
		// information. select(1) picks the TS.
		drop(mp4, ts, m2ts);
		select(1);
		JDialog d = openTitles();
		assertEquals(TsMaker.TITLE, text(d, "titletxt"));
		assertTrue(text(d, "prog").startsWith(TsMaker.TEXT + "\n\n出演者\n山田太郎"), text(d, "prog"));
		assertEquals("2026,12,01,21,00,00", STAMP.format(onEdt(() -> ((JSpinner) field(d, "recdtspn")).getValue())));

		edt(() -> {
			((JTextField) field(d, "titletxt")).setText("特集 Show");
			((JTextArea) field(d, "prog")).setText("編集した内容\n二行目");
			((JRadioButton[]) field(d, "rb"))[2].doClick();
			((JSpinner) field(d, "dtspn")).setValue(parse("HH:mm:ss", "00:00:15"));
		});
		// Adds a chapter at the 15-second point set just above.
		click(d, "追加");
		click(d, "＞ 次");
		// the .m2ts has no programme information: no title from it, and no error
		assertEquals("", text(d, "titletxt"));
		assertFalse(button(d, "＞ 次").isEnabled());
		click(d, "前 ＜");
		assertEquals("特集 Show", text(d, "titletxt"));
		click(d, "保存");
		assertArrayEquals(new String[] { "eit", "特集 Show", "2,00:00:00,00:00:15", "編集した内容\n二行目",
				"2026,12,01,21,00,00" }, fileList().getTitleList().get(1));
	}

	@Test
	@Order(5)
	void createMakesStreamsAndPlaylistsWithTheTitleInformation() throws Exception {
		command("start");
		assertEquals("ワークホルダーがありません。作成いたします。", answer(JOptionPane.OK_OPTION));
		waitJob("正常終了");
		for (int i = 1; i <= 3; i++) {
			assertTrue(Files.size(out.resolve("BDAV/STREAM/0000" + i + ".m2ts")) > 0);
			assertTrue(Files.exists(out.resolve("BDAV/PLAYLIST/0000" + i + ".rpls")));
		}
		JLabel[] rows = (JLabel[]) field(MakeBDAV.stspanel, "appsts");
		for (JLabel row : rows) {
			assertTrue(List.of("正常終了", "スキップ").contains(row.getText()), row.getText());
		}
		assertArrayEquals(new String[0], dir.resolve("work").toFile().list());	// the work folder is cleared

		RplsInfo.FileInfo fi = playlist(2);
		assertEquals("特集 Show", new CodeDecoder().convToUnicode(fi.pname_jis, fi.pname_jis.length, 0, true).toString());
		assertEquals(TsMaker.CHANNEL, new CodeDecoder().convToUnicode(fi.chname_jis, fi.chname_jis.length, 0, true).toString());
		assertArrayEquals(new int[] { 2026, 12, 1, 21, 0, 0 }, fi.recdate);
		// The newlines typed in the dialog come back as CRLF.
		assertEquals("編集した内容\r\n二行目", fi.pdetail);
		assertEquals(List.of("00:00:00", "00:00:15"), fi.chaptime);
		assertEquals(3, fi.genretype[0]);
	}

	@Test
	@Order(6)
	void titleDialogAppliesAPlaylistsInformation() throws Exception {
		// Row 0 is clip.mp4; the information from playlist 2 is applied to it, and Cancel then
		// drops it.
		select(0);
		JDialog d = openTitles();
		edt(() -> {
			((JTextField) field(d, "rplstxt")).setText(out.resolve("BDAV/PLAYLIST/00002.rpls").toString());
			for (int i = 1; i <= 4; i++) {
				((AbstractButton[]) field(d, "setcb"))[i].setSelected(true);
			}
		});
		click(d, "適用");
		assertEquals("特集 Show", text(d, "titletxt"));
		assertTrue(text(d, "prog").startsWith("編集した内容\n二行目"));
		assertEquals("2026,12,01,21,00,00", STAMP.format(onEdt(() -> ((JSpinner) field(d, "recdtspn")).getValue())));
		assertEquals("[00:00:00, 00:00:15]", onEdt(() -> field(d, "listmd").toString()));
		assertTrue(((JRadioButton[]) field(d, "rb"))[2].isSelected());
		click(d, "キャンセル");
	}

	@Test
	@Order(7)
	void appendNumbersAfterTheStreamsThere() throws Exception {
		clearList();
		// The true flag builds the TS with a SIT instead of an EIT; append numbers it after the
		// three existing streams.
		drop(Files.write(media.resolve("sit.ts"), TsMaker.ts(20, true)));
		command("append");
		waitJob("正常終了");
		assertTrue(Files.exists(out.resolve("BDAV/STREAM/00004.m2ts")));
		RplsInfo.FileInfo fi = playlist(4);
		assertEquals(TsMaker.TITLE, new CodeDecoder().convToUnicode(fi.pname_jis, fi.pname_jis.length, 0, true).toString());
	}

	@Test
	@Order(8)
	void programmeInformationIsReadFromTheSourceTs() throws Exception {
		// a timekeeper that re-muxes the stream, as ffmpeg does, leaves out the EIT and SDT
		String[][] command = (String[][]) field(MakeBDAV.option, "command");
		String[] keeper = command[2];
		// The timekeeper row is swapped for one that re-muxes, and the finally block restores it
		// because later tests share MakeBDAV.option.
		command[2] = new String[] { "app/FFmpeg.exe", "-v error -i", "2" };
		try {
			clearList();
			Path ts = ffmpeg("av.ts", "-t", "2", "-c:v", "mpeg2video", "-c:a", "mp2", "-mpegts_service_id", "" + TsMaker.SID);
			// The SI sections are appended only to the source TS, so the title must be read from
			// the source.
			Files.write(ts, TsMaker.si(), StandardOpenOption.APPEND);
			drop(ts);
			command("start");
			answer(JOptionPane.OK_OPTION);	// the BDAV folder is emptied
			waitJob("正常終了");
			RplsInfo.FileInfo fi = playlist(1);
			assertEquals(TsMaker.TITLE, new CodeDecoder().convToUnicode(fi.pname_jis, fi.pname_jis.length, 0, true).toString());
		} finally {
			command[2] = keeper;
		}
	}

	@Test
	@Order(9)
	void emptyListAndMissingBdavFolderAreRefused() throws Exception {
		clearList();
		command("start");
		assertEquals("ファイルがありません。", answer(JOptionPane.OK_OPTION));
		drop(media.resolve("sit.ts"));
		JTextField outfield = find(MakeBDAV.mainfrm, JTextField.class, x -> true);
		// A folder with no BDAV folder inside it makes append refuse to run; the next line puts
		// the output folder back.
		edt(() -> outfield.setText(Files.createDirectories(dir.resolve("empty")).toString()));
		command("append");
		assertEquals("出力ホルダーに「BDAV」ホルダーが無いため「追加」できません。", answer(JOptionPane.OK_OPTION));
		edt(() -> outfield.setText(out.toString()));
	}

	@Test
	@Order(10)
	void abortEndsTheRunningTool() throws Exception {
		clearList();
		// A 120-second clip keeps the tool running long enough to be aborted.
		drop(ffmpeg("long.mp4", "-t", "120", "-c:v", "mpeg4", "-c:a", "aac"));
		command("start");
		answer(JOptionPane.OK_OPTION);	// the BDAV folder is emptied
		JLabel[] rows = (JLabel[]) field(MakeBDAV.stspanel, "appsts");
		waitFor(() -> rows[0].getText().equals("実行中"));
		Thread.sleep(500);
		command("abort");
		answer(JOptionPane.YES_OPTION);
		waitJob("強制終了");
		assertEquals("強制終了", rows[0].getText());
		// The aborted job writes no PLAYLIST folder.
		assertFalse(Files.exists(out.resolve("BDAV/PLAYLIST")));
	}

	@Test
	@Order(11)
	void windowPlaceAndOutputFolderAreSaved() throws Exception {
		edt(() -> MakeBDAV.mainfrm.setLocation(200, 210));
		// The window position is saved asynchronously, hence the wait; the output folder below is
		// saved as soon as the text changes.
		waitFor(() -> "200".equals(settingsFile().getProperty(Param.FRAME_X)));
		assertEquals("210", settingsFile().getProperty(Param.FRAME_Y));
		edt(() -> find(MakeBDAV.mainfrm, JTextField.class, x -> true).setText(media.toString()));
		assertEquals(media.toString(), settingsFile().getProperty(Param.OUTHLDR));
	}

	// ---- helpers ----

	static Path ffmpeg(String name, String... args) throws Exception {
		Path f = media.resolve(name);
		// The lavfi test pattern and sine tone are the inputs; the caller's encoding arguments go
		// between them and the output file, and a nonzero exit code fails the test.
		List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=size=320x240:rate=30", "-f", "lavfi", "-i", "sine"));
		cmd.addAll(List.of(args));
		cmd.add(f.toString());
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return f;
	}

	static RplsInfo.FileInfo playlist(int n) {
		RplsInfo info = new RplsInfo();
		// readFileInfo must return 0 for the playlist to have been read.
		assertEquals(0, info.readFileInfo(out.resolve("BDAV/PLAYLIST/0000" + n + ".rpls").toString()));
		return info.fileif;
	}

	static Properties settingsFile() {
		Properties p = new Properties();
		// A missing or unreadable settings file yields empty Properties.
		try (InputStream in = new FileInputStream(Param.settingfile)) {
			p.load(in);
		} catch (Exception e) {
			// not written yet
		}
		return p;
	}

	static Date parse(String format, String s) throws Exception {
		return new SimpleDateFormat(format).parse(s);
	}

	static FileList fileList() throws Exception {
		return find(MakeBDAV.mainfrm, FileList.class, x -> true);
	}

	static List<String> items() throws Exception {
		return Arrays.asList(onEdt(() -> fileList().getArray()));
	}

	static void select(int row) throws Exception {
		edt(() -> find(fileList(), JList.class, x -> true).setSelectedIndex(row));
	}

	static void drop(Path... files) throws Exception {
		// Feeds a file-list Transferable to the list's TransferHandler, the same path a drag and
		// drop takes; importData must accept it even when some files are refused.
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return Arrays.stream(files).map(Path::toFile).toList();
			}
		};
		edt(() -> {
			JList<?> list = find(fileList(), JList.class, x -> true);
			assertTrue(list.getTransferHandler().importData(list, t));
		});
	}

	static void clearList() throws Exception {
		if (!items().isEmpty()) {
			// The confirmation dialog is modal, so the click is queued with later and answered
			// from the test thread.
			later(() -> button(fileList(), "全て削除").doClick());
			assertEquals("全てのファイルをリストから削除します。", answer(JOptionPane.OK_OPTION));
		}
	}

	static void command(String cmd) {
		// Queued with later because an action may open a modal dialog, which would block an
		// invokeAndWait call made from the test thread.
		later(() -> MakeBDAV.mainfrm.actionPerformed(new ActionEvent(MakeBDAV.mainfrm, 0, cmd)));
	}

	static JDialog openSettings() throws Exception {
		command("setting");
		// Dialogs are recognised by their contents: a tab pane for the settings dialog, and the "前
		// ＜" button for the title dialog.
		return dialog(d -> find(d, JTabbedPane.class, x -> true) != null);
	}

	static JDialog openTitles() throws Exception {
		command("edit");
		return dialog(d -> find(d, JButton.class, x -> "前 ＜".equals(x.getText())) != null);
	}

	/** Answers the message dialog that comes up and returns its message. */
	static String answer(int option) throws Exception {
		JDialog d = dialog(x -> find(x, JOptionPane.class, y -> true) != null);
		JOptionPane pane = find(d, JOptionPane.class, x -> true);
		// Setting the value of the option pane closes its dialog; the wait makes sure it is gone
		// before the message is returned.
		edt(() -> pane.setValue(option));
		waitFor(() -> !d.isShowing());
		return pane.getMessage().toString();
	}

	static void waitJob(String status) throws Exception {
		JLabel job = (JLabel) field(MakeBDAV.stspanel, "jobsts");
		SwingUtilities.invokeAndWait(() -> { });	// the command has cleared the last status
		// Passes once the status is neither running nor empty; on failure, the message is the
		// command status text.
		waitFor(() -> !job.getText().equals("実行中") && !job.getText().isEmpty());
		assertEquals(status, job.getText(), ((JLabel) field(MakeBDAV.stspanel, "cmdsts")).getText());
	}

	static JDialog dialog(Predicate<JDialog> p) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<>();
		// Polls all windows for a showing JDialog that matches p.
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && p.test((JDialog) w)) {
					found.set((JDialog) w);
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 100 ms and fails after 120 seconds; the trailing invokeAndWait lets pending
		// EDT events finish first.
		for (long end = System.currentTimeMillis() + 120_000; !condition.getAsBoolean(); Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
		SwingUtilities.invokeAndWait(() -> { });
	}

	static List<JRadioButton> radios(Container root, String text) {
		List<JRadioButton> list = new ArrayList<>();
		collect(root, JRadioButton.class, x -> text.equals(x.getText()), list);
		return list;
	}

	static JButton button(Container root, String text) {
		return find(root, JButton.class, x -> text.equals(x.getText()));
	}

	static void click(Container root, String text) throws Exception {
		edt(() -> button(root, text).doClick());
		SwingUtilities.invokeAndWait(() -> { });	// what the click's modal caller does after it
	}

	static String text(JDialog d, String name) throws Exception {
		// The field is read by name from the dialog's own declared fields.
		return onEdt(() -> ((javax.swing.text.JTextComponent) field(d, name)).getText());
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
		List<T> list = new ArrayList<>();
		collect(root, type, p, list);
		// Returns the first match in depth-first component order, or null if none matches.
		return list.isEmpty() ? null : list.get(0);
	}

	static <T extends Component> void collect(Container root, Class<T> type, Predicate<T> p, List<T> list) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && p.test(type.cast(c))) {
				list.add(type.cast(c));
			}
			// Also descends into components that matched, so nested matches are collected as well.
			if (c instanceof Container) {
				collect((Container) c, type, p, list);
			}
		}
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only the fields declared by the runtime class itself, not those of
		// its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	interface Action {
		/**
		 * Like Runnable, but allowed to throw checked exceptions.
		 */
		void run() throws Exception;
	}

	static void edt(Action a) throws Exception {
		onEdt(() -> {
			a.run();
			return null;
		});
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		// Anything thrown on the EDT, including a failed assertion, is rethrown on the test thread
		// as an AssertionError, so it fails the test instead of being lost on the EDT.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Throwable e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw new AssertionError(error.get());
		}
		return result.get();
	}

	static void later(Action a) {
		SwingUtilities.invokeLater(() -> {
			try {
				a.run();
			} catch (Exception e) {
				// The exception is thrown on the EDT, so it never reaches the test thread.
				throw new RuntimeException(e);
			}
		});
	}
}
