/*
 * Three vibration choices: none, short or long.
 */
package com.ixvozo.vault.main;

enum VibrateMode { VIBRATE_NONE, VIBRATE_SHORT, VIBRATE_LONG }
