/*
 * Turns a token response map into a Connection holding the access token, the expires_in count, the
 * refresh token and the time of parsing from DateUtil.now.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.Date;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.core.DateUtil;

public class TokenParser extends jp.co.peldarel.dknetlib.info.impl.MessageConverter {
    public static Connection parseToken(HashMap<String, String> payload) {
        // A null map yields empty tokens, an expiry of -1 and a null date.
        if (payload == null) {
            return new Connection("", -1, "", null);
        }

        String accessToken = payload.containsKey("access_token") ? payload.get("access_token") : "";
        int expiresInDays = -1;
        // A missing or non-numeric expires_in leaves the expiry at -1. For example, "abc" throws
        // NumberFormatException, which is caught here.
        try {
            expiresInDays = payload.containsKey("expires_in") ? Integer.parseInt(payload.get("expires_in")) : -1;
        } catch (NumberFormatException exception) {
            TokenParser.class.getClass().getSimpleName();
        }
        String refreshToken = payload.containsKey("refresh_token") ? payload.get("refresh_token") : "";
        // The date is the moment of parsing, not a computed expiry time.
        Date localExpire = DateUtil.now();
        return new Connection(accessToken, expiresInDays, refreshToken, localExpire);
    }
}
