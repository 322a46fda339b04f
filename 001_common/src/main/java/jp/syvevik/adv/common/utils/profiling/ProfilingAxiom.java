package jp.syvevik.adv.common.utils.profiling;

/**
 * プロファイリング（内部サイズの計測）を行う場合の公理を表す。<br>
 * 実際に動作しているJVMがプロファイリングの前提条件となる公理を表すためにこのインタフェースが定義されている。
 * 
 */
public interface ProfilingAxiom {

	/**
	 * インスタンス1つあたりのベースサイズを返す。
	 * 
	 * @return インスタンス1つあたりのベースサイズ
	 */
	int objectBaseSize();

	/**
	 * 参照（フィールドにオブジェクト参照を持つ場合にフィールドが占める領域のサイズ、または配列の要素が占める領域のサイズ）のサイズを返す。
	 * 
	 * @return 参照のサイズ
	 */
	int referenceSize();

	/**
	 * 基本型のサイズを返す。
	 * 
	 * @param clazz
	 *            基本型のクラスを表す<code>Class</code>オブジェクト
	 * @return 基本型のサイズ
	 * @throws IllegalArgumentException
	 *             引数が基本型以外の場合にスローされる
	 */
	int primitiveSize(Class<?> clazz);

	/**
	 * 配列のサイズを返す。
	 * 
	 * @param clazz
	 *            配列型のクラスを表す<code>Class</code>オブジェクト
	 * @param length
	 *            配列の長さ
	 * @return サイズ
	 * @throws IllegalArgumentException
	 *             引数に配列型以外を入力した場合にスローされる
	 */
	int arraySize(Class<?> clazz, int length);

	/**
	 * Lets callers choose the axiom for the running JVM rather than hard-coding one.
	 */
	interface Factory {

		/**
		 * 現在利用しているJVMのProfilingAxiomを返す。
		 * 
		 * @return このファクトリの生産物
		 */
		ProfilingAxiom create();
	}
}
