/*
 * Callback pair that delivers either a User on success or an integer error code.
 */
package com.welmevan.fap.listener;

import com.welmevan.fap.model.User;

public interface LoginListener {
    void loginOk(User user);
    void loginError(int errorCode);
}
