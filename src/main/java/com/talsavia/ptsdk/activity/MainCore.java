package com.talsavia.ptsdk.activity;

/**
 * Declares nothing; no state or behaviour lives here.
 */
public class MainCore {
}
