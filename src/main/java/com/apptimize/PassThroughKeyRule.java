package com.apptimize;

/** The PassThroughRule of the all-variants walk. */
class PassThroughKeyRule extends PassThroughRule {
}
