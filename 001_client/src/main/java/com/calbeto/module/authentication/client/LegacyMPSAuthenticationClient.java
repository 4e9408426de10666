/*
 * Gives a fixed Basic Authorization header built once in the constructor from an account, a user
 * name and a password. No token is kept, so getToken and getUserId return null and signing out
 * does nothing. Listeners can be registered, but no method here calls them.
 */
package com.calbeto.module.authentication.client;

import com.calbeto.authentication.token.api.AuthorizationHeaderFactory;
import com.calbeto.authentication.token.api.exception.AuthenticationException;
import com.calbeto.authentication.token.api.exception.UserDisabledException;
import com.calbeto.authentication.token.api.listener.IdentityChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class LegacyMPSAuthenticationClient implements AuthorizationHeaderFactory {
    private final static Base64 base64 = new Base64();
    private String headerValue;
    private String userName;
    private String[] accounts;

    private List<IdentityChangeListener> identityChangeListeners = new ArrayList<IdentityChangeListener>();

    public LegacyMPSAuthenticationClient(String userName, String password, String account) {
        // Rejects a null user name or one without '@' before anything is stored.
        if (userName == null || userName.indexOf('@') < 0) {
            throw new IllegalArgumentException("MPS will only recognize user names in email address form.");
        }
        this.userName = userName;
        // Always a one-element array, whose element may be null.
        this.accounts = new String[]{account};
        this.headerValue = buildHeader(userName, password, account);
    }

    @Override
    public String getAuthorizationHeader() throws AuthenticationException, UserDisabledException {
        return headerValue;
    }

    @Override
    public String getToken() throws AuthenticationException, UserDisabledException {
        return null;
    }

    /**
     * No token is kept, so there is nothing to sign out.
     */
    @Override
    public void signOutToken() throws AuthenticationException {
    }

    @Override
    public String getUserId() {
        return null;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String[] getAccountIds() throws AuthenticationException {
        // Returns the internal array itself, so a caller's changes to it show in later calls.
        return accounts;
    }

    public void setIdentityChangeListeners(List<IdentityChangeListener> identityChangeListeners) {
        this.identityChangeListeners.addAll(identityChangeListeners);
    }

    public void addIdentityChangeListener(IdentityChangeListener identityChangeListener) {
        identityChangeListeners.add(identityChangeListener);
    }

    private String buildHeader(final String user, final String password, String account) {
        StringBuilder userPassword = new StringBuilder();
        if (account != null && account.length() > 0) {
            userPassword.append(account).append('\\');
        }
        userPassword.append(user).append(':').append(password);
        String encoded = new String(base64.encode(userPassword.toString().getBytes()));
        return new StringBuilder("Basic ").append(encoded).toString();
    }

}
