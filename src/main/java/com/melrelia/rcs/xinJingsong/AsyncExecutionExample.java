/*
 * Starts a background thread from methodA and returns at once, so the caller's prints usually
 * appear before the thread's message, which comes after a two-second sleep.
 */
package com.melrelia.rcs.xinJingsong;

public class AsyncExecutionExample {
    public void methodA() {
        Integer number = 6;
        Thread threadB = new Thread(() -> {
            try {
                Thread.sleep(2000); // Simulate some work being done
                System.out.println("Thread B completed." + number);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so later code on this thread can
                // still see the interruption.
                Thread.currentThread().interrupt();
                System.out.println("Thread B was interrupted.");
            }
        });
        threadB.start();
        System.out.println("Method A completed.");
    }

    public static void main(String[] args) {
        AsyncExecutionExample example = new AsyncExecutionExample();
        example.methodA();
        System.out.println("ccc");
    }
}
