package jp.co.peldarel.dknetlib.convert;

/**
 * 地域
 *
 */
public enum Region {
    Unknown, jp, cn, eu, us, th, tw;
    //jp  日本
    //cn  中国
    //eu  Europe
    //us  North America
    //th  Thailand
    //tw  Taiwan

    /**
     * コードから地域を取得する
     * 
     * @param code 地域コード
     * @return
     */
    public static Region fromCode(final String code) {

        // Matching ignores case, and a null code throws. Any other code, including "unknown",
        // falls to jp.
        final String lower = code.toLowerCase();
        switch (lower) {
            case "cn":
                return cn;
            case "eu":
                return eu;
            case "th":
                return th;
            case "us":
                return us;
            case "tw":
                return tw;

            default:
            case "jp":
                return jp;
        }
    }

}
