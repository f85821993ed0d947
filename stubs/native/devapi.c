/*
 * Stand-in for the terminal's device library: both SerialPort classes load it, and the power
 * calls they make live in the stand-in uhf library (uhf.c).
 */
#include <jni.h>
