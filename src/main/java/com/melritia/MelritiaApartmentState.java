/*
 * The two apartment states that can be chosen for the .NET side's thread.
 */
package com.melritia;

public enum MelritiaApartmentState {
    MTA, STA
}
