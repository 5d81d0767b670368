/*
 * Holds rows 16-47 of the JIS X 0208 table, built by Jis12Table1.rows.
 */
package rpls;

/** JIS第1・第2水準テーブル2 (16～47区: 第1水準漢字) **/
public class Jis12Table2 {
	static final int[][] jis12table2 = Jis12Table1.rows(16, 47);
	int[][] jis12table2_r;
	boolean j122_ini;
}
