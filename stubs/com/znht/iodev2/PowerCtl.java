package com.znht.iodev2;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's power lines of the UHF module: each call switches one line on (1)
 * or off (0), and the line keeps that state.
 */
public class PowerCtl {
    private static final Map<String, Integer> lines = new HashMap<>();

    public void identity_uhf_power(int on) {
        lines.put("identity_uhf_power", on);
    }

    public void identity_ctl(int on) {
        lines.put("identity_ctl", on);
    }

    public void uhf_ctl(int on) {
        lines.put("uhf_ctl", on);
    }
}
