/*
 * Holds rows 48-94 of the JIS X 0208 table, plus a small table of Windows Unicode variants.
 */
package rpls;

/** JIS第1・第2水準テーブル3 (48～94区: 第2水準漢字) **/
public class Jis12Table3 {
	static final int[][] jis12table3 = Jis12Table1.rows(48, 94);
	int[][] jis12table3_r;
	boolean j123_ini;

	// Windows(MS932)でUnicodeが異なる文字 ― ～ ∥ － ￠ ￡ ￢
	static final int[][] jis12wintable = {
			{ 0x213d, 0x2015 }, { 0x2141, 0xff5e }, { 0x2142, 0x2225 }, { 0x215d, 0xff0d },
			{ 0x2171, 0xffe0 }, { 0x2172, 0xffe1 }, { 0x224c, 0xffe2 } };
	int[][] jis12wintable_r;
	boolean j12w_ini;
}
