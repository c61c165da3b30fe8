// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth): an e-mail/password sign-in
// service whose accounts live in memory for the process. Results complete on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final FirebaseAuth sInstance = new FirebaseAuth();
    private static final String UID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /** Accounts by lower-cased e-mail. */
    private final Map<String, FirebaseUser> mAccounts = new HashMap<>();
    private final List<AuthStateListener> mListeners = new CopyOnWriteArrayList<>();
    private final Random mRandom = new Random();
    private FirebaseUser mCurrentUser;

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
                    throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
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
        notifyListeners();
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
        notifyListeners();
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

    public void signOut() {
        synchronized (this) {
            mCurrentUser = null;
        }
        notifyListeners();
    }

    /** As in the real service, the listener is also called right after it is added. */
    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        mListeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : mListeners) post(listener);
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    synchronized FirebaseUser account(String email) throws FirebaseAuthException {
        checkEmail(email);
        FirebaseUser user = mAccounts.get(key(email));
        if (user == null) {
            throw new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        return user;
    }

    /** Moves an account to a new e-mail, refusing a malformed one or one another account holds. */
    synchronized void changeEmail(FirebaseUser user, String email) throws FirebaseAuthException {
        checkEmail(email);
        FirebaseUser holder = mAccounts.get(key(email));
        if (holder != null && holder != user) {
            throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        mAccounts.remove(key(user.getEmail()));
        mAccounts.put(key(email), user);
    }

    static void checkEmail(String email) throws FirebaseAuthException {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
    }

    static void checkPassword(String password) throws FirebaseAuthException {
        if (password == null || password.length() < 6) {
            throw new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
        }
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.US);
    }
}
