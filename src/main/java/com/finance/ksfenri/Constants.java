package com.finance.ksfenri;

public class Constants {
    /** Turns the app's debug logging on. */
    public static final boolean SHOWLOG = true;
}
