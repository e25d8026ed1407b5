// Stand-in for com.lorderio.util.Hasher: IxbeNia's FileUtils only constructs one and calls
// nothing on it, so this is the class with that constructor and no more. Own code.
package com.lorderio.util;

public class Hasher {

    public Hasher() {
    }
}
