/*
 * Single-character print markers. EcrService appends "|", the PRINT_SMALL_LEFT value, when no
 * marker is supplied.
 */
package com.example.hikoswanto.ecrservice;

public class EcrPrintConstants {

    public static final String PRINT_SMALL_LEFT = "|";
    public static final String PRINT_SMALL_CENTER = "~";
    public static final String PRINT_MEDIUM_LEFT = "^";
    public static final String PRINT_MEDIUM_CENTER = "]";
}
