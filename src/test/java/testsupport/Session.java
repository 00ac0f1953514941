/*
 * Registers a user on ApiStandIn, turns the token JSON it issues into an AuthResponse with Gson,
 * and stores it through SessionManager.saveTokens, together with the user name preference, so a
 * test starts signed in.
 */
package testsupport;

import android.content.Context;

import com.google.gson.Gson;

import account.AuthResponse;
import api.SessionManager;
import standin.ApiStandIn;

/**
 * Test helper: a signed-in user on the stand-in server, stored the way a login stores it
 * (SessionManager.saveTokens), since the login itself stops at the hidden client secret.
 */
public final class Session {

    public static final String EMAIL = "reader@example.com";
    public static final String PASSWORD = "secret123";

    public static ApiStandIn.User signIn(Context context, ApiStandIn api) {
        ApiStandIn.User user = api.addUser(EMAIL, PASSWORD);
        AuthResponse tokens = new Gson().fromJson(api.issueTokens(user), AuthResponse.class);
        // A login reaches saveTokens after SessionManager's AES cipher is made; decryptToken makes it.
        SessionManager.decryptToken("");
        SessionManager.saveTokens(context, tokens);
        // commit writes synchronously, so the name is stored before signIn returns.
        context.getSharedPreferences("authe", Context.MODE_PRIVATE).edit().putString("uName", EMAIL).commit();
        return user;
    }

    private Session() {
    }
}
