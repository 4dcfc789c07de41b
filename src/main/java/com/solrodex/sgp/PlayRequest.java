/*
 * Immutable holder of the four ids a play request carries: the terminal id, the auth code and the
 * Google and Facebook ids. Values are stored exactly as given, so any of them may be null or
 * empty. toString prints every id except the auth code, for example PlayRequest[termId=T,
 * googleId=null, facebookId=].
 */
package com.solrodex.sgp;

/**
 * プレイ情報通信で送るユーザー情報.
 */
public class PlayRequest {

    /** 端末ID. */
    private final String termId;

    /** 認証コード. */
    private final String authCode;

    /** Google ID. */
    private final String googleId;

    /** Facebook ID. */
    private final String facebookId;

    /**
     * コンストラクタ.
     * @param termId 端末ID
     * @param authCode 認証コード
     * @param googleId Google ID
     * @param facebookId Facebook ID
     */
    public PlayRequest(String termId, String authCode, String googleId, String facebookId) {
        this.termId = termId;
        this.authCode = authCode;
        this.googleId = googleId;
        this.facebookId = facebookId;
    }

    public String getTermId() {
        return termId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    /**
     * ログ用. authCode は出さない.
     */
    @Override
    public String toString() {
        return "PlayRequest[termId=" + termId + ", googleId=" + googleId
                + ", facebookId=" + facebookId + "]";
    }
}
