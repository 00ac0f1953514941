/*
 * Keeps the signed-in session in the authe preferences and builds the headers the API interfaces
 * need. saveTokens stores the access and refresh tokens encrypted with AES through encryptToken.
 * getAuthorizationHeader and TokenAuthenticator read them back through decryptToken.
 * basicAuthHeader pairs a client id with a secret that is decrypted in two stages from fixed
 * ciphertexts. logout wipes every preference file and restarts at the intro screen. The notes and
 * highlight helpers send their requests asynchronously and report the outcome in toasts.
 */
package api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import com.cyratix.intro.CyraTixIntro;
import com.cyratix.R;

import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

import account.AuthResponse;
import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class SessionManager {
    /**
     * Shared by every method here. Each decrypt path replaces it with a new instance, and
     * encryptToken reuses whichever instance was set last, so a decrypt must have run before the
     * first encryption.
     */
    static Cipher cipher;


    /**
     * Uses commit so each file is cleared on disk before logout starts the intro screen.
     */
    private static void clearPreferences(Context context) {
        SharedPreferences downloadedUrlPreferences = context.getSharedPreferences("downloadedurlprefs", Context.MODE_PRIVATE);
        if (downloadedUrlPreferences != null)
            downloadedUrlPreferences.edit().clear().commit();
        SharedPreferences syncPreferences = context.getSharedPreferences("syncPreferences", Context.MODE_PRIVATE);
        if (syncPreferences != null)
            syncPreferences.edit().clear().commit();
        SharedPreferences responsePreferences = context.getSharedPreferences("response", Context.MODE_PRIVATE);
        if (responsePreferences != null)
            responsePreferences.edit().clear().commit();
        SharedPreferences authPreferences = context.getSharedPreferences("authe", Context.MODE_PRIVATE);
        if (authPreferences != null)
            authPreferences.edit().clear().commit();
    }

    /**
     * Decodes Base64 text and decrypts it with the raw bytes of secretKey as the AES key. Any
     * failure, such as malformed Base64, a key of invalid length or bad padding, returns null.
     */
    private static String decryptAes(String secretKey, String cipherText) {
        byte[] raw = secretKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        String result;
        try {
            byte[] decoded = Base64.decode(cipherText, Base64.DEFAULT);
            // Uses the provider's default mode and padding for "AES", which encryptToken relies on
            // when it reuses this instance so that tokens round-trip.
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] temp = cipher.doFinal(decoded);
            // Decodes the plaintext with the platform default charset.
            result = new String(temp);
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Derives a key by removing every dot and every letter n from the package name and then
     * appending a fixed suffix. For example, com.nano.app becomes comaoapp before the suffix is
     * added. That key decrypts a fixed ciphertext, and the result is the key decryptSecret uses.
     */
    private static String getAesKey(Context context) {
        return decryptAes(context.getPackageName().replace(".", "").replace("n", "") + "XXXXX", "p/b8X2K0kyVprh9LTN2NzhzKEVJrDI2w1T2geAUMKoA=");
    }


    /**
     * Second stage: the key from getAesKey decrypts another fixed ciphertext. The result is the
     * secret that basicAuthHeader places after the client id. Any failure inside the try returns
     * null.
     */
    public static String decryptSecret(Context context) {
        byte[] raw = getAesKey(context).getBytes();

        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        byte[] decoded = Base64.decode("+h0tyjRYxedOMXBZGKwNZBfjiK7HjNQ/olFzoyw7bodYGli8TrxVG+HG1rFVueGV", Base64.DEFAULT);
        byte[] result;
        try {
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            result = cipher.doFinal(decoded);

        } catch (Exception e) {
            return null;
        }
        return new String(result);
    }

    /**
     * Reverses encryptToken. It is used on stored tokens before they are sent in a header or
     * refresh request.
     */
    public static String decryptToken(String encrStr) {
        return decryptAes("YOUR_16_BYTE_KEY", encrStr);
    }

    /**
     * Encrypts with the same fixed key as decryptToken, so values stored by saveTokens can be read
     * back.
     */
    public static String encryptToken(String strToEncrypt) {
        SecretKeySpec skeySpec = new SecretKeySpec("YOUR_16_BYTE_KEY".getBytes(), "AES");
        byte[] raw = strToEncrypt.getBytes();

        byte[] encrypted = null;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal(raw);
        } catch (Exception e) {
        }
        // Base64.DEFAULT adds line breaks, and decryptAes decodes with the same flag, which
        // accepts them.
        return new String(Base64.encode(encrypted, Base64.DEFAULT));
    }

    /**
     * Builds an HTTP Basic value from "client id:secret". The fallback path encodes with the
     * platform charset only if UTF-8 encoding throws.
     */
    public static String basicAuthHeader(Context context) {
        byte[] byteData;
        try {
            byteData = ("YOUR_CLIENT_ID:" + SessionManager.decryptSecret(context)).getBytes("UTF-8");
        } catch (Exception e) {
            byteData = ("YOUR_CLIENT_ID:" + SessionManager.decryptSecret(context)).getBytes();

        }
        // NO_WRAP keeps the encoded credentials on one line, because a header value cannot contain
        // line breaks.
        return "Basic " + Base64.encodeToString(byteData, Base64.NO_WRAP);
    }

    /**
     * Returns null when no access token is stored, meaning there is no session.
     */
    public static String getAuthorizationHeader(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("authe", Context.MODE_PRIVATE);
        String accessToken = sharedPref.getString("accessToken", null);
        if (StringUtils.isEmpty(accessToken))
            return null;
        String tokenType = sharedPref.getString("tokenType", null);
        // A missing token type defaults to Bearer. For example, with no stored type and a token
        // that decrypts to abc, the result is "Bearer abc".
        if (StringUtils.isEmpty(tokenType))
            tokenType = "Bearer";
        return tokenType + " " + SessionManager.decryptToken(accessToken);
    }

    /**
     * Can be called with any Context, including the application context that TokenAuthenticator
     * passes.
     */
    public static void logout(Context context) {
        clearPreferences(context);
        Intent intent = new Intent(context, CyraTixIntro.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TASK together with NEW_TASK discards the existing back stack and makes the intro
        // screen the root of a new task. NEW_TASK is also what allows the start from a
        // non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Toast.makeText(context, context.getString(R.string.message_loggedout), Toast.LENGTH_LONG).show();

    }

    /**
     * Fire-and-forget: a transport failure shows a toast, while any HTTP response, including an
     * error status, is ignored.
     */
    public static void saveNotes(String[] urlIds, String note, Activity activity) {
        Call<ApiResponse> call = ApiClientFactory.createContentApi(activity).saveNote(getAuthorizationHeader(activity), urlIds, note);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Response<ApiResponse> response, Retrofit retrofit) {
            }

            @Override
            public void onFailure(Throwable t) {
                Toast.makeText(activity, activity.getString(R.string.savenotes_failed), Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Sends the removal asynchronously; Retrofit on Android delivers the callbacks on the main
     * thread, so they can show toasts directly.
     */
    public static void removeHighlights(String[] urlIds, Map<String, String> highlightTextMap, Activity activity) {
        Call<ApiResponse> call = ApiClientFactory.createContentApi(activity).removeHighlight(getAuthorizationHeader(activity), urlIds, highlightTextMap);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Response<ApiResponse> response, Retrofit retrofit) {
                if (!response.isSuccess()) {
                    Toast.makeText(activity, activity.getString(R.string.highlight_remove_problem), Toast.LENGTH_LONG).show();
                    return;
                }
                // The message counts the map entries. With 3 entries it reads "3 " followed by the
                // multiple-removed text; with 1 or 0 entries it shows the single-removed text.
                Toast.makeText(activity, highlightTextMap.size() > 1 ? String.valueOf(highlightTextMap.size()) + " " + activity.getString(R.string.highlight_removed_multiple) : activity.getString(R.string.highlight_removed_single), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Throwable t) {
                Toast.makeText(activity, activity.getString(R.string.highlight_remove_problem), Toast.LENGTH_LONG).show();

            }
        });

    }

    /**
     * Writes the session keys that getAuthorizationHeader and TokenAuthenticator read. Only the
     * two tokens are encrypted, and the other fields are stored as received. commit makes the
     * write synchronous, so a retried request sees the new values.
     */
    public static void saveTokens(Context context, AuthResponse authResponse) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("authe", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("accessToken", SessionManager.encryptToken(authResponse.getAccessToken()));
        editor.putString("refreshToken", SessionManager.encryptToken(authResponse.getRefreshToken()));
        editor.putInt("expires", authResponse.getExpiresIn());
        editor.putString("userId", authResponse.getUserId());
        editor.putString("tokenType", authResponse.getTokenType());
        editor.putString("tokenScope", authResponse.getTokenScope());
        editor.commit();

    }


}
