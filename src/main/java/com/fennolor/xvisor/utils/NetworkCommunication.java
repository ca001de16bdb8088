/*
 * One-method contract for handing a command string on for sending.
 */
package com.fennolor.xvisor.utils;

public interface NetworkCommunication {
    void Send(String cmd);
}
