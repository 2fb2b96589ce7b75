/*
 * Captures System.out from before each test until after it. received checks for one exact line as
 * the UnityPlayer stub prints it.
 */
package com.zenralor.argamegt;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Keeps what the Unity stand-in prints during a test, so a test can ask whether a message reached
 * Unity.
 */
public class UnityMessages extends ExternalResource {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    public boolean received(String gameObject, String method, String message) {
        // Including the line separator makes the match exact, so "order-1" does not match a
        // printed "order-10".
        return printed().contains("UnitySendMessage " + gameObject + " " + method + " " + message + System.lineSeparator());
    }

    public String printed() {
        return printed.toString();
    }

    public boolean receivedToast(String message) {
        return received("BluetoothEventObj", "ShowResult", message);
    }
}
