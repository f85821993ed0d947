package com.uhf.api.cls;

/**
 * Stand-in for the UHF reader module SDK's options of background reading; the module only makes one.
 */
public class BackReadOption {
}
