/*
 * Abstract base for views that carries a maximum entry count.
 */
package com.syterel.exchange;

public abstract class View {

    int maxEntriesReturned;
    
    public int getMaxEntriesReturned() {
        return maxEntriesReturned;
    }

    public void setMaxEntriesReturned(int maxEntriesReturned) {
        this.maxEntriesReturned = maxEntriesReturned;
    }

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract String convertValue(String value);
}
