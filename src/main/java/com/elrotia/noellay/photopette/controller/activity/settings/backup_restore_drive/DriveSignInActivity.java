/*
 * Base class for screens that need a signed-in Google account with Drive file and app-data access.
 * Every onStart calls signIn, which either builds the Drive client at once from a last signed-in
 * account that holds both scopes, or starts the Google sign-in activity and builds the client from
 * its result in onActivityResult. Once the client exists, initializeDriveClient calls the
 * subclass's onDriveClientReady, and only from then on does getDriveClient return a non-null
 * client.
 */
package com.elrotia.noellay.photopette.controller.activity.settings.backup_restore_drive;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class DriveSignInActivity extends AppCompatActivity {

    private static final String TAG = "DriveSignInActivity";

    protected static final int REQUEST_CODE_SIGN_IN = 0;
    protected static final int REQUEST_CODE_OPEN_ITEM = 1;

    private Drive mDriveClient;
    /**
     * One background thread shared with subclasses, so Drive requests submitted to it run one at a
     * time in submission order, off the main thread.
     */
    protected final Executor mExecutor = Executors.newSingleThreadExecutor();

    private String connectedAccount;

    private GoogleSignInClient googleSignInClient;

    @Override
    protected void onStart() {
        super.onStart();
        signIn();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                Log.d(TAG, String.format("resultCode is %d", resultCode));

                // Any result other than RESULT_OK is reported and returns early, so
                // onDriveClientReady is not called and the screen stays open without a client.
                if (resultCode == RESULT_OK) {
                    handleSignInResult(data);
                } else {
                    Log.d(TAG, String.format("Sign-in failed with code %d", resultCode));
                    Toast.makeText(this, "Sign-in failed", Toast.LENGTH_LONG).show();
                    return;
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On success the account's email is stored before the client is built, because
     * initializeDriveClient passes that field on to onDriveClientReady. A failed result closes the
     * screen.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleSignInAccount -> {
                    connectedAccount = googleSignInAccount.getEmail();
                    initializeDriveClient(googleSignInAccount);
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Sign-in failed", Toast.LENGTH_SHORT).show();
                    finish();
                });
    }

    /**
     * A cached account is reused only if its granted scopes include both DRIVE_FILE and
     * DRIVE_APPDATA; one missing either goes through the sign-in intent, which requests both.
     * googleSignInClient is assigned on every call before either branch, which signOut relies on.
     */
    protected void signIn() {
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(new Scope(DriveScopes.DRIVE_FILE));
        requiredScopes.add(new Scope(DriveScopes.DRIVE_APPDATA));
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);

        googleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .requestScopes(new Scope(DriveScopes.DRIVE_APPDATA))
                        .build());

        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            connectedAccount = signInAccount.getEmail();
            initializeDriveClient(signInAccount);
        } else {
            Log.d(TAG, "In else branch");
            Intent intent = googleSignInClient.getSignInIntent();
            startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
        }
    }

    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(this, Arrays.asList(
                        DriveScopes.DRIVE_FILE,
                        DriveScopes.DRIVE_APPDATA));
        // The credential uses the same two scopes and the signed-in account; the Drive client is
        // rebuilt on every call, replacing any earlier one.
        credential.setSelectedAccount(signInAccount.getAccount());
        mDriveClient = new Drive.Builder(
                new NetHttpTransport(),
                JacksonFactory.getDefaultInstance(),
                credential)
                .setApplicationName("Drive API Migration")
                .build();
        onDriveClientReady(connectedAccount);
    }

    protected abstract void onDriveClientReady(String connectedAccount);

    protected Drive getDriveClient() {
        return mDriveClient;
    }

    /**
     * Needs signIn to have run first, which onStart ensures; called earlier it throws
     * IllegalStateException instead of returning a Task.
     */
    protected Task<Void> signOut() {
        if (googleSignInClient != null) {
            return googleSignInClient.signOut();
        }
        throw new IllegalStateException("You have not sign in yet");
    }
}
