/*
 * Request kinds sent to the server by ordinal, so their order matters.
 */
package org.daltavio;

public enum Why {
    memoTitle, memoContentSpecify, memoRecycleBin, memoAdd, memoDelete, memoAlter, memoRecycle, memoRestore, memoCount, userLogin, userEnrol, hello;
}
