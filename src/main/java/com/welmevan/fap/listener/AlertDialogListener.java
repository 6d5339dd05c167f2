/*
 * Single-method callback interface with no arguments or result, invoked for an OK click.
 */
package com.welmevan.fap.listener;

public interface AlertDialogListener {
    void okClick();
}
