// Stand-in for Google's sign-in service (Google Play services: the account picker and the OAuth token service),
// which this machine doesn't have. answer() plays the account picker: it answers the sign-in intent the app
// started with a signed-in account holding the scopes the app asked for, kept as the last signed-in account as
// Google's sign-in screen keeps it. As Robolectric shadows (robolectric.properties) it gives GoogleAccountCredential
// an access token through GoogleAuthUtil, which the Drive stand-in (DriveServer) accepts, and signs out.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@Implements(GoogleAuthUtil.class)
public class SignInService {
    public static final String EMAIL = "user@example.com";
    private static final Set<String> tokens = new HashSet<>();

    /** Picks the account for the sign-in intent that the activity started for a result, if it asked for one. */
    public static void answer(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult asked;
        do {   // the sign-in intent is the one that carries the app's sign-in configuration
            asked = shadow.getNextStartedActivityForResult();
        } while (asked != null && asked.intent.getBundleExtra("config") == null);
        if (asked == null) return;   // none asked: still signed in (play-services-auth keeps the account for the run)
        Intent request = asked.intent;
        Intent next = shadow.peekNextStartedActivity();
        if (next != null && next.filterEquals(request)) shadow.getNextStartedActivity();   // the picker takes it
        // the request carries the app's GoogleSignInOptions in a SignInConfiguration (zba() returns them)
        SignInConfiguration config = request.getBundleExtra("config").getParcelable("config");
        GoogleSignInOptions options = config.zba();
        // zaa(id, idToken, email, displayName, givenName, familyName, photoUrl, expirySeconds, obfuscatedId, scopes)
        GoogleSignInAccount account = GoogleSignInAccount.zaa(EMAIL, null, EMAIL, "User", null, null, null,
                System.currentTimeMillis() / 1000 + 3600, EMAIL, new HashSet<>(options.getScopes()));
        zbn.zbc(activity).zbe(options, account);   // kept (in memory and in Storage) as the last signed-in account
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    static synchronized boolean issued(String token) {
        return tokens.contains(token);
    }

    /** GoogleSignInClient.signOut, which asks Play services: the signed-in account is forgotten, and it succeeds. */
    @Implements(GoogleSignInClient.class)
    public static class Client {
        @Implementation
        protected Task<Void> signOut() {
            zbn.zbc(RuntimeEnvironment.getApplication()).zbd();
            return Tasks.forResult(null);
        }
    }

    @Implementation
    protected static synchronized String getToken(Context context, String accountName, String scope) {
        String token = "token-" + UUID.randomUUID();
        tokens.add(token);
        return token;
    }
}
