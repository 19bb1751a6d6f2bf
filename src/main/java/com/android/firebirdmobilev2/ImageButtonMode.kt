/*
 * Chooses where ImageButtonEx places its title relative to the icon.
 */
package com.android.firebirdmobilev2

enum class ImageButtonMode {
    UpDown,
    LeftRight,
}
