// Firebase stand-in (firebase-iid 17 is not served): the token the host issued, null before that.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public String getToken() { return token; }

    /** Called by the host when it issues a token, before it calls onTokenRefresh. */
    public void issueToken(String token) { this.token = token; }
}
