package com.squareup.a;

/**
 * Stand-in for the event bus the application holds: its shared instance. Nothing in this app posts
 * to it or subscribes.
 */
public class a {

    public static final a a = new a();
}
