/*
 * Framework versions passed to activation and returned by Melritia.getFramework.
 */
package com.melritia;

public enum MelritiaFramework {
    v35, v40, v45
}
