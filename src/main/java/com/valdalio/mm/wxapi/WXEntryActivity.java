/*
 * Adds nothing to AbsWXCallbackActivity and serves as the wxapi entry activity.
 */
package com.valdalio.mm.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
