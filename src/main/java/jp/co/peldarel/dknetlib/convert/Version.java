/*
 * Parses underscore-separated version strings into major, minor and patch numbers with an optional
 * pre-release mark. It prints them dot-separated and compares itself with another
 * underscore-separated string. A string of the wrong shape leaves every part at 0.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.regex.PatternSyntaxException;

/**
 * バージョン情報を保持し、比較を行う
 *
 */
public final class Version {

	private int major;
	private int minor;
	private int patch;
	private boolean preRelease;

	private final String className = getClass().getName();

	public Version(String version) {

		String[] components = version.split("_");

		// #_#_# 形式以外は比較対象外
		if (components.length != 3 && components.length != 4) {
			return;
		}

		// A non-numeric part throws NumberFormatException out of the constructor.
		major = Integer.parseInt(components[0]);
		minor = Integer.parseInt(components[1]);
		patch = Integer.parseInt(components[2]);

		if (components.length == 4 && components[3].equals("pre")) {
			preRelease = true;
		}
	}

	public final String toVersionString() {

		StringBuffer sb = new StringBuffer();
		sb.append(String.valueOf(major)).append(".").append(String.valueOf(minor)).append(".")
				.append(String.valueOf(patch));

		if (preRelease) {
			// Example: 1_2_3_pre prints as 1.2.3.pre.
			sb.append(".").append("pre");
		}

		return sb.toString();
	}

	public final boolean isNewerThan(String version) {

		int major = 0;
		int minor = 0;
		int patch = 0;

		// x_y_z 形式
		try {
			// Only exactly three parts are compared, and the pre mark plays no part. A parse
			// failure keeps the parts read so far and leaves the rest at 0. Example: 1.2.3 against
			// 1_2_2 is true, against 1_3_0 false, and against 1_2_3 false.
			String[] components = version.split("_");

			// #_#_# 形式以外は比較対象外
			if (components.length != 3) {
				return false;
			}

			major = Integer.parseInt(components[0]);
			minor = Integer.parseInt(components[1]);
			patch = Integer.parseInt(components[2]);
		} catch (PatternSyntaxException e) {

		} catch (NumberFormatException nfe) {
			// 比較対象外
		}

		// Majorバージョンが異なれば、大きい方が新しい
		if (this.major != major) {
			return this.major > major;
		}

		// Minorバージョンが異なれば、大きい方が新しい
		if (this.minor != minor) {
			return this.minor > minor;
		}

		// Patchバージョンが引数より大きければ新しい
		if (this.patch > patch) {
			return true;
		}

		return false;
	}
}
