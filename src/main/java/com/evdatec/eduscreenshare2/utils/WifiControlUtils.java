package com.evdatec.eduscreenshare2.utils;

/**
 * Held by MainActivity only; it joins networks itself.
 */
public class WifiControlUtils {
}
