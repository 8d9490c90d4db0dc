/*
 * Stand-in for Appetize's User (payment SDK account). Not the maker's code. Accounts are kept in
 * memory here, keyed by email (case-insensitive); registering or logging in makes that account the
 * current user until sign-out. Handlers are called on the calling thread. Failure texts:
 *   "This email address is already registered."  (register with a known email)
 *   "The email or password is invalid."          (login or update with an unknown email/wrong password)
 *   "No user is logged in."                      (credit card data with nobody logged in)
 * No card can be stored here, so credit card data answers success with no card number and no
 * expiry date.
 */
package com.appetizeapp.android.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class User
{
    /** Answer of a registration, login or update. */
    public interface UserLoginResponseHandler
    {
        void onSuccess(User pUser);

        void onFailure(Throwable pError, String pContent);
    }

    /** Answer of a credit card query: the card number and expiry date, empty when none is on file. */
    public interface CreditCardResponseHandler
    {
        void onSuccess(String pCreditCardNumber, String pExpDate);

        void onFailure(Throwable pError, String pContent);
    }

    private static final String TAG = "AppetizeUser";
    private static final String ALREADY_REGISTERED = "This email address is already registered.";
    private static final String INVALID_LOGIN = "The email or password is invalid.";
    private static final Map<String, User> sAccounts = new HashMap<String, User>();
    private static User sCurrentUser;

    private final String mEmail;
    private String mPassword;
    private String mFullName;
    private String mZipCode;

    private User(String pEmail, String pPassword, String pFullName, String pZipCode)
    {
        mEmail = pEmail;
        mPassword = pPassword;
        mFullName = pFullName;
        mZipCode = pZipCode;
    }

    public static void registerUserWithParameters(String pEmail, String pPassword, String pFullName, String pZipCode,
            Context pContext, UserLoginResponseHandler pHandler)
    {
        User user = null;
        String error;
        synchronized (sAccounts)
        {
            if (TextUtils.isEmpty(pEmail) || TextUtils.isEmpty(pPassword))
            {
                error = "Email and password are required.";
            }
            else if (sAccounts.containsKey(key(pEmail)))
            {
                error = ALREADY_REGISTERED;
            }
            else
            {
                error = null;
                user = new User(pEmail, pPassword, pFullName, pZipCode);
                sAccounts.put(key(pEmail), user);
                sCurrentUser = user;
            }
        }
        answer("register", user, error, pHandler);
    }

    public static void loginUserWithParameters(String pEmail, String pPassword, Context pContext, UserLoginResponseHandler pHandler)
    {
        User user;
        synchronized (sAccounts)
        {
            user = find(pEmail, pPassword);
            if (user != null)
            {
                sCurrentUser = user;
            }
        }
        answer("login", user, INVALID_LOGIN, pHandler);
    }

    /**
     * Updates the account that the email and current password name; an empty new password keeps
     * the current one.
     */
    public static void updateUserWithParameters(String pEmail, String pCurrentPassword, String pNewPassword, String pFullName,
            String pZipCode, Context pContext, UserLoginResponseHandler pHandler)
    {
        User user;
        synchronized (sAccounts)
        {
            user = find(pEmail, pCurrentPassword);
            if (user != null)
            {
                if (!TextUtils.isEmpty(pNewPassword))
                {
                    user.mPassword = pNewPassword;
                }
                user.mFullName = pFullName;
                user.mZipCode = pZipCode;
                sCurrentUser = user;
            }
        }
        answer("update", user, INVALID_LOGIN, pHandler);
    }

    public static boolean isUserLogged(Context pContext)
    {
        synchronized (sAccounts)
        {
            return sCurrentUser != null;
        }
    }

    /** @return true: the current user, if any, is signed out. */
    public static boolean signoutCurrentUser(Context pContext)
    {
        synchronized (sAccounts)
        {
            sCurrentUser = null;
        }
        Log.d(TAG, "Signed out.");
        return true;
    }

    public static void getCreditCardData(Context pContext, CreditCardResponseHandler pHandler)
    {
        if (!isUserLogged(pContext))
        {
            pHandler.onFailure(new IllegalStateException("No user is logged in."), "No user is logged in.");
            return;
        }
        pHandler.onSuccess("", "");
    }

    private static String key(String pEmail)
    {
        return pEmail == null ? null : pEmail.toLowerCase(Locale.US);
    }

    private static User find(String pEmail, String pPassword)
    {
        User user = sAccounts.get(key(pEmail));
        return (user != null && user.mPassword.equals(pPassword)) ? user : null;
    }

    private static void answer(String pOperation, User pUser, String pError, UserLoginResponseHandler pHandler)
    {
        Log.d(TAG, pOperation + (pUser != null ? " succeeded" : " failed: " + pError));
        if (pUser != null)
        {
            pHandler.onSuccess(pUser);
        }
        else
        {
            pHandler.onFailure(new Exception(pError), pError);
        }
    }
}
