// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth): an e-mail/password sign-in
// service whose accounts live in memory for the process. Results complete on the main looper.
package com.google.firebase.auth;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final FirebaseAuth sInstance = new FirebaseAuth();
    private static final String UID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /** Accounts by lower-cased e-mail. */
    private final Map<String, FirebaseUser> mAccounts = new HashMap<>();
    private final Random mRandom = new Random();
    private FirebaseUser mCurrentUser;

    /**
     * Firebase needs the default app initialized before getInstance; this stub hands out one
     * static instance with no setup.
     */
    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        synchronized (this) {
            try {
                checkEmail(email);
                checkPassword(password);
                if (mAccounts.containsKey(key(email))) {
                    throw new FirebaseAuthUserCollisionException("The email address is already in use by another account.");
                }
            } catch (FirebaseAuthException e) {
                return Tasks.forException(e);
            }
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(mRandom.nextInt(UID_CHARS.length())));
            user = new FirebaseUser(this, uid.toString(), email, password);
            mAccounts.put(key(email), user);
            mCurrentUser = user;
        }
        // The task comes back already complete, whereas Firebase completes it only after its
        // backend answers; listeners still run on a later main-looper turn.
        return Tasks.forResult(new AuthResult(user));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        synchronized (this) {
            try {
                user = account(email);
                user.checkPassword(password);
            } catch (FirebaseAuthException e) {
                return Tasks.forException(e);
            }
            mCurrentUser = user;
        }
        return Tasks.forResult(new AuthResult(user));
    }

    /** Succeeds for a known e-mail. The stand-in has no mail service, so no reset link goes out. */
    public Task<Void> sendPasswordResetEmail(String email) {
        try {
            synchronized (this) {
                account(email);
            }
            return Tasks.forResult(null);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Firebase also notifies its auth state listeners of a sign-out; this stub notifies none.
     */
    public synchronized void signOut() {
        mCurrentUser = null;
    }

    synchronized FirebaseUser account(String email) throws FirebaseAuthException {
        checkEmail(email);
        FirebaseUser user = mAccounts.get(key(email));
        if (user == null) {
            throw new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        return user;
    }

    /** Moves an account to a new e-mail, refusing a malformed one or one another account holds. */
    synchronized void changeEmail(FirebaseUser user, String email) throws FirebaseAuthException {
        checkEmail(email);
        FirebaseUser holder = mAccounts.get(key(email));
        if (holder != null && holder != user) {
            throw new FirebaseAuthUserCollisionException("The email address is already in use by another account.");
        }
        mAccounts.remove(key(user.getEmail()));
        mAccounts.put(key(email), user);
    }

    static void checkEmail(String email) throws FirebaseAuthException {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
        }
    }

    static void checkPassword(String password) throws FirebaseAuthException {
        if (password == null || password.length() < 6) {
            throw new FirebaseAuthWeakPasswordException("The given password is invalid. [ Password should be at least 6 characters ]");
        }
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.US);
    }
}
