package com.rscja.deviceapi.exception;

/**
 * Stand-in for the terminal SDK's error when a device part is not configured on this terminal.
 */
public class ConfigurationException extends Exception {
}
