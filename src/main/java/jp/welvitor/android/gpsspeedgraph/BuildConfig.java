package jp.welvitor.android.gpsspeedgraph;

/**
 * 自動で生成されるBuildConfigをもとに生成する。
 */
public final class BuildConfig {
	/**
	 * 現在デバッグモードか否かを表す。
	 */
    public static final boolean DEBUG = false;
}
