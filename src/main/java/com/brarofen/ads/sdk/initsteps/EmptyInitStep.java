/*
 * A package-private class that has only a no-argument constructor and no behaviour.
 */
package com.brarofen.ads.sdk.initsteps;

class EmptyInitStep {
    EmptyInitStep() {
        super();
    }
}
