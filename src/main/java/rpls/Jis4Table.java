package rpls;

/** JIS第4水準テーブル (JIS X 0213 第2面、ARIB 0x3A) **/
public class Jis4Table {
	/**
	 * Plane 2, one code point each, possibly beyond U+FFFF.
	 */
	static final int[][] jis4table = Jis3Table.jis0213(2, 1);
	int[][] jis4table_r;
	boolean jis4_ini;
}
