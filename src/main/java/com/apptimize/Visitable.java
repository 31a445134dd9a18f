/*
 * A node a Visitor can walk, with accept and a list of entries.
 */
package com.apptimize;

import java.util.List;

interface Visitable {
    boolean accept(Visitor visitor);

    List<Visitable> getAllEntries();
}
