package com.apptimize;

/** Matches view keys (AttributeSets) against a root component. */
interface ComponentMatcher {
}
