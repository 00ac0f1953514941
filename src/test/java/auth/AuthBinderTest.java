/*
 * Tests the sign-in binder and the sign-in client. AuthManagerStub.asInterface must return null
 * for null, the same object for an in-process stub and an AuthManagerProxy for any other binder.
 * The proxy's getAuthToken is checked against a hand-written Binder that parses the parcel under
 * the interface descriptor and echoes a token back. AuthClient.requiresSignIn must follow whether
 * ClientSettings carries an account.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sign-in binder (AuthManagerStub/AuthManagerProxy) and the sign-in client on Play services' GmsClient. */
@RunWith(RobolectricTestRunner.class)
public class AuthBinderTest {
    /**
     * Must match the descriptor the proxy writes, or enforceInterface in RemoteAuthManager throws.
     */
    private static final String DESCRIPTOR = "com.google.android.auth.IAuthManagerService";
    private static final Account ACCOUNT = new Account("reader@example.com", "com.google");

    /** An in-process auth manager that hands out a token for the account it is asked about. */
    private static final class LocalAuthManager extends AuthManagerStub {
        @Override
        public Bundle getAuthToken(Account account, String authTokenType, Bundle options) {
            Bundle result = new Bundle();
            result.putString("authtoken", account.name + ":" + authTokenType);
            return result;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The other side of a binder: reads the getAuthToken request as the proxy writes it and answers. */
    private static final class RemoteAuthManager extends Binder {
        /**
         * These fields hold what the last transaction carried, so the test can compare them
         * afterwards.
         */
        int code;
        String tokenType;
        Account account;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            // Reads in the proxy's write order: the descriptor, a presence flag and then the
            // Account, the token type, then a presence flag and then the options Bundle.
            data.enforceInterface(DESCRIPTOR);
            // A flag of 0 means null; any other value means the parcelable follows.
            account = data.readInt() == 0 ? null : Account.CREATOR.createFromParcel(data);
            tokenType = data.readString();
            Bundle options = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
            Bundle result = new Bundle();
            // Echoes the scope option into the token, so scope "all" gives "remote-all". That
            // shows the Bundle survived the round trip through the parcel.
            result.putString("authtoken", "remote-" + options.getString("scope"));
            // The reply layout the proxy reads back: no exception, a flag of 1 for a non-null
            // result, and then the Bundle.
            reply.writeNoException();
            reply.writeInt(1);
            result.writeToParcel(reply, 0);
            return true;
        }
    }

    @Test
    public void asInterfaceGivesTheLocalObjectOrAProxyThatTransacts() throws Exception {
        assertNull(AuthManagerStub.asInterface(null));
        LocalAuthManager local = new LocalAuthManager();
        assertSame(local, AuthManagerStub.asInterface(local));

        RemoteAuthManager remote = new RemoteAuthManager();
        // A plain Binder is not the stub, so asInterface returns a proxy that transacts through
        // it.
        AuthManager proxy = AuthManagerStub.asInterface(remote);
        assertTrue(proxy instanceof AuthManagerProxy);
        Bundle options = new Bundle();
        options.putString("scope", "all");
        Bundle token = proxy.getAuthToken(ACCOUNT, "oauth2", options);
        assertEquals("remote-all", token.getString("authtoken"));
        // The proxy sent getAuthToken as transaction code 5.
        assertEquals(5, remote.code);
        assertEquals(ACCOUNT, remote.account);
        assertEquals("oauth2", remote.tokenType);
    }

    @Test
    public void theClientNeedsSignInOnlyWithAnAccountAndScopes() {
        Context context = RuntimeEnvironment.getApplication();
        // The two settings differ only in the account: the first has one and the second has null.
        // Both request the profile scope.
        ClientSettings withAccount = new ClientSettings(ACCOUNT, Collections.singleton(new Scope("profile")),
                Collections.emptyMap(), 0, null, context.getPackageName(), AuthClient.class.getName(), null);
        ClientSettings noAccount = new ClientSettings(null, Collections.singleton(new Scope("profile")),
                Collections.emptyMap(), 0, null, context.getPackageName(), AuthClient.class.getName(), null);
        GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle hint) {
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        };
        GoogleApiClient.OnConnectionFailedListener failed = result -> { };
        // With the scopes equal in both, only the presence of the account decides requiresSignIn.
        assertTrue(new AuthClient(context, Looper.getMainLooper(), withAccount, null, callbacks, failed).requiresSignIn());
        assertFalse(new AuthClient(context, Looper.getMainLooper(), noAccount, null, callbacks, failed).requiresSignIn());
    }
}
